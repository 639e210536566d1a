package com.solmetra.psomobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmetra.psomobile.JobTest;
import com.solmetra.psomobile.MainScreen;
import com.solmetra.psomobile.PsoApplication;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ApiResult;
import com.solmetra.psomobile.data.CaseNote;
import com.solmetra.psomobile.data.FieldDefaults;
import com.solmetra.psomobile.data.Status;
import com.solmetra.psomobile.data.Visit;
import com.solmetra.psomobile.preferences.ProgramSettingsFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A full sync from each of its three starts, and its harmless mistakes. */
public class SyncJobTest extends JobTest {
    private AddressDatabase db;

    @Before
    public void noAutoSync() {
        // The auto-sync interval is 0 (off) unless a test sets it, so only the sync a test starts runs.
        setting(R.string.KEY_AUTOSYNC_INTERVAL, "0");
    }

    @After
    public void stopAutoSync() throws Exception {
        Method cancel = PsoApplication.class.getDeclaredMethod("cancelScheduler");
        cancel.setAccessible(true);
        cancel.invoke(null);
        // A sync ends with a licence fetch that it does not wait for; let it land before the stub stops.
        for (int i = 0; i < 100 && (SyncManager.isRunning() || requests("GetUserServerLicenses") < requests("GetMessages")); i++) Thread.sleep(50);
    }

    @Test
    public void syncAtLoginDownloadsTheStubsJobsAndOpensMain() {
        login("jsmith", "secret1");
        SyncScreen syncScreen = awaitNext(SyncScreen.class);
        MainScreen main = awaitNext(MainScreen.class);
        db = AddressDatabase.getInstance(app);

        // The open jobs of jsmith, grouped by address; 1007 is archived on the server.
        assertEquals(List.of(1001, 1002, 1003, 1004, 1005, 1006), sorted(db.getAllJobIds()));
        assertEquals(List.of(1004, 1005), sorted(db.getJobIdsForAddress(502)));
        assertTrue(((ProgressBar) syncScreen.findViewById(R.id.pgbSyncProgress)).getProgress() > 0);
        assertTrue(lastSync() > 0);
        assertEquals(2, db.getMessages().size());
        assertEquals(2, db.getServiceNoteNames(1, "CA").size());
        // The requests that the sync does not wait for; the archived licence type is not kept.
        waitUntil(() -> db.countLicenseTypes() == 3 && db.getNewLicenses(false).size() == 2
                && db.getMailingInformation() != null && !db.needsStatesUpdate() && db.getUnreceivedReports().isEmpty());
        assertEquals("John Smith", db.getNewLicenses(false).get(0).serverName);
        assertEquals("Los Angeles", db.getMailingInformation().city);
        assertEquals("San Diego", db.getCountyName(102));
        // Receipt of each job is reported back.
        synchronized (stub.data()) {
            List<Integer> reported = new ArrayList<>();
            for (Map<String, Object> r : stub.list("sentReports")) reported.add((Integer) num(r.get("JobId")));
            assertEquals(List.of(1001, 1002, 1003, 1004, 1005, 1006), sorted(reported));
        }
        TextView defendants = main.findViewById(R.id.btnDefendants);
        waitUntil(() -> "6".contentEquals(defendants.getText()));
    }

    @Test
    public void menuSyncUploadsWhatTheDeviceHoldsAndDownloadsTheStubsChanges() throws Exception {
        MainScreen main = loginAndSync();
        db = AddressDatabase.getInstance(app);
        // The day's work below builds on the licences and the mailing information, which the login sync fetches beside its chain.
        waitUntil(() -> db.getNewLicenses(false).size() == 2 && db.getMailingInformation() != null);
        wifi();
        long before = lastSync();
        int[] attempts = deviceWork();
        synchronized (stub.data()) {
            Map<String, Object> j1001 = job(1001), j1002 = job(1002), j1006 = job(1006);
            j1001.put("JobServiceFormJson", ((String) j1001.get("JobServiceFormJson")).replace("\"Rent paid to\"", "\"Rent was paid to\""));
            j1002.put("ServiceDetails", List.of(Map.of("Key", "RentPaidTo", "Value", "Landlord"),
                    Map.of("Key", "Served", "Value", "Yes"), Map.of("Key", "MailingType", "Value", "Certified")));
            j1006.put("Archived", true);
        }

        AlertDialog progress = menuSync(main);
        waitUntil(() -> !progress.isShowing());
        // The uploads go beside the sync's chain and may land after it ends. Its end clears the attempts' notes and
        // photos on the device at once, so those are awaited at the stub; the others as their answers mark the device.
        waitUntil(() -> requests("AddNote") == 1 && requests("UploadServicePhoto") == 2 && !db.getAllJobIds().contains(1004)
                && db.getSavedWorkHistory().isEmpty() && db.getUnreportedActivations().isEmpty()
                && db.getUnreportedMessages().isEmpty() && !db.getMailingInformation().needsUpload);

        assertTrue(lastSync() > before);
        // Downloaded: 1004 was submitted, 1006 archived, 1005 moved to 789 Broadway.
        assertEquals(List.of(1001, 1002, 1003, 1005), sorted(db.getAllJobIds()));
        assertEquals(List.of(1005), sorted(db.getJobIdsForAddress(503)));
        assertTrue(db.getDynamicForm(1001).toString().contains("Rent was paid to"));
        ApiResult saved = db.getSavedServiceWork(db.getDefendantByJobId(1002));
        assertEquals("Landlord", saved.json.getString("RentPaidTo"));
        // Uploaded, and kept by the stub.
        synchronized (stub.data()) {
            Map<Object, Object> attemptIds = new HashMap<>();
            for (Map<String, Object> a : stub.list("attempts")) attemptIds.put(num(a.get("LocalId")), num(a.get("Id")));
            Object noAnswer = attemptIds.get(attempts[0]), served = attemptIds.get(attempts[1]);
            assertTrue(noAnswer != null && served != null);
            Map<String, Object> note = last("notes");
            assertEquals("Dog barking, no answer at the door.", note.get("Note"));
            assertEquals(noAnswer, num(note.get("ServiceAttemptId")));
            assertEquals(List.of(1001L, 1002L), note.get("JobIds"));
            List<Object> photoJobs = new ArrayList<>();
            for (Map<String, Object> p : stub.list("photos"))
                if (p.get("PhotoSubmittedOn").toString().startsWith("/Date(")) photoJobs.add(List.of(num(p.get("JobId")), num(p.get("ServiceAttemptId"))));
            assertTrue(photoJobs.containsAll(List.of(List.of(1001, noAnswer), List.of(1004, served))));
            Map<String, Object> submitted = null, savedDetails = null;
            for (Map<String, Object> d : stub.list("serviceDetails"))
                if (Boolean.TRUE.equals(d.get("Submitted"))) submitted = d; else savedDetails = d;
            assertEquals(served, num(submitted.get("ServiceAttemptId")));
            assertEquals(1004, num(((Map<?, ?>) submitted.get("Assignment")).get("JobId")));
            assertEquals(true, job(1004).get("Submitted"));
            assertEquals(1003, num(((Map<?, ?>) savedDetails.get("Assignment")).get("JobId")));
            assertNull(savedDetails.get("ServiceAttemptId"));
            assertEquals(1003, num(last("activations").get("JobId")));
            assertEquals(1, num(last("messageConfirmations").get("MessageId")));
            assertEquals("San Diego", find("mailing", "UserId", 1).get("City"));
            assertEquals("John Smith", find("licenses", "ServerLicenseTypeId", 3).get("Name"));
        }
        // The device is left with nothing to send, and the licences as the stub now has them.
        assertTrue(db.getAttempts(false).isEmpty());
        assertTrue(db.getUnsyncedNotes(true).isEmpty());
        assertTrue(db.getPhotoIdsToSync().isEmpty());
        waitUntil(() -> db.getNewLicenses(false).size() == 3 && db.getNewLicenses(false).stream().allMatch(l -> l.id > 0));
        // The attempt history of the photographed jobs is fetched too.
        waitUntil(() -> db.getAttemptsHistory(List.of(1001)).length() > 0 && db.getAttemptsHistory(List.of(1004)).length() > 0);
        // The open screen is refreshed.
        TextView defendants = main.findViewById(R.id.btnDefendants);
        waitUntil(() -> "4".contentEquals(defendants.getText()));
    }

    @Test
    public void autoSyncRunsAtOnceWhenScheduled() {
        synchronized (stub.data()) {
            stub.list("serviceNotes").add(new HashMap<>(Map.of("ServiceNoteType", "Service", "DisplayOrder", 3L, "NoteText", "Left with the receptionist.")));
            stub.list("serviceNotes").add(new HashMap<>(Map.of("ServiceNoteType", "Service", "DisplayOrder", 1L, "State", "TX", "NoteText", "Served at the ranch gate.")));
        }
        MainScreen main = loginAndSync();
        db = AddressDatabase.getInstance(app);
        long before = lastSync();
        db.confirmMessage(2);
        synchronized (stub.data()) {
            Map<String, Object> job = new HashMap<>(job(1001));
            job.putAll(Map.of("JobId", 1008L, "AddressId", 504L, "DefendantId", 7008L, "DefendantName", "Nora Noe",
                    "FileNumber", "24-CV-1008", "CaseId", 3008L, "JobCaseId", 4008L, "CaseState", "TX", "CaseCounty", "Kings"));
            stub.list("jobs").add(job);
            stub.list("messages").add(new HashMap<>(Map.of("Id", 4L, "UserId", 1L, "RowNumber", 3L,
                    "CommunicationText", "Court is closed on Friday.", "Confirmed", false)));
        }

        // As the settings screen does when the interval changes.
        setting(R.string.KEY_AUTOSYNC_INTERVAL, "15");
        PsoApplication.scheduleSyncTask(main);

        waitUntil(() -> lastSync() > before && db.getUnreportedMessages().isEmpty());   // the confirmation goes beside the sync's chain
        assertTrue(db.getAllJobIds().contains(1008));
        assertEquals(3, db.getMessages().size());
        // The notes of the new job's state are fetched beside the state-less note kept from the login sync.
        waitUntil(() -> db.getServiceNoteNames(1, "TX").size() == 2);
        synchronized (stub.data()) {
            assertEquals(2, num(last("messageConfirmations").get("MessageId")));
        }
        TextView defendants = main.findViewById(R.id.btnDefendants);
        waitUntil(() -> "7".contentEquals(defendants.getText()));
    }

    @Test
    public void syncIsRefusedWithoutNetworkAndOnMobileWhenWifiOnly() {
        MainScreen main = loginAndSync();
        waitUntil(() -> requests("GetUserServerLicenses") == 1);            // the login sync's last request goes beside its chain
        int requests = requestCount();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));

        network.setActiveNetworkInfo(null);
        assertEquals("No network connection", menuSyncRefusal(main));
        assertEquals("No network", autoSyncRefusal(main));

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        setting(R.string.KEY_SYNC_WIFI, true);
        assertEquals("No WiFi connection", menuSyncRefusal(main));
        assertEquals("No WiFi", autoSyncRefusal(main));

        assertEquals(requests, requestCount());
        assertFalse(SyncManager.isRunning());
    }

    @Test
    public void aStubErrorEndsTheSyncAndLeavesTheAppUsable() {
        synchronized (stub.data()) {
            Map<String, Object> broken = new HashMap<>(job(1001));
            broken.putAll(Map.of("JobId", 1009L, "AssignDate", "next week"));
            stub.list("jobs").add(broken);
        }

        // At login the sync screen gives up and opens the main screen.
        login("jsmith", "secret1");
        awaitNext(SyncScreen.class);
        MainScreen main = awaitNext(MainScreen.class);
        db = AddressDatabase.getInstance(app);
        assertTrue(db.getAllJobIds().isEmpty());
        // From the menu the progress dialog closes; the failure went to the error report address.
        AlertDialog progress = menuSync(main);
        waitUntil(() -> !progress.isShowing());
        assertEquals(0, lastSync());
        // The report is sent without reading the answer; this sync's comes second, after the login's.
        waitUntil(() -> { synchronized (stub.data()) { return stub.list("errorReports").size() == 2; } });
        synchronized (stub.data()) {
            Map<String, Object> report = last("errorReports");
            assertTrue(report.get("Additional").toString().endsWith("/GetSelectedJobs"));
            assertEquals("Bad date: next week", report.get("Result"));
            stub.list("jobs").remove(job(1009));
        }

        // Mended on the server, the next auto-sync goes through and Home shows the jobs.
        setting(R.string.KEY_AUTOSYNC_INTERVAL, "15");
        PsoApplication.scheduleSyncTask(main);
        waitUntil(() -> lastSync() > 0);
        TextView defendants = main.findViewById(R.id.btnDefendants);
        waitUntil(() -> "6".contentEquals(defendants.getText()));
    }

    @Test
    public void aFailedRequestEndsTheSyncOnceAndAMalformedAttemptAnswerEndsIt() throws Exception {
        MainScreen main = loginAndSync();
        db = AddressDatabase.getInstance(app);
        waitUntil(() -> requests("GetUserServerLicenses") == 1);
        List<String> failures = new ArrayList<>();
        SyncListenerForwarder listener = new SyncListenerForwarder(new SyncListener() {
            @Override public void onProgress(int percent) {}
            @Override public void onSuccess() {}
            @Override public void onFailure(String status) { failures.add(status); }
        });
        listener.register(app);
        // On Wi-Fi the job updates come first; the office fails them, and the sync goes on to requests that are then refused.
        wifi();
        synchronized (stub.data()) {
            job(1001).put("ActivatedDate", "next week");
        }
        confirmMenuSync(main);
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).startsWith("JobUpdatesRequest"));

        // An attempt whose id the office answers with a text: the sync ends with a failure.
        int attempt = db.insertAttempt(new Date(1_700_000_000_000L));
        db.insertPhoto(photo(1001));
        db.replaceTemporaryAttemptId(attempt, List.of(1001));
        db.closeAttempt(attempt);
        synchronized (stub.data()) {
            stub.list("attempts").add(new HashMap<>(Map.of("Id", "pending", "UserId", 1L, "LocalId", (long) attempt, "AttemptedOn", "/Date(1700000000000)/")));
        }
        confirmMenuSync(main);
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing() && failures.size() == 2);
        assertTrue(failures.get(1).startsWith("ServiceAttemptsRequest"));
        assertFalse(SyncManager.isRunning());
        listener.unregister();
    }

    @Test
    public void anUpdateFromVersion4UpgradesTheDatabaseAndTheLoginSyncRuns() throws Exception {
        // The tables of version 4, as the upgrade steps from 5 on read them.
        upgradeFrom(4, "CREATE TABLE addresses(addrID INTEGER PRIMARY KEY, address1 TEXT, address2 TEXT, city TEXT, state TEXT, zip TEXT,"
                        + " expedited INTEGER, activated INTEGER, new INTEGER, latitude REAL, longitude REAL, distance INTEGER)",
                "CREATE TABLE defendants(defendantID INTEGER, addressID INTEGER, defendantName TEXT, fileNumber TEXT, statusId INTEGER, activated INTEGER,"
                        + " activatedDate INTEGER, completed INTEGER, activationReported INTEGER, receivedReported INTEGER, receivedDate INTEGER,"
                        + " jobId INTEGER, assignedDate INTEGER, corporate INTEGER, caseID INTEGER)",
                "CREATE TABLE notes(noteId INTEGER PRIMARY KEY, caseId INTEGER, addressId INTEGER, noteDate INTEGER, note TEXT, synced INTEGER)",
                "CREATE TABLE messages(msgID INTEGER PRIMARY KEY, rowNumber INTEGER, message TEXT, confirmed INTEGER, reported INTEGER, readed INTEGER)",
                "CREATE TABLE savedServiceWork(ss_jobId INTEGER PRIMARY KEY, ss_serverId INTEGER, ss_statusId INTEGER, ss_workDetails TEXT)",
                "CREATE TABLE savedNonServiceWork(ns_jobId INTEGER PRIMARY KEY, ns_serverId INTEGER, ns_statusId INTEGER, ns_workDetails TEXT)",
                "CREATE TABLE completedWork(cw_jobId INTEGER PRIMARY KEY, cw_serverId INTEGER, cw_statusId INTEGER, cw_workDetails TEXT)",
                "CREATE TABLE dynamicForms(jobID INTEGER, dynamicForm TEXT)");
        loginAndSync();
        assertEquals(List.of(1001, 1002, 1003, 1004, 1005, 1006), sorted(AddressDatabase.getInstance(app).getAllJobIds()));
    }

    @Test
    public void anUpdateFromVersion22KeepsTheSavedWork() throws Exception {
        AddressDatabase.getInstance(app).close();
        // Version 22 appended the attempt id to the work tables; version 24 has it second.
        db = upgradeFrom(22, "DROP TABLE savedServiceWork",
                "CREATE TABLE savedServiceWork(ss_jobId INTEGER PRIMARY KEY, ss_serverId INTEGER, ss_statusId INTEGER, ss_workDetails TEXT,"
                        + " ss_completeSave INTEGER, ss_attemptLocalDbId INTEGER DEFAULT -1)",
                "INSERT INTO savedServiceWork VALUES (1003, 101, 4, '{\"RentPaidTo\":\"Owner\"}', 1, -2)");
        Visit job = new Visit();
        job.jobId = 1003;
        ApiResult saved = db.getSavedServiceWork(job);
        assertEquals("Owner", saved.json.getString("RentPaidTo"));
        assertEquals(List.of(101, 4, -2, true), List.of(saved.serverId, saved.statusId, saved.attemptId, saved.completeSave));
    }

    // ---- helpers ----

    /** Writes the SQL into the app's database file, marks it as that version and opens it through AddressDatabase. */
    private AddressDatabase upgradeFrom(int version, String... sql) throws Exception {
        File file = app.getDatabasePath("addressManager");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : sql) old.execSQL(statement);
        old.setVersion(version);
        old.close();
        Field instance = AddressDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AddressDatabase.getInstance(app);
    }

    /** Sync from the menu of the open screen, confirmed; returns the progress dialog. */
    private AlertDialog menuSync(MainScreen main) {
        confirmMenuSync(main);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Sync from the menu of the open screen, confirmed; a sync that fails at once may already have closed its progress. */
    private void confirmMenuSync(MainScreen main) {
        shadowOf(main).clickMenuItem(R.id.btnSync);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Continue with sync?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a day's work leaves on the device, written as the screens write it: a no-answer attempt
     * at 123 Main St (photo, note for 1001 and 1002), a served attempt at 456 Oak Ave (photo,
     * finished service form for 1004), a saved form for 1003, 1003 activated, message 1 confirmed, a
     * licence added and the mailing city changed. Returns the two attempts' local ids.
     */
    private int[] deviceWork() throws Exception {
        int noAnswer = db.insertAttempt(new Date(System.currentTimeMillis() - 3_600_000));
        db.replaceTemporaryAttemptId(noAnswer, null);
        db.insertPhoto(photo(1001));
        CaseNote note = new CaseNote();
        note.localAttemptKey = -2L;
        note.addressId = 501;
        note.caseId = 3001;
        note.noteDate = new Date();
        note.noteText = "Dog barking, no answer at the door.";
        note.jobIds = new JSONArray().put(1001).put(1002);
        db.insertNote(note);
        db.replaceTemporaryAttemptId(noAnswer, List.of(1001, 1002));
        db.closeAttempt(noAnswer);

        int served = db.insertAttempt(new Date(System.currentTimeMillis() - 1_800_000));
        db.replaceTemporaryAttemptId(served, null);
        db.insertPhoto(photo(1004));
        db.saveCompletedWork(form(1004, true, new JSONObject().put("RentPaidTo", "").put("Served", "Yes").put("MailingType", "First class")));
        db.replaceTemporaryAttemptId(served, List.of(1004));
        db.closeAttempt(served);

        ApiResult draft = form(1003, false, new JSONObject().put("RentPaidTo", "Owner"));
        db.saveServiceWork(draft, true);
        db.saveWorkHistory(draft);
        db.activateJob(1003, new Date(), false);
        db.confirmMessage(1);

        List<Status> licences = db.getNewLicenses(false);
        Status added = new Status();
        added.serverName = "John Smith";
        added.typeId = 3;
        added.typeName = "Not Registered";
        added.number = "";
        added.stateId = 5;
        added.countyId = 102;
        licences.add(added);
        db.saveNewLicenses(licences);

        FieldDefaults mailing = db.getMailingInformation();
        mailing.city = "San Diego";
        db.updateMailingInformation(mailing);
        return new int[] {noAnswer, served};
    }

    /** Sync from the menu where it is refused; returns the toast shown. */
    private String menuSyncRefusal(MainScreen main) {
        shadowOf(main).clickMenuItem(R.id.btnSync);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The auto-sync started where it is refused; returns the failure it reports. */
    private String autoSyncRefusal(MainScreen main) {
        List<String> outcomes = new ArrayList<>();
        SyncListenerForwarder listener = new SyncListenerForwarder(new SyncListener() {
            @Override public void onProgress(int percent) {}
            @Override public void onSuccess() { outcomes.add("success"); }
            @Override public void onFailure(String status) { outcomes.add(status); }
        });
        listener.register(app);
        setting(R.string.KEY_AUTOSYNC_INTERVAL, "15");
        PsoApplication.scheduleSyncTask(main);
        waitUntil(() -> !outcomes.isEmpty());
        listener.unregister();
        return outcomes.get(0);
    }

    private static AddressDatabase.Photo photo(int jobId) {
        AddressDatabase.Photo photo = new AddressDatabase.Photo();
        photo.jobId = jobId;
        photo.attemptLocalDbId = -2;
        photo.dateTaken = new Date();
        photo.latitude = "34.05";
        photo.longitude = "-118.24";
        photo.trustFlag = "true";
        photo.imageData = new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        return photo;
    }

    private static ApiResult form(int jobId, boolean complete, JSONObject values) {
        ApiResult result = new ApiResult();
        result.jobId = jobId;
        result.attemptId = -2;
        result.statusId = 1;
        result.serverId = 101;
        result.completeSave = complete;
        result.json = values;
        return result;
    }

    private void setting(int key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) editor.putBoolean(app.getString(key), (Boolean) value);
        else editor.putString(app.getString(key), (String) value);
        editor.commit();
        ProgramSettingsFragment.loadPreferenceKeys(app);
    }

    private long lastSync() {
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_SYNC", 0);
    }

    private int requestCount() {
        synchronized (stub.data()) {
            return stub.list("requests").size();
        }
    }

    private Map<String, Object> job(int jobId) {
        return find("jobs", "JobId", jobId);
    }

    private Map<String, Object> find(String list, String key, long value) {
        for (Map<String, Object> m : stub.list(list)) if (m.get(key) instanceof Number n && n.longValue() == value) return m;
        return null;
    }

    private Map<String, Object> last(String list) {
        List<Map<String, Object>> l = stub.list(list);
        return l.get(l.size() - 1);
    }

    private static Object num(Object o) {
        return o == null ? null : ((Number) o).intValue();
    }

    private static List<Integer> sorted(List<Integer> ids) {
        List<Integer> copy = new ArrayList<>(ids);
        copy.sort(null);
        return copy;
    }
}
