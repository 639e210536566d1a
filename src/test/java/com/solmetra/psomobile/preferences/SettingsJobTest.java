/*
 * Drives the app's settings screens under Robolectric. Each test opens a SettingsScreen on one
 * preference fragment, then acts on its rows as a user would: row clicks, list-dialog choices,
 * synthesized touch gestures and licence dialog input. The open helper destroys the previously
 * built screen before building the next, so the controller field holds at most one live screen,
 * and answerPermission and syncFromHome act on that screen. Effects are checked where the app
 * reads them: the login database, AddressDatabase, shared preferences, local broadcasts, started
 * services and the rows the stub recorded. Most helpers end by idling the main looper, so posted
 * UI work has run before the next assertion.
 */
package com.solmetra.psomobile.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.solmetra.psomobile.JobTest;
import com.solmetra.psomobile.MainScreen;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.FieldDefaults;
import com.solmetra.psomobile.data.LoginDatabase;
import com.solmetra.psomobile.data.Status;
import com.solmetra.psomobile.data.SyncSettings;
import com.solmetra.psomobile.data.ValidationResult;
import com.solmetra.psomobile.data.ErrorInfo;
import com.solmetra.psomobile.sync.SyncManager;
import com.solmetra.psomobile.sync.SyncScreen;

/** The settings screens: each opened as the header or profile row opens it, a SettingsScreen showing one fragment. */
public class SettingsJobTest extends JobTest {
    /**
     * The screen last built by open, or null before the first open and after syncFromHome has torn
     * it down; at most one SettingsScreen is alive through it.
     */
    private ActivityController<SettingsScreen> controller;

    /** Leaves the settings screen shown before (as Back does) and opens one showing this fragment. */
    private <T extends PreferenceFragment> T open(Class<T> type) {
        // Pause, stop and destroy run in lifecycle order, as when the user leaves the screen, so
        // its leaving work has run before the next screen starts.
        if (controller != null) controller.pause().stop().destroy();
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity start directly on the named fragment
        // instead of its header list.
        Intent intent = new Intent(app, SettingsScreen.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, type.getName());
        // setup runs create, start, resume and makes the activity visible, so the fragment has its
        // view and list before the search below.
        controller = Robolectric.buildActivity(SettingsScreen.class, intent).setup();
        // Returns the first attached fragment of the requested class and skips any others.
        for (Fragment f : controller.get().getFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        // Fails here when the screen did not show the fragment, rather than later with a null
        // view.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Runs every task on the main looper that is due now, so work posted by a click, such as
     * showing a dialog or rebinding rows, is done before the caller goes on.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the list adapter in order and returns the position of the first Preference whose title
     * has exactly the given text. contentEquals compares any CharSequence title, styled or plain.
     * With duplicate titles the first wins, and no match throws.
     */
    private static int position(PreferenceFragment fragment, String title) {
        ListAdapter rows = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) instanceof Preference p && title.contentEquals(p.getTitle())) return i;
        throw new AssertionError("no row " + title);
    }

    /** The row's view, bound as the list binds it. */
    private static View row(PreferenceFragment fragment, String title) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // A null convertView makes the adapter bind a fresh view that is not one of the list's
        // children, so touches sent to it reach only the row's own listeners.
        return list.getAdapter().getView(position(fragment, title), null, list);
    }

    /**
     * Gives the Preference object behind a row, used to read its summary, icon or enabled state.
     */
    private static Preference preference(PreferenceFragment fragment, String title) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        return (Preference) list.getAdapter().getItem(position(fragment, title));
    }

    /** Clicks the row of a plain, check box or list preference. */
    private void click(PreferenceFragment fragment, int title) {
        // Clicking through performItemClick with the row's view, position and adapter id reaches
        // the list's item click listener, as a real tap would.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The title resource is resolved through the app's strings, so the text matched is the
        // text shown.
        int i = position(fragment, app.getString(title));
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // A click may show a dialog or run a change listener through posted work; idling lets that
        // finish.
        idle();
    }

    /** Picks an entry in the list dialog that is showing. */
    private static void choose(String entry) {
        // Assumes the dialog on top is the list dialog of a ListPreference; any other kind of
        // dialog fails the cast.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf lets CharSequence entries compare by their text.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The dialog's list treats a click at position i as a choice of entry i, so i is
                // also passed as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // An entry not offered by the dialog fails the test rather than leaving the old value.
        throw new AssertionError("no entry " + entry);
    }

    /**
     * Builds a single-pointer event at (x, 20) with no meta state. down is the gesture's start
     * time and at is this event's time. It is dispatched straight to the view and then recycled to
     * the event pool.
     */
    private static void touch(View v, int action, long down, long at, float x) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, 20, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A licence row is a radio button row driven by its own gesture detector. */
    private static void tapRow(View v) {
        // Down and up at the same point 50 ms apart stay within the tap timeout, so the detector
        // reads a tap.
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, 20);
        touch(v, MotionEvent.ACTION_UP, t, t + 50, 20);
        // Advancing the looper clock a second runs any delayed message the detector posted, such
        // as a single-tap confirmation that waits out the double-tap window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Holds the pointer down while a second of looper time passes. This is longer than the
     * long-press timeout, so the detector's delayed long-press message fires before the up
     * arrives.
     */
    private static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up carries the advanced uptime, so the gesture's length matches the time that
        // passed.
        touch(v, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), 20);
        idle();
    }

    /**
     * Moves from x = 20 to x = 450 in 30 ms: 430 px over 0.03 s is about 14,000 px/s. That is far
     * above the minimum fling speed, so the detector reports a horizontal fling on the up.
     */
    private static void fling(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, 20);
        touch(v, MotionEvent.ACTION_MOVE, t, t + 10, 150);
        touch(v, MotionEvent.ACTION_MOVE, t, t + 20, 300);
        touch(v, MotionEvent.ACTION_UP, t, t + 30, 450);
        idle();
    }

    /**
     * For a cursor-backed adapter, getItemAtPosition yields the Cursor moved to that row, and its
     * "name" column is compared. Other items compare by their text. A missing item fails the test.
     */
    private static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            if (text.equals(item instanceof Cursor c ? c.getString(c.getColumnIndex("name")) : String.valueOf(item))) {
                spinner.setSelection(i);
                // Idling lets the selection listener run, so a spinner whose items follow an
                // earlier choice is searched with its updated items.
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** The licence dialog that is showing: type, state, county, server name, number, then OK. */
    private static AlertDialog fillLicence(String type, String state, String county, String name, String number) {
        // The spinners are set in the order type, state, county, each after the previous selection
        // has been handled. The dialog is returned so callers can check whether OK closed it
        // (accepted) or left it showing (refused).
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        select(d.findViewById(R.id.spnLicenseType), type);
        select(d.findViewById(R.id.spnState), state);
        select(d.findViewById(R.id.spnCounty), county);
        ((EditText) d.findViewById(R.id.edServerName)).setText(name);
        ((EditText) d.findViewById(R.id.edLicenseNumber)).setText(number);
        d.findViewById(R.id.btnOk).performClick();
        idle();
        return d;
    }

    /** The licence rows as shown: "* " marks the active one. */
    private static List<String> licenceRows(PreferenceFragment fragment) {
        // Only RadioButtonPreference rows are read, in list order, so other rows such as the add
        // row are left out.
        ListAdapter rows = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) instanceof RadioButtonPreference r) out.add((r.isChecked() ? "* " : "") + r.getTitle());
        return out;
    }

    /** Back to Home, then its sync button once any automatic sync has ended; "Continue with sync?" → Yes; waits for the end. */
    private void syncFromHome(MainScreen main) {
        // Destroying the settings screen leaves Home on top. Nulling the field keeps a later open
        // from destroying it a second time.
        controller.pause().stop().destroy();
        controller = null;
        // Waits for any sync started earlier, so the button press starts this helper's own sync
        // and the final wait covers it.
        waitUntil(() -> !SyncManager.isRunning());
        main.findViewById(R.id.btnSync).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message makes an unexpected dialog fail here rather than be confirmed.
        assertEquals("Continue with sync?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !SyncManager.isRunning());
    }

    /**
     * Returns the first row of the stub's named list whose key field has the same text as value,
     * or null. Comparing String.valueOf on both sides lets 11 match whether the stub stored it as
     * Integer, Long or "11". The scan holds the monitor of stub.data(), so writers locking that
     * object cannot change the list mid-iteration.
     */
    private Map<String, Object> stubRow(String list, String key, Object value) {
        synchronized (stub.data()) {
            for (Map<String, Object> m : stub.list(list)) if (String.valueOf(value).equals(String.valueOf(m.get(key)))) return m;
            return null;
        }
    }

    /** Answers the permission request the settings screen made, as the system dialog does. */
    private void answerPermission(String permission, int result) {
        // Robolectric records requestPermissions as an activity started for result, carrying the
        // requested names; this takes that request.
        ShadowActivity screen = shadowOf(controller.get());
        ShadowActivity.IntentForResult ask = screen.getNextStartedActivityForResult();
        // Only the first requested name is checked, so the screen's request must put this
        // permission first.
        assertEquals(permission, ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The shadow app is granted the permission before the result arrives, so a permission
        // check made while handling the result agrees with the answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission);
        // The result carries the names and grant codes arrays, as the system's permission dialog
        // returns them, so the activity's permission result handling runs with this answer.
        screen.receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        idle();
    }

    /** Wi-Fi only refuses the sync off Wi-Fi; sync and history at login; remain logged in sets the cached login and the idle logout. */
    @Test
    public void programSettingsTakeEffectWhereTheAppReadsThem() {
        // Home is kept so its sync button can be pressed while settings screens open and close.
        MainScreen main = loginAndSync();
        LoginDatabase logins = new LoginDatabase(app);
        // A cached user id of 1 shows the login is remembered; after "Do not stay logged in" it
        // reads -1.
        assertEquals(1, logins.findLoginByUserName("jsmith").userId);
        ProgramSettingsFragment settings = open(ProgramSettingsFragment.class);

        // This click turns Wi-Fi-only sync on. The wait lets any running sync end, so the
        // GetAllJobIds count taken next is stable.
        click(settings, R.string.login_sync_wifi);
        waitUntil(() -> !SyncManager.isRunning());
        int syncs = requests("GetAllJobIds");
        // The test network is not Wi-Fi, so the press only shows the toast: no sync starts and no
        // request is sent.
        main.findViewById(R.id.btnSync).performClick();
        assertEquals("No WiFi connection", ShadowToast.getTextOfLatestToast());
        assertFalse(SyncManager.isRunning());
        assertEquals(syncs, requests("GetAllJobIds"));
        // A second click clears the box, so the login below can sync.
        click(settings, R.string.login_sync_wifi);

        click(settings, R.string.login_sync_at_login);
        click(settings, R.string.login_history_on_login);
        // This row is a list preference, so the click opens its dialog and the choice below sets
        // the value.
        click(settings, R.string.login_remain_login);
        choose("Do not stay logged in");
        assertEquals(-1, logins.findLoginByUserName("jsmith").userId);
        // History on login is now on, so the login must send exactly one more GetAttemptsHistory
        // request.
        int histories = requests("GetAttemptsHistory");
        login("jsmith", "secret1");
        awaitNext(SyncScreen.class);
        assertEquals(histories + 1, requests("GetAttemptsHistory"));

        // Idle for 11 s with "Do not stay logged in": the next screen to resume logs out.
        controller.pause();
        // The activity is paused before the backdating, so the following resume runs the screen's
        // resume check. commit writes synchronously, so that check reads the backdated time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LTIME", System.currentTimeMillis() - 11_000).commit();
        controller.resume();
        assertTrue(controller.get().isFinishing());
    }

    /** Proximity alerts: on asks for the location permission and monitors once granted; off stops it; refused stays off. */
    @Test
    public void continuousProximityAlertsStartAfterThePermissionAndStop() {
        // The copy-on-write list lets waitUntil stream over the messages while the receiver adds
        // to them.
        List<Intent> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent);
            }
        }, new IntentFilter("com.solmetra.psomobile.PROXIMITY_MSG"));
        ProgramSettingsFragment settings = open(ProgramSettingsFragment.class);

        click(settings, R.string.login_continuous_proximity_alerts);
        // Denied: the box ends unchecked and no monitoring is started.
        answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        // Pause then resume runs the screen's resume handling again, to show that resume does not
        // turn alerts back on.
        controller.pause().resume();                                       // refused: the box is unchecked, so the resume leaves alerts off
        assertFalse(com.solmetra.psomobile.settings.SessionState.isContinuousProximityAlerts());
        assertEquals(null, shadowOf(app).peekNextStartedService());

        click(settings, R.string.login_continuous_proximity_alerts);
        answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        // The service start may come after the result's own handling, so the test waits for it.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("com.solmetra.psomobile.proximityalerts.ProximityService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The third click unchecks the box; stopping is observed as a broadcast carrying
        // STOP_MONITOR = true.
        click(settings, R.string.login_continuous_proximity_alerts);
        waitUntil(() -> messages.stream().anyMatch(m -> m.getBooleanExtra("STOP_MONITOR", false)));
    }

    /** Add, edit (long press), delete (fling) and choose the active licence; the next sync sends them and brings the stub's back. */
    @Test
    public void licencesAreEditedOnTheScreenAndSyncedWithTheStub() {
        MainScreen main = loginAndSync();
        AddressDatabase db = AddressDatabase.getInstance(app);
        // The licence types, the states and the user's licences come from requests that the sync does not wait for.
        waitUntil(() -> !SyncManager.isRunning() && db.countLicenseTypes() > 0 && !db.needsStatesUpdate() && db.getNewLicenses(false).size() == 2);
        LicensesFragment licences = open(LicensesFragment.class);
        // The star marks the active licence, which is the first of the stub's two.
        assertEquals(List.of("* Registered Process Server - PS-2024-0042", "Notary Public - NP-778899"), licenceRows(licences));

        click(licences, R.string.login_add_license);
        // A closed dialog shows that the new licence passed the dialog's checks.
        AlertDialog added = fillLicence("Registered Process Server", "New York", "Kings", "J. Smith", "NY-55");
        assertFalse(added.isShowing());
        // The long press opens the edit dialog filled from the stored licence; only the number is
        // changed.
        longPress(row(licences, "Notary Public - NP-778899"));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("John Smith", ((EditText) edit.findViewById(R.id.edServerName)).getText().toString());
        ((EditText) edit.findViewById(R.id.edLicenseNumber)).setText("NP-1");
        edit.findViewById(R.id.btnOk).performClick();
        idle();
        // Flinging the active row removes it. The trace after shows the star moved to the edited
        // licence and the new one listed unstarred.
        fling(row(licences, "Registered Process Server - PS-2024-0042"));
        assertEquals(List.of("* Notary Public - NP-1", "Registered Process Server - NY-55"), licenceRows(licences));
        // A tap makes the new licence the active one, and the star moves with it.
        tapRow(row(licences, "Registered Process Server - NY-55"));
        assertEquals(List.of("Notary Public - NP-1", "* Registered Process Server - NY-55"), licenceRows(licences));

        syncFromHome(main);
        // The new licence has no server id before the sync, so its stub row is found by number.
        Map<String, Object> posted = stubRow("licenses", "Number", "NY-55");
        assertNotNull(posted);
        assertEquals("J. Smith", posted.get("Name"));
        assertEquals(true, posted.get("IsDefault"));
        // The state and county reach the stub as ids, compared as text so their numeric type does
        // not matter.
        assertEquals("33", String.valueOf(posted.get("RegistrationStateId")));
        assertEquals("202", String.valueOf(posted.get("RegistrationCountyId")));
        // The flung licence is archived at the stub, not removed from its list.
        assertEquals(true, stubRow("licenses", "Id", 11).get("Archived"));
        assertEquals("NP-1", stubRow("licenses", "Id", 12).get("Number"));
        assertEquals(false, stubRow("licenses", "Id", 12).get("IsDefault"));
        // The id the stub assigned is awaited in the database, since the sync stores it after the
        // upload.
        String newId = String.valueOf(posted.get("Id"));
        waitUntil(() -> db.getNewLicenses(true).stream().anyMatch(l -> newId.equals(String.valueOf(l.id))));
        List<String> stored = new ArrayList<>();
        // Each stored licence becomes one line of id, name, number and flags. The expected list
        // has no "edited" flag and no removed licence, so both changes were cleared after the
        // upload.
        for (Status l : db.getNewLicenses(true)) stored.add(l.id + " " + l.serverName + " " + l.number + (l.isDefault ? " active" : "") + (l.isEdited ? " edited" : ""));
        assertEquals(List.of("12 John Smith NP-1", newId + " J. Smith NY-55 active"), stored);
    }

    /** Licence rules: the screen needs types and states (else its message, then it closes); a type that needs a number refuses none. */
    @Test
    public void licenceScreenNeedsTypesAndStatesAndNumbersWhereRequired() {
        // With no licence types stored, opening the screen shows the error dialog; OK on it
        // finishes the activity.
        LicensesFragment licences = open(LicensesFragment.class);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("License types needs to be refreshed, please sync", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());

        AddressDatabase db = AddressDatabase.getInstance(app);
        // Two types with ids 1 and 3; only the first requires a number.
        SyncSettings needsNumber = new SyncSettings(), noNumber = new SyncSettings();
        needsNumber.id = 1;
        needsNumber.name = "Registered Process Server";
        needsNumber.numberMandatory = true;
        noNumber.id = 3;
        noNumber.name = "Not Registered";
        // With types present, the next check is states, and it shows its own message.
        db.replaceLicenseTypes(List.of(needsNumber, noNumber));
        open(LicensesFragment.class);
        error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("States/counties tables needs to be refreshed, please sync", shadowOf(error).getMessage().toString());

        // One state (id 5) with one county (id 101, stateId 5). The SparseArray is keyed by the
        // same state id.
        ValidationResult state = new ValidationResult();
        state.id = 5;
        state.name = "California";
        state.counties = new ArrayList<>();
        ErrorInfo county = new ErrorInfo();
        county.id = 101;
        county.stateId = 5;
        county.name = "Los Angeles";
        state.counties.add(county);
        android.util.SparseArray<ValidationResult> states = new android.util.SparseArray<>();
        states.put(5, state);
        db.replaceUsStates(states);
        licences = open(LicensesFragment.class);
        click(licences, R.string.login_add_license);
        // An empty number for a type that requires one keeps the dialog open and stores nothing.
        AlertDialog dialog = fillLicence("Registered Process Server", "California", "Los Angeles", "J. Smith", "");
        assertTrue(dialog.isShowing());
        assertEquals(0, db.getNewLicenses(true).size());
        // The same dialog is filled again. This type needs no number, so OK closes it and the only
        // licence is active. Its title has no " - number" part.
        fillLicence("Not Registered", "California", "Los Angeles", "J. Smith", "");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("* Not Registered"), licenceRows(licences));
    }

    /**
     * Joins the seven mailing fields with "|". Empty fields leave adjacent bars; for example,
     * point and type cleared give "Next day after service|||Pasadena|…".
     */
    private static String mailing(AddressDatabase db) {
        FieldDefaults m = db.getMailingInformation();
        return String.join("|", m.mailingDate, m.mailingPoint, m.mailingType, m.city, m.state, m.notaryCounty, m.stateOfResidence);
    }

    /** Mailing information (drop point and type only in California), notary county and state of residence are stored, then sent at the next sync. */
    @Test
    public void mailingNotaryAndResidenceAreStoredAndSentAtTheNextSync() throws Exception {
        MainScreen main = loginAndSync();
        AddressDatabase db = AddressDatabase.getInstance(app);
        // The mailing information and the states come from requests that the sync does not wait for.
        waitUntil(() -> !SyncManager.isRunning() && db.getMailingInformation() != null && !db.needsStatesUpdate());
        // The starting values come from the stub's mailing information.
        assertEquals("Same day as service|Post office|First class|Los Angeles|California|Los Angeles|California", mailing(db));

        MailInformationFragment mail = open(MailInformationFragment.class);
        click(mail, R.string.login_mailing_point);
        choose("Mailbox");
        click(mail, R.string.login_mailing_type);
        choose("Certified");
        click(mail, R.string.login_mailing_date);
        choose("Next day after service");
        // The city row edits text. android.R.id.edit is its EditText, and the positive button
        // stores the value.
        click(mail, R.string.login_mailing_city);
        AlertDialog city = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) city.findViewById(android.R.id.edit)).setText("Pasadena");
        city.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Each change is stored in the database at once, before any sync.
        assertEquals("Next day after service|Mailbox|Certified|Pasadena|California|Los Angeles|California", mailing(db));
        // Leaving California disables the point and type rows. The later check shows their values
        // stored as empty.
        click(mail, R.string.login_mailing_state);
        choose("New York");
        assertFalse(preference(mail, app.getString(R.string.login_mailing_point)).isEnabled());
        assertFalse(preference(mail, app.getString(R.string.login_mailing_type)).isEnabled());

        // Back from the notary county and state of residence screens before their lists load: each load ends quietly.
        List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, including the background loads, so a failure after
        // its screen is gone shows up in the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
        // dbLock is a static field, read with a null target.
        java.lang.reflect.Field lock = AddressDatabase.class.getDeclaredField("dbLock");
        lock.setAccessible(true);
        List<Thread> loads;
        // Holding the database lock keeps the county and state loads blocked inside loadCounties
        // and loadStates. Both screens are opened and then left while their loads still wait.
        synchronized (lock.get(null)) {
            open(NotaryCountyFragment.class);
            open(StateOfResidenceFragment.class);
            open(MailInformationFragment.class);
            waitUntil(() -> blockedIn("loadCounties") != null && blockedIn("loadStates") != null);
            loads = List.of(blockedIn("loadCounties"), blockedIn("loadStates"));
        }
        // Leaving the synchronized block releases the loads, and joining them (bounded at 20 s
        // each) lets their exceptions arrive before the default handler is restored.
        for (Thread t : loads) t.join(20_000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), failures);

        NotaryCountyFragment notary = open(NotaryCountyFragment.class);
        ListPreference counties = (ListPreference) notary.findPreference(app.getString(R.string.KEY_NOTARY_COUNTY));
        // The county entries are filled in by a background load, so the click waits for them.
        waitUntil(() -> counties.getEntries() != null);
        click(notary, R.string.login_notary_county);
        choose("Queens");
        StateOfResidenceFragment residence = open(StateOfResidenceFragment.class);
        ListPreference states = (ListPreference) residence.findPreference(app.getString(R.string.KEY_STATE_OF_RESIDENCE));
        waitUntil(() -> states.getEntries() != null);
        click(residence, R.string.login_state_of_residence);
        choose("New York");
        assertEquals("Next day after service|||Pasadena|New York|Queens|New York", mailing(db));
        // Local changes are flagged for upload until a sync sends them.
        assertTrue(db.getMailingInformation().needsUpload);

        syncFromHome(main);
        // The flag clears only after the upload, which may end after the sync itself.
        waitUntil(() -> !db.getMailingInformation().needsUpload);
        // The stub keeps one mailing row per user, found by the user id.
        Map<String, Object> sent = stubRow("mailing", "UserId", 1);
        assertEquals("Next day after service|||Pasadena|New York|Queens|New York", String.join("|",
                (String) sent.get("Date"), (String) sent.get("Point"), (String) sent.get("Type"), (String) sent.get("City"),
                (String) sent.get("State"), (String) sent.get("Notary"), (String) sent.get("StateOfResidence")));
        // Every changed field is sent with id 0. The message names the id that failed.
        for (String id : new String[] {"DateId", "StateId", "PointId", "TypeId", "NotaryId", "StateOfResidenceId"})
            assertEquals(id, 0, ((Number) sent.get(id)).intValue());      // no new value goes with the old value's id
    }

    /** Pending uploads lists the unsynced photos, kept by a sync off Wi-Fi with photos over Wi-Fi only; the version row shows versionName; the last-sync row the last sync's time. */
    @Test
    public void pendingUploadsVersionAndLastSync() throws Exception {
        MainScreen main = loginAndSync();
        waitUntil(() -> !SyncManager.isRunning());
        AddressDatabase db = AddressDatabase.getInstance(app);
        // The photo is tied to an attempt and a job, and the attempt is closed afterwards.
        int attempt = db.insertAttempt(new Date());
        AddressDatabase.Photo photo = new AddressDatabase.Photo();
        photo.jobId = 1001;
        photo.attemptLocalDbId = attempt;
        photo.dateTaken = new Date(1_700_000_000_000L);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG is stored, so the pending row can decode its icon.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        photo.imageData = png.toByteArray();
        long photoId = db.insertPhoto(photo);
        db.closeAttempt(attempt);

        PendingUploadsFragment pending = open(PendingUploadsFragment.class);
        Preference row = preference(pending, "Photo #" + photoId);
        // The summary formats the time taken as MM/dd/yyyy HH:mm in the US locale and the default
        // time zone.
        assertEquals("Taken on " + new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm", java.util.Locale.US).format(photo.dateTaken), row.getSummary());
        assertNotNull(row.getIcon());

        ProgramSettingsFragment settings = open(ProgramSettingsFragment.class);
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                preference(settings, app.getString(R.string.login_version)).getSummary());
        // LAST_SYNC holds epoch milliseconds. The row shows it in the default date-time format,
        // and 0 would show the epoch.
        long lastSync = PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_SYNC", 0);
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(lastSync)),
                preference(settings, app.getString(R.string.login_last_sync)).getSummary());

        // Photos over Wi-Fi only, while the test network is mobile data, so this sync must leave
        // the photo pending.
        click(settings, R.string.login_wifi_upload);                      // photos over Wi-Fi only, synced on mobile data
        syncFromHome(main);
        assertEquals(0, requests("UploadServicePhoto"));
        // The screen is reopened so its rows are rebuilt from the database after the sync.
        assertNotNull(preference(open(PendingUploadsFragment.class), "Photo #" + photoId));
        // Switches the test network to Wi-Fi, so the next sync may upload photos.
        wifi();
        syncFromHome(main);
        // Each upload goes on a thread of its own, beside the sync's chain, which may end first.
        waitUntil(() -> requests("UploadServicePhoto") > 0 && db.getPhotoIdsToSync().isEmpty());
        // Exactly one upload request was sent for the one pending photo.
        assertEquals(1, requests("UploadServicePhoto"));
        // Reopened so its rows are built after the upload, not kept from the earlier screen.
        pending = open(PendingUploadsFragment.class);
        assertEquals(1, ((ListView) pending.getView().findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
