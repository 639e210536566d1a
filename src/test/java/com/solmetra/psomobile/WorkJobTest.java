/*
 * Exercises the Work tab against the stub. It covers the address list's filters, search and sorts
 * (including distance sorting from a simulated GPS fix), the address menu's actions, camera
 * capture with stamped photos, activation, the service form and the no-answer wizard. Each test
 * logs in and syncs, opens the tab through the drawer, and checks results in two places: in the
 * app's SQLite tables through count() and db(), and in the stub's lists under its lock once a sync
 * has run. openAttempt writes an open attempt with one photo straight into the database, so the
 * address menu offers resume and cancel. Screens started for a result get that result back through
 * receiveResult calls that the test makes.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.dynamicgui.FormField;
import com.solmetra.psomobile.preferences.ProgramSettingsFragment;
import com.solmetra.psomobile.security.PinChecksum;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.sync.SyncManager;
import com.solmetra.psomobile.wizards.NoAnswerWizard;
import com.solmetra.psomobile.wizards.WorkFormWizard;

/**
 * The Work tab: the address list, the address menu, the camera, activation, the service
 * form and the no-answer wizard, from the drawer of MainScreen after a first login and sync.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkJobTest extends JobTest {

    /**
     * WorkScreen keeps its filter and sort in static fields, which survive from one test to the
     * next. They are put back to all-addresses and address order here; sortType and sortOption are
     * set by reflection.
     */
    @After
    public void resetWorkScreenStatics() throws Exception {
        WorkScreen.filterType = AddressDatabase.FilterType.FILTER_ALL;
        setStatic(WorkScreen.class, "sortType", AddressDatabase.SortOrder.SORT_ADDRESS);
        setStatic(WorkScreen.class, "sortOption", SortDialog.SortOption.SORT_ADDRESS);
    }

    @Test
    public void workTabListsFiltersSortsAndSyncs() throws Exception {
        // The location permission is granted before login so that the distance sort can get a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreen main = loginAndSync();
        // The open attempt on job 1002 is what lets the Saved attempts filter show 123 Main St.
        openAttempt(1002);
        AddressDatabase db = AddressDatabase.getInstance(app);
        // These coordinates set the distance order. The fix used later (32.72, -117.16) is within
        // 0.005° of 502, about 1.3° of latitude from 501, and tens of degrees from 503.
        db.saveAddressCoordinates(501, 34.0522, -118.2437);
        db.saveAddressCoordinates(502, 32.7157, -117.1611);
        db.saveAddressCoordinates(503, 40.7128, -74.0060);
        WorkScreen work = openWork(main);
        // The starting order is the address sort that the @After method restores.
        assertEquals(Arrays.asList("123 Main St", "456 Oak Ave", "789 Broadway"), rows(work));

        // Filter changes reach the list asynchronously, so every check after a filter button polls
        // with waitUntil.
        work.getView().findViewById(R.id.btnWork_Corporate).performClick();
        waitUntil(() -> rows(work).equals(List.of("123 Main St")));
        work.getView().findViewById(R.id.btnWork_SavedAttempts).performClick();
        waitUntil(() -> rows(work).equals(List.of("123 Main St")));
        work.getView().findViewById(R.id.btnWork_All).performClick();
        waitUntil(() -> rows(work).size() == 3);

        shadowOf(main).clickMenuItem(R.id.btnSearch);
        EditText search = work.getView().findViewById(R.id.edFreeFilter);
        // Search ignores case: "OAK" matches "456 Oak Ave", and an empty search brings back all
        // three rows.
        search.setText("OAK");
        waitUntil(() -> rows(work).equals(List.of("456 Oak Ave")));
        search.setText("");
        waitUntil(() -> rows(work).size() == 3);

        pickSort(main, "City");
        waitUntil(() -> rows(work).equals(Arrays.asList("123 Main St", "789 Broadway", "456 Oak Ave")));
        pickSort(main, "Distance");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.7200);
        here.setLongitude(-117.1600);
        here.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the LocationManager's listeners, and the list reorders
        // to nearest first once that fix arrives.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        waitUntil(() -> rows(work).equals(Arrays.asList("456 Oak Ave", "123 Main St", "789 Broadway")));

        synchronized (stub.data()) {
            // The new address and job are mutable LinkedHashMap copies, because maps from Map.of
            // reject put.
            stub.list("addresses").add(new java.util.LinkedHashMap<>(Map.of("AddressId", 505, "Address1", "1 Pine Rd",
                    "City", "Fresno", "State", "CA", "Zip", "93701")));
            // The job copies every field of the first stub job and overrides only its ids,
            // defendant and case, so it is complete enough for the sync to accept.
            Map<String, Object> job = new java.util.LinkedHashMap<>(stub.list("jobs").get(0));
            job.putAll(Map.of("JobId", 1008, "AddressId", 505, "DefendantId", 7008, "DefendantName", "Nina Noe",
                    "FileNumber", "24-CV-1008", "CaseId", 3008, "JobCaseId", 4008));
            stub.list("jobs").add(job);
        }
        shadowOf(main).clickMenuItem(R.id.btnSync);
        // The sync menu item asks for confirmation first; the new row appears only after the sync
        // that follows.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> rows(work).contains("1 Pine Rd"));
    }

    @Test
    public void addressMenuClosesCancelsReplacesAndOpensAttempts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreen main = loginAndSync();
        // The open attempt on 123 Main St makes the menu offer Close, Cancel attempt and Add
        // attempt for that row.
        int first = openAttempt(1002);
        WorkScreen work = openWork(main);

        clickRow(work, "123 Main St");
        AlertDialog menu = awaitDialog(R.id.btnClose);
        menu.findViewById(R.id.btnClose).performClick();
        assertFalse(menu.isShowing());

        clickRow(work, "123 Main St");
        awaitDialog(R.id.btnCancelAttempt).findViewById(R.id.btnCancelAttempt).performClick();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Cancelling, once confirmed, deletes the attempt row and its photos; the deletion runs in
        // the background, so it is polled.
        waitUntil(() -> count("attempts", "attRecordId=" + first) == 0 && count("photos", "attemptLocalDbId=" + first) == 0);

        int second = openAttempt(1002);
        clickRow(work, "123 Main St");
        awaitDialog(R.id.btnAddAttempt).findViewById(R.id.btnAddAttempt).performClick();
        // Add attempt, once confirmed, opens the camera for address 501 and drops the earlier open
        // attempt along with its photo.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity removes the intent from the queue, so each later call sees the
        // next screen started.
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraCapture.class.getName(), camera.getComponent().getClassName());
        assertEquals(501, camera.getIntExtra("ADDRESS_ID", 0));
        waitUntil(() -> count("attempts", "attRecordId=" + second) == 0 && count("photos", "attemptLocalDbId=" + second) == 0);

        clickRow(work, "456 Oak Ave");
        awaitDialog(R.id.btnAttemptHistory).findViewById(R.id.btnAttemptHistory).performClick();
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(AttemptHistoryScreen.class.getName(), history.getComponent().getClassName());
        assertEquals(502, history.getIntExtra("ADDRESS_ID", 0));
        clickRow(work, "456 Oak Ave");
        awaitDialog(R.id.btnActivate).findViewById(R.id.btnActivate).performClick();
        Intent activate = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivateScreenActivity.class.getName(), activate.getComponent().getClassName());
        assertEquals(502, activate.getIntExtra("ADDRESS_ID", 0));
        // Activate from the address menu passes NEXT_OPERATION -1 along with the address id.
        assertEquals(-1, activate.getIntExtra("NEXT_OPERATION", 0));
    }

    @Test
    public void cameraStoresAStampedPhotoForTheAttempt() throws Exception {
        // Android installs the manifest's providers at process start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.solmetra.psomobile.lifecycle-process");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainScreen main = loginAndSync();
        WorkScreen work = openWork(main);
        clickRow(work, "123 Main St");
        awaitDialog(R.id.btnAddAttempt).findViewById(R.id.btnAddAttempt).performClick();
        // peek leaves the intent queued for next(), and the copy kept here is used later to hand
        // the camera's result back to MainScreen.
        Intent cameraIntent = shadowOf(app).peekNextStartedActivity();
        CameraCapture capture = next(CameraCapture.class);

        // The locator service the screen started, fed by a GPS fix.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocatorService.class.getName(), service.getComponent().getClassName());
        // Robolectric records startService without running the service, so the test builds and
        // starts LocatorService from the recorded intent itself.
        org.robolectric.android.controller.ServiceController<LocatorService> locator =
                Robolectric.buildService(LocatorService.class, service).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.0522);
        fix.setLongitude(-118.2437);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = app.getSystemService(LocationManager.class);
        TextView coordinates = capture.findViewById(R.id.tvCoordinates);
        // A fix sent before the service has registered its listener would be lost, so the fix is
        // sent again on each poll until the coordinates text appears.
        waitUntil(() -> {
            shadowOf(locations).simulateLocation(fix);
            return coordinates.getText().length() > 0;
        });
        // 34.0522° is 34° and 0.0522 × 60 = 3.132', that is 3' and 0.132 × 60 = 7.92". Likewise
        // 118.2437° gives 14.622', that is 14' 37.32".
        assertEquals("34°3'7.92\"N 118°14'37.32\"W", coordinates.getText().toString());
        locator.destroy();

        // The preview surface, as the TextureView would report it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The shadow camera needs CameraInfo for camera 0 before the screen opens it. The surface
        // callback with idling then opens the camera, which is read from the screen's camera
        // field.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        capture.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Camera camera = (Camera) field(capture, "camera");

        // Flash: auto (the setting's default) → on → off, kept in KEY_FLASHMODE.
        capture.findViewById(R.id.buttonFlash).performClick();
        capture.findViewById(R.id.buttonFlash).performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        // The off mode is stored as "2" under prefFlashMode in the default shared preferences.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("prefFlashMode", null));

        shoot(capture, camera);
        // Retake deletes the pending photo, and the table is empty again before the second shot.
        capture.findViewById(R.id.btnPhotoRetake).performClick();
        waitUntil(() -> count("photos", null) == 0);
        shoot(capture, camera);
        capture.findViewById(R.id.btnPhotoUse).performClick();
        clickButton(AlertDialog.BUTTON_NEGATIVE);                         // Take more photos? No
        assertEquals(1, shadowOf(capture).getResultCode());
        // The camera's result is handed to MainScreen by hand, which then shows the attempt menu
        // with its service button.
        shadowOf(main).receiveResult(cameraIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        awaitDialog(R.id.btnServiceNonService);

        // Only one attempt exists at this point, so the single-value query gives its id.
        int attempt = (int) DatabaseUtils.longForQuery(db(), "SELECT attRecordId FROM attempts", null);
        try (Cursor c = db().rawQuery("SELECT * FROM photos", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(attempt, c.getInt(c.getColumnIndexOrThrow("attemptLocalDbId")));
            assertEquals(1001, c.getInt(c.getColumnIndexOrThrow("jobID")));
            String lat = c.getString(c.getColumnIndexOrThrow("latitude"));
            String lon = c.getString(c.getColumnIndexOrThrow("longitude"));
            assertEquals("34°3'7.92\"N", lat);
            assertEquals("118°14'37.32\"W", lon);
            Date taken = new Date(c.getLong(c.getColumnIndexOrThrow("dateTaken")));
            String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(taken);
            // turstIT holds PinChecksum's code of the time taken (yyyyMMddHHmmss) followed by the
            // digits of latitude and longitude. For example, "34°3'7.92\"N" gives 343792 and
            // "118°14'37.32\"W" gives 118143732.
            assertEquals(PinChecksum.computeCode(stamp + lat.replaceAll("\\D", "") + lon.replaceAll("\\D", "")),
                    c.getString(c.getColumnIndexOrThrow("turstIT")));
            byte[] jpeg = c.getBlob(c.getColumnIndexOrThrow("imageData"));
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The 640×480 frame that press() delivers comes back 480 wide and 640 high.
            assertEquals(480, photo.getWidth());                          // turned upright
            assertEquals(640, photo.getHeight());
            // Color.GRAY has red 136, so red above 220 can come only from the stamp. It is
            // expected in the lower-left 240×80 box and not in the upper-right quarter.
            assertTrue("the stamp's white text at the lower left", hasWhite(photo, 0, 560, 240, 640));
            assertFalse(hasWhite(photo, 240, 0, 480, 320));
        }

        // A photo that cannot be written is an error, not a preview to accept.
        CameraCapture again = launch(CameraCapture.class, cameraIntent);
        again.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // With the output directory deleted, writing the photo fails: a Camera error alert is
        // shown and the photo buttons stay hidden.
        AppUtils.deleteRecursively(new java.io.File(AppUtils.getOutputDir(app)));
        press(again, (Camera) field(again, "camera"));
        waitUntil(() -> shownAlert(d -> "Camera error".equals(String.valueOf(shadowOf(d).getTitle()))) != null);
        assertEquals(View.GONE, again.findViewById(R.id.layoutPhotoButtons).getVisibility());
    }

    @Test
    public void activationIsStoredAndReportedAtTheNextSync() throws Exception {
        // Settings → "sync address jobs": the activation screen refreshes the address from the server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefSyncAddrJobs", true).commit();
        // The preference is written and loaded before login, so the activation screen already sees
        // it when it opens.
        ProgramSettingsFragment.loadPreferenceKeys(app);
        MainScreen main = loginAndSync();
        synchronized (stub.data()) {
            job(1003).put("ActivatedDate", "01/20/2024 08:00");              // activated at the office since
        }
        WorkScreen work = openWork(main);
        clickRow(work, "123 Main St");
        awaitDialog(R.id.btnActivate).findViewById(R.id.btnActivate).performClick();
        ActivateScreenActivity screen = next(ActivateScreenActivity.class);
        // With sync address jobs on, the screen refreshes from the stub, so Acme Holdings Llc,
        // activated there, shows as activated alongside Jane Doe.
        waitUntil(() -> row(screen, R.id.lvActivatedDefendants, "Acme Holdings Llc") != null);
        assertNotNull(row(screen, R.id.lvActivatedDefendants, "Jane Doe"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAttemptFromActivationScreen).getVisibility());

        // Activating John Doe changes only the local defendants row (activated=1,
        // activationReported=0); nothing reaches the stub's activations list until a sync.
        row(screen, R.id.lvNonActivatedDefendants, "John Doe").findViewById(R.id.btnActivateDefendant).performClick();
        waitUntil(() -> row(screen, R.id.lvActivatedDefendants, "John Doe") != null);
        assertEquals(1, count("defendants", "jobId=1001 AND activated=1 AND activationReported=0"));
        synchronized (stub.data()) {
            assertTrue(stub.list("activations").isEmpty());
        }
        ((EditText) screen.findViewById(R.id.edFreeFilter)).setText("zzz");     // a filter that matches no one
        waitUntil(() -> row(screen, R.id.lvActivatedDefendants, "John Doe") == null);
        screen.performSync();                                              // as a sync that ends calls it
        // Even with the filtered list now empty, a sync's end does not close the activation
        // screen.
        assertFalse(screen.isFinishing());

        screen.finish();
        // The next sync reports the pending activation: exactly one entry for job 1001, after
        // which the stub's job carries an ActivatedDate.
        shadowOf(main).clickMenuItem(R.id.btnSync);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> { synchronized (stub.data()) { return !stub.list("activations").isEmpty(); } });
        synchronized (stub.data()) {
            assertEquals(1, stub.list("activations").size());
            assertEquals(1001, ((Number) stub.list("activations").get(0).get("JobId")).intValue());
            assertNotNull(job(1001).get("ActivatedDate"));
        }
    }

    @Test
    public void serviceFormValidatesSavesResumesAndSubmits() throws Exception {
        MainScreen main = loginAndSync();
        // The form's License field lists the user's licences, which the login sync fetches beside its chain.
        waitUntil(() -> AddressDatabase.getInstance(app).getNewLicenses(false).size() == 2);
        openAttempt(1002);
        WorkScreen work = openWork(main);
        clickRow(work, "123 Main St");
        // Resume, then Service/Non-service, opens the activation screen; All activated, then
        // Service, opens the service form.
        awaitDialog(R.id.btnResumeAttempt).findViewById(R.id.btnResumeAttempt).performClick();
        awaitDialog(R.id.btnServiceNonService).findViewById(R.id.btnServiceNonService).performClick();
        // Each started intent is peeked and kept so that results can be handed back by hand,
        // innermost screen first.
        Intent screenIntent = shadowOf(app).peekNextStartedActivity();
        ActivateScreenActivity screen = next(ActivateScreenActivity.class);
        waitUntil(() -> row(screen, R.id.lvActivatedDefendants, "Jane Doe") != null);
        screen.findViewById(R.id.btnAllActivated).performClick();
        awaitDialog(R.id.btnService).findViewById(R.id.btnService).performClick();
        Intent wizardIntent = shadowOf(app).peekNextStartedActivity();
        WorkFormWizard wizard = next(WorkFormWizard.class);
        ExpandableListView form = wizard.findViewById(R.id.lvWizardActions);
        // These are the form's field names in group order, taken from the FormField behind each
        // group.
        assertEquals(Arrays.asList("File Number", "Received Date", "Service Date", "License", "Rent paid to",
                "Served", "Person served", "Mailing date", "Mailing type", "Notes"), fieldNames(form));

        // Submit stops at a missing field with a toast. Rent paid to is reported first; once it is
        // filled and Served is set to Yes, Person served is reported.
        wizard.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Rent paid to is missing", ShadowToast.getTextOfLatestToast());
        ((EditText) editor(form, "Rent paid to")).setText("Landlord LLC");
        tapGroup(form, "Served");                                          // fires the form's OnChange event
        assertEquals("Yes", value(form, "Served"));
        wizard.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Person served is missing", ShadowToast.getTextOfLatestToast());
        ((EditText) editor(form, "Person served")).setText("Jane Doe");

        // Save closes the wizard and keeps the form in savedServiceWork as details text that
        // includes PersonServed.
        wizard.findViewById(R.id.btnSave).performClick();                 // Save: kept for later
        waitUntil(wizard::isFinishing);
        shadowOf(screen).receiveResult(wizardIntent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        shadowOf(main).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals(1, count("savedServiceWork", "ss_jobId=1002 AND ss_workDetails LIKE '%\"PersonServed\":\"Jane Doe\"%'"));
        // This sync sends the saved form to the stub's serviceDetails. The test waits until
        // SyncManager has stopped, so the sync is over before the form is reopened.
        shadowOf(main).clickMenuItem(R.id.btnSync);                        // Sync: the saved form goes out
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> { synchronized (stub.data()) { return !stub.list("serviceDetails").isEmpty(); } });
        waitUntil(() -> !SyncManager.isRunning());

        clickRow(work, "123 Main St");                                     // Resume: the saved form comes back
        awaitDialog(R.id.btnResumeAttempt).findViewById(R.id.btnResumeAttempt).performClick();
        Intent screen2Intent = shadowOf(app).peekNextStartedActivity();
        ActivateScreenActivity screen2 = next(ActivateScreenActivity.class);
        // On resume, the activation screen starts the wizard by itself, so the test waits for that
        // second start. The wizard comes back with the saved values.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent wizard2Intent = shadowOf(app).peekNextStartedActivity();
        WorkFormWizard wizard2 = next(WorkFormWizard.class);
        waitUntil(() -> "Landlord LLC".equals(value(wizard2.findViewById(R.id.lvWizardActions), "Rent paid to")));
        assertEquals("Jane Doe", value(wizard2.findViewById(R.id.lvWizardActions), "Person served"));

        wizard2.findViewById(R.id.btnSubmit).performClick();               // Submit, confirmed
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Submit, once confirmed, closes the wizard. Completing the attempt then marks it
        // finished, yet the stub's job stays unsubmitted until the next sync.
        waitUntil(wizard2::isFinishing);
        shadowOf(screen2).receiveResult(wizard2Intent, shadowOf(wizard2).getResultCode(), shadowOf(wizard2).getResultIntent());
        shadowOf(main).receiveResult(screen2Intent, shadowOf(screen2).getResultCode(), shadowOf(screen2).getResultIntent());
        awaitDialog(R.id.btnCompleteAttempt).findViewById(R.id.btnCompleteAttempt).performClick();
        waitUntil(() -> count("attempts", "finished=1") == 1);
        synchronized (stub.data()) {
            assertFalse(Boolean.TRUE.equals(job(1002).get("Submitted")));
        }

        shadowOf(main).clickMenuItem(R.id.btnSync);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> { synchronized (stub.data()) { return Boolean.TRUE.equals(job(1002).get("Submitted")); } });
        synchronized (stub.data()) {
            // The stub's entry marked Submitted carries job 1002 in Assignment, and its selected
            // values appear as Key/Value pairs in their map text.
            Map<String, Object> submitted = stub.list("serviceDetails").stream()
                    .filter(d -> Boolean.TRUE.equals(d.get("Submitted"))).findFirst().get();
            assertEquals(1002, ((Number) ((Map<?, ?>) submitted.get("Assignment")).get("JobId")).intValue());
            assertTrue(submitted.get("WorkSelectedValues").toString().contains("{Key=RentPaidTo, Value=Landlord LLC}"));
            assertTrue(submitted.get("WorkSelectedValues").toString().contains("{Key=PersonServed, Value=Jane Doe}"));
        }
    }

    @Test
    public void noAnswerNoteIsStoredForTheAttemptAndUploaded() throws Exception {
        MainScreen main = loginAndSync();
        int attempt = openAttempt(1002);
        WorkScreen work = openWork(main);
        clickRow(work, "123 Main St");
        awaitDialog(R.id.btnResumeAttempt).findViewById(R.id.btnResumeAttempt).performClick();
        awaitDialog(R.id.btnAddAttemptNotes).findViewById(R.id.btnAddAttemptNotes).performClick();
        Intent screenIntent = shadowOf(app).peekNextStartedActivity();
        ActivateScreenActivity screen = next(ActivateScreenActivity.class);
        waitUntil(() -> row(screen, R.id.lvActivatedDefendants, "Jane Doe") != null);
        // Checking Jane Doe and tapping Next opens the no-answer wizard for that defendant.
        row(screen, R.id.lvActivatedDefendants, "Jane Doe").findViewById(R.id.cbSelectedItem).performClick();
        screen.findViewById(R.id.btnNext).performClick();
        Intent wizardIntent = shadowOf(app).peekNextStartedActivity();
        NoAnswerWizard wizard = next(NoAnswerWizard.class);

        ExpandableListView form = wizard.findViewById(R.id.lvWizardActions);
        View notes = editor(form, "Notes");
        notes.findViewById(R.id.btnCannedNotes).performClick();            // the CA no-answer note
        AlertDialog canned = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Exactly one canned note is offered. Picking it fills the notes field, and " Dog
        // barking." is appended to it.
        assertEquals(1, canned.getListView().getAdapter().getCount());
        shadowOf(canned).clickOnItem(0);
        ((EditText) editor(form, "Notes").findViewById(R.id.edNotes)).append(" Dog barking.");
        editor(form, "Notes").findViewById(R.id.btnNotesSubmit).performClick();
        waitUntil(wizard::isFinishing);
        shadowOf(screen).receiveResult(wizardIntent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        shadowOf(main).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The expected text is the canned note plus the appended words, stored for this attempt
        // with jobIds '[1002]'.
        String text = "No answer at the door; notice left. Dog barking.";
        awaitDialog(R.id.btnCompleteAttempt);
        assertEquals(1, count("notes", "attemptLocalDbId=" + attempt + " AND note='" + text + "' AND jobIds='[1002]'"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCompleteAttempt).performClick();
        waitUntil(() -> count("attempts", "finished=1") == 1);

        shadowOf(main).clickMenuItem(R.id.btnSync);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // The stub starts with two notes, so the upload is the third, at index 2. Its
        // ServiceAttemptId must match an attempt the same sync uploaded, and once it is sent the
        // local notes table empties.
        waitUntil(() -> { synchronized (stub.data()) { return stub.list("notes").size() == 3; } });
        synchronized (stub.data()) {
            Map<String, Object> note = stub.list("notes").get(2);
            assertEquals(text, note.get("Note"));
            assertEquals(3002, ((Number) note.get("CaseId")).intValue());
            assertEquals("[1002]", note.get("JobIds").toString());
            Object attemptId = note.get("ServiceAttemptId");
            assertTrue(stub.list("attempts").stream().anyMatch(a -> a.get("Id").equals(attemptId)));
        }
        waitUntil(() -> count("notes", null) == 0);
    }

    // ---- helpers ----

    private WorkScreen openWork(MainScreen main) {
        // Drawer position 2 shows WorkScreen under the tag mainFragment_1. The method returns only
        // once the list has at least one row.
        main.selectItem(2);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("mainFragment_1") instanceof WorkScreen);
        WorkScreen work = (WorkScreen) main.getSupportFragmentManager().findFragmentByTag("mainFragment_1");
        waitUntil(() -> !rows(work).isEmpty());
        return work;
    }

    /** The first address line of each row the list shows. */
    private static List<String> rows(WorkScreen work) {
        // With no adapter set there are no rows. Otherwise populateItems lays out the children,
        // and each row's address is cut at the first comma or newline, so "123 Main St\n..."
        // becomes "123 Main St".
        ListView list = work.getView().findViewById(R.id.lvAddresses);
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) return out;
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tvAddress)).getText().toString().split("[,\n]")[0]);
        return out;
    }

    private static void clickRow(WorkScreen work, String street) {
        // Rows match by prefix of their address text, and the first match is clicked; if none
        // matches, the test fails.
        ListView list = work.getView().findViewById(R.id.lvAddresses);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvAddress)).getText().toString().startsWith(street)) {
                list.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no row " + street);
    }

    private static void pickSort(MainScreen main, String label) {
        shadowOf(main).clickMenuItem(R.id.btnSort);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView options = dialog.getListView();
        // The label is compared with equals, so only items that are Strings equal to the label
        // match. The click on the item and the idle that follows apply the sort.
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (label.equals(options.getAdapter().getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no sort " + label);
    }

    /** The showing dialog that holds the view. */
    private static AlertDialog awaitDialog(int viewId) {
        // The latest dialog must be showing and must hold the view, so an older dialog or menu
        // that is still the latest does not count.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(viewId) != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickButton(int which) {
        // Idling before the click lets the dialog finish showing, and idling after it runs the
        // work its click handler posted.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    /** The row the defendant list shows for the name (built by its adapter), or null. */
    private static View row(Activity screen, int listId, String name) {
        // With no adapter this returns null. Each row is a fresh view from the adapter, not the
        // one on screen; clicks on it reach the listeners the adapter set while building it.
        ExpandableListView list = screen.findViewById(listId);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                if (((TextView) row.findViewById(R.id.tvDefendantName)).getText().toString().equals(name)) return row;
            }
        return null;
    }

    static List<String> fieldNames(ExpandableListView form) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < form.getExpandableListAdapter().getGroupCount(); g++)
            names.add(((FormField) form.getExpandableListAdapter().getGroup(g)).getName());
        return names;
    }

    private static int group(ExpandableListView form, String name) {
        // An unknown name fails the test at once instead of giving index -1.
        int g = fieldNames(form).indexOf(name);
        if (g < 0) throw new AssertionError("no field " + name);
        return g;
    }

    /** The editor the form shows when the field's group is open. */
    static View editor(ExpandableListView form, String name) {
        // Builds child 0 of the field's group afresh, with isLastChild true.
        return form.getExpandableListAdapter().getChildView(group(form, name), 0, true, null, form);
    }

    static void tapGroup(ExpandableListView form, String name) {
        int g = group(form, name);
        // The group's packed position is turned into a flat list position, and the click is made
        // with no view and the group index as its id.
        form.performItemClick(null, form.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
    }

    static String value(ExpandableListView form, String name) {
        return ((FormField) form.getExpandableListAdapter().getGroup(group(form, name))).getValue();
    }

    /** Shutter, autofocus, then the JPEG the camera delivers to the callback the screen gave it. */
    private static void shoot(CameraCapture capture, Camera camera) throws Exception {
        press(capture, camera);
        waitUntil(() -> capture.findViewById(R.id.layoutPhotoButtons).getVisibility() == View.VISIBLE);
        // A photo taken but not yet used is held in the photos table under attemptLocalDbId -2.
        assertEquals(1, count("photos", "attemptLocalDbId=-2"));
    }

    private static void press(CameraCapture capture, Camera camera) throws Exception {
        // The shutter click is followed by a successful autofocus. A grey 640×480 frame, encoded
        // as JPEG at quality 90, is then passed to the JPEG callback the screen gave the camera,
        // read from its mJpegCallback field.
        capture.findViewById(R.id.buttonClick).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ((Camera.PictureCallback) field(camera, "mJpegCallback")).onPictureTaken(jpeg.toByteArray(), camera);
    }

    private static boolean hasWhite(Bitmap b, int left, int top, int right, int bottom) {
        // Only the red channel is tested; right and bottom are exclusive.
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (Color.red(b.getPixel(x, y)) > 220) return true;
        return false;
    }

    /** An open attempt of the job's address with one photo, as CameraCapture and WorkScreen leave it. */
    private int openAttempt(int jobId) {
        AddressDatabase db = AddressDatabase.getInstance(app);
        // One hour before now is saved both as the attempt date in preferences and as the
        // attempt's time. The photo gets fixed coordinates, trust flag "X" and three bytes of
        // image data.
        Date when = new Date(System.currentTimeMillis() - 3600_000L);
        new AppPreferences(app).setAttemptDate(when);
        int attempt = db.insertAttempt(when);
        AddressDatabase.Photo photo = new AddressDatabase.Photo();
        photo.jobId = jobId;
        photo.attemptLocalDbId = attempt;
        photo.dateTaken = when;
        photo.latitude = "34°3'7.92\"N";
        photo.longitude = "118°14'37.32\"W";
        photo.trustFlag = "X";
        photo.imageData = new byte[] {1, 2, 3};
        db.insertPhoto(photo);
        return attempt;
    }

    private Map<String, Object> job(int id) {
        // get() throws if no stub job has that id; callers hold the stub.data() lock.
        return stub.list("jobs").stream().filter(j -> ((Number) j.get("JobId")).intValue() == id).findFirst().get();
    }

    private static android.database.sqlite.SQLiteDatabase db() {
        return AddressDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    private static long count(String table, String where) {
        // The where text is raw SQL, and null counts every row.
        return DatabaseUtils.queryNumEntries(db(), table, where);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object o, String name) throws Exception {
        // Walks up from the object's class to its superclasses, and rethrows NoSuchFieldException
        // once a class with no superclass lacks the field too.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // Only fields declared on c itself are found; the null receiver sets the static value.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // The no-answer wizard closes on submit after a rotation, and on "Submit notes?" where the state has no no-answer note.
    @Test
    public void noAnswerWizardClosesAfterRotationAndWithoutNotes() throws Exception {
        synchronized (stub.data()) {
            // Removing the NY No Answer notes means address 503, opened below, has no canned
            // no-answer note.
            stub.list("serviceNotes").removeIf(n -> "NY".equals(n.get("State")) && "No Answer".equals(n.get("ServiceNoteType")));
        }
        loginAndSync();
        AddressDatabase db = AddressDatabase.getInstance(app);
        launch(NoAnswerWizard.class, new Intent(app, NoAnswerWizard.class).putExtra("ADDRESS_ID", 501)
                .putExtra("DEFENDANTS", new ArrayList<>(db.getAddress(501).defendants)));
        // recreate() destroys the wizard and builds a new one, as a rotation does, so the new
        // instance is the one that must submit and finish.
        NoAnswerWizard wizard = (NoAnswerWizard) front.recreate().get();
        ExpandableListView form = wizard.findViewById(R.id.lvWizardActions);
        ((EditText) editor(form, "Notes").findViewById(R.id.edNotes)).setText("Nobody home.");
        editor(form, "Notes").findViewById(R.id.btnNotesSubmit).performClick();
        waitUntil(wizard::isFinishing);

        NoAnswerWizard ny = launch(NoAnswerWizard.class, new Intent(app, NoAnswerWizard.class).putExtra("ADDRESS_ID", 503)
                .putExtra("DEFENDANTS", new ArrayList<>(db.getAddress(503).defendants)));
        // For 503 the form shows only Date/Time. Back asks to submit notes, and confirming closes
        // the wizard.
        assertEquals(List.of("Date/Time"), fieldNames(ny.findViewById(R.id.lvWizardActions)));
        ny.onBackPressed();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(ny::isFinishing);
    }
}
