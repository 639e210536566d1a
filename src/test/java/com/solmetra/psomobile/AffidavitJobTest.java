/*
 * Robolectric tests of the affidavit signing screen against the stub server from JobTest. They
 * cover the PIN check on the main screen, loading the print queue and saving each document as
 * affidavit_<id>.pdf in the cache directory. They also cover e-signing with a location fix,
 * sending one affidavit back, an empty queue, a refused signature and a list that arrives after
 * the screen is cancelled. Helpers grant location access, broadcast fixes and look for open
 * dialogs. Blocks synchronized on stub.data() read the stub's lists and, when held longer, delay
 * its replies.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.location.LocationManager;
import android.widget.EditText;

import com.solmetra.psomobile.settings.AppPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AffidavitJobTest extends JobTest {

    /** Lets the app locate: the permission, and this app's process in the foreground. */
    private void allowLocating() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
        proc.processName = app.getPackageName();
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Listing this package's process with IMPORTANCE_FOREGROUND makes the shadowed
        // ActivityManager report the app as in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(proc));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** What LocatorService sends when it has a fix. */
    private void sendFix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The action and the LOCATION extra must stay equal to what LocatorService broadcasts, or
        // the screen never sees this fix.
        Intent intent = new Intent("com.solmetra.psomobile.LOCATOR_MSG");
        intent.putExtra("LOCATION", location);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    /** True when the screen shows no dialog: no progress, and no error. */
    private static boolean noDialog(AffidavitsActivity screen) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps every dialog shown so far, so the owner and isShowing checks
            // narrow it to dialogs still open on this screen.
            if (d.getOwnerActivity() == screen && d.isShowing()) return false;
        }
        return true;
    }

    private void enterPin(MainScreen main, String pin) {
        main.findViewById(R.id.btnSignAffidavits).performClick();
        AlertDialog dialog = shownAlert("Please enter your PIN");
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private File pdf(int id) {
        // Id 601 gives affidavit_601.pdf under the app's cache directory.
        return new File(app.getCacheDir(), "affidavit_" + id + ".pdf");
    }

    @Test
    public void signOneAffidavitAndSendTheOtherBack() throws Exception {
        allowLocating();
        byte[] document;
        synchronized (stub.data()) {
            // The expected bytes come from the stub's first queue entry; the MIME decoder
            // tolerates line breaks in the base64 text.
            document = Base64.getMimeDecoder().decode((String) stub.list("printQueue").get(0).get("DocumentBase64"));
        }
        MainScreen main = loginAndSync();

        enterPin(main, "9999");
        // A wrong PIN only shows an alert; the empty next-activity queue checked below proves
        // nothing was started.
        waitUntil(() -> shownAlert("Incorrect PIN") != null);
        tap(shownAlert("Incorrect PIN"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        enterPin(main, "1234");
        AffidavitsActivity screen = awaitNext(AffidavitsActivity.class);
        // Opening the screen also starts LocatorService.
        assertEquals(LocatorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Signing starts only once the first document is saved and no progress dialog is left.
        waitUntil(() -> pdf(601).exists() && noDialog(screen));

        screen.findViewById(R.id.btnESign).performClick();
        Dialog agree = ShadowDialog.getLatestDialog();
        agree.findViewById(R.id.btnAgree).performClick();
        // The fix arrives after Agree, so signing waits for it; the second document appearing
        // shows the screen has moved on.
        sendFix(40.7128, -74.006);
        waitUntil(() -> pdf(602).exists() && noDialog(screen));
        synchronized (stub.data()) {
            Map<String, Object> signed = stub.list("signedAffidavits").get(0);
            // Ids are compared through Number.longValue, so the test does not depend on the
            // integer type the stub stored; the latitude arrives as the string 40.7128.
            assertEquals(601L, ((Number) signed.get("JobAssignmentId")).longValue());
            assertEquals("40.7128", signed.get("Latitude"));
        }

        // Sending the last affidavit back leaves nothing to sign, so the screen closes with a
        // toast.
        screen.findViewById(R.id.btnRequiresUpdates).performClick();
        waitUntil(screen::isFinishing);
        assertEquals("No more affidavits to sign", ShadowToast.getTextOfLatestToast());
        synchronized (stub.data()) {
            assertEquals(602L, ((Number) stub.list("cancelledAffidavits").get(0).get("JobAssignmentId")).longValue());
            // Both of this user's entries have left the stub queue, and one entry remains.
            assertEquals(1, stub.list("printQueue").size());
        }
        // The viewer got the saved file; under Robolectric PdfRenderer's natives are stubs, so it draws no page.
        assertArrayEquals(document, Files.readAllBytes(pdf(601).toPath()));
    }

    /** The session that Home's PIN check leaves behind, for opening the screen directly. */
    private AffidavitsActivity openAs(int userId, String pin) {
        AppPreferences prefs = new AppPreferences(app);
        prefs.setUserId(userId);
        prefs.setPin(pin);
        return launch(AffidavitsActivity.class, null);
    }

    @Test
    public void anEmptyQueueIsSaidAndLeft() {
        allowLocating();
        synchronized (stub.data()) {
            // Removed under the stub lock, so the stub does not serve the list while it is
            // changing.
            stub.list("printQueue").removeIf(e -> ((Number) e.get("UserId")).intValue() == 1);
        }
        AffidavitsActivity screen = openAs(1, "1234");
        waitUntil(() -> shownAlert("There are no affidavits to sign right now") != null);
        // The neutral button of the no-affidavits alert closes the screen.
        tap(shownAlert("There are no affidavits to sign right now"), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFixBeforeAgreeSignsAtOnceAndARefusalIsShownThenLeft() {
        allowLocating();
        AffidavitsActivity screen = openAs(2, "1234");
        waitUntil(() -> pdf(603).exists() && noDialog(screen));
        sendFix(41.0, -73.5);
        // Idling delivers the broadcast now, so the screen already holds the fix at Agree and
        // signs without waiting.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnESign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
        // mjones has no PIN on the stub, so it refuses to sign.
        waitUntil(() -> shownAlert("Forbidden") != null);
        synchronized (stub.data()) {
            // The sign request went out for 603, and the entry is still queued exactly once, so a
            // refusal removes nothing.
            assertTrue(stub.list("requests").stream().anyMatch(r -> ((String) r.get("Path")).endsWith("/PrintQueue/Sign/603")));
            assertEquals(1, stub.list("printQueue").stream().filter(e -> ((Number) e.get("JobAssignmentId")).intValue() == 603).count());
        }
        tap(shownAlert("Forbidden"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aListThatArrivesAfterCancelShowsNothing() {
        allowLocating();
        AffidavitsActivity screen;
        synchronized (stub.data()) {                                    // the stub answers once the screen is gone
            screen = openAs(1, "1234");
            // The latest dialog is the one open while the list is still pending; its neutral
            // button cancels and finishes the screen.
            tap((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
            assertTrue(screen.isFinishing());
            // The front activity is taken through pause, stop and destroy while the stub is still
            // held, so the reply can only reach a destroyed screen.
            front.pause().stop().destroy();
        }
        // The 1500 ms window gives a late reply time to be handled before the checks run.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> requests("PrintQueue/1") == 1 && System.currentTimeMillis() > end);
        assertTrue(noDialog(screen));
        // No Document request means the late list started no download.
        assertEquals(0, requests("Document"));
    }
}
