/*
 * Robolectric tests of the service form's apply-to-other flow against the stub server from
 * JobTest. One test fills the form for one defendant, picks a second from the list, adds a third
 * by scan and expects three saved service rows. Another checks that a scanned defendant from
 * another address survives activity recreation. A third skips a running sync, edits the form and
 * expects the edit to stay and exactly one more MarkAsSent. Helpers drive the scanner, read the
 * list's rows and idle the main looper.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.solmetra.datamatrixscanner.ScanResult;
import com.solmetra.datamatrixscanner.ScanResultReceiver;
import com.solmetra.datamatrixscanner.ScannerActivityImplementation;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.wizards.WorkFormWizard;

/** The service form's "apply to other" with AdditionalDefendantsScreen. */
public class FormJobTest extends JobTest {

    @Test
    public void applyToOtherSavesTheFormForPickedAndScannedDefendants() throws Exception {
        synchronized (stub.data()) {                                       // all three defendants at 501 activated
            // Set under the stub lock before loginAndSync, so the sync downloads these jobs
            // already activated.
            job(1001).put("ActivatedDate", "01/16/2024 10:00");
            job(1003).put("ActivatedDate", "01/16/2024 10:00");
        }
        loginAndSync();
        // As ActivateScreenActivity opens the service form for Jane Doe.
        Intent open = new Intent(app, WorkFormWizard.class).putExtra("ADDRESS_ID", 501).putExtra("DEFENDANT_ID", 7002)
                .putExtra("JOB_ID", 1002).putExtra("SERVICE_MODE", true);
        // setup() runs create, start and resume, so the form list is built before it is edited.
        WorkFormWizard wizard = Robolectric.buildActivity(WorkFormWizard.class, open).setup().get();
        ExpandableListView form = wizard.findViewById(R.id.lvWizardActions);
        ((EditText) WorkJobTest.editor(form, "Rent paid to")).setText("Landlord LLC");

        wizard.findViewById(R.id.btnApplyToOther).performClick();
        // Peeked rather than taken, so the same intent can be matched when the picker's result is
        // fed back to the wizard.
        Intent pickIntent = shadowOf(app).peekNextStartedActivity();
        AdditionalDefendantsScreen pick = next(AdditionalDefendantsScreen.class);
        // The defendant whose form is open is not offered; the other two at the address are.
        assertEquals(List.of("John Doe", "Acme Holdings Llc"), names(pick));
        row(pick, "John Doe").performClick();                             // pick

        // Adds the third defendant at the same address by scan.
        scan(pick, 501, 7003, 3003);

        pick.findViewById(R.id.btnScan).performClick();                    // type a code that matches nothing
        Intent scanIntent = shadowOf(app).getNextStartedActivity();
        // A manual-scan broadcast makes the screen ask for the code by hand once the scanner
        // returns.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.solmetra.psomobile.SCANRESULT").putExtra("SCAN_MANUAL", true));
        idle();
        shadowOf(pick).receiveResult(scanIntent, Activity.RESULT_OK, null);
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The input dialog's text field is found by walking its view tree.
        editText(input.getWindow().getDecorView()).setText("999");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An id that matches no defendant only shows a toast and adds nothing.
        assertEquals("Defendant not found", ShadowToast.getTextOfLatestToast());

        pick.findViewById(R.id.idrAllDetails).performClick();
        pick.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Hands the picker's result back as the wizard's activity result, keyed by the peeked
        // request intent.
        shadowOf(wizard).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());

        wizard.findViewById(R.id.btnSave).performClick();
        waitUntil(wizard::isFinishing);
        AddressDatabase db = AddressDatabase.getInstance(app);
        // Ordered by job id, so the rows are checked against 1001, 1002 and 1003 in turn. Each
        // must hold the typed rent value and its own defendant's name.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT ss_jobId, ss_workDetails FROM savedServiceWork ORDER BY ss_jobId", null)) {
            assertEquals(3, c.getCount());
            for (String[] expected : new String[][] {{"1001", "John Doe"}, {"1002", "Jane Doe"}, {"1003", "Acme Holdings Llc"}}) {
                c.moveToNext();
                assertEquals(expected[0], c.getString(0));
                // The details string is the failure message, so a mismatch shows the stored JSON.
                assertTrue(c.getString(1), c.getString(1).contains("\"RentPaidTo\":\"Landlord LLC\"")
                        && c.getString(1).contains("\"DefendantName\":\"" + expected[1] + "\""));
            }
        }
    }

    @Test
    public void aScannedDefendantFoundInTheDatabaseStaysAfterRotation() {
        loginAndSync();
        Intent intent = new Intent(app, AdditionalDefendantsScreen.class).putExtra("ADDRESS_ID", 501).putExtra("JOB_ID", 1001);
        ActivityController<AdditionalDefendantsScreen> controller = Robolectric.buildActivity(AdditionalDefendantsScreen.class, intent).setup();
        // The scanned defendant belongs to address 502, not the address the screen was opened for.
        scan(controller.get(), 502, 7004, 3004);                           // at another address
        assertEquals(List.of("Jane Doe", "Robert Roe"), names(controller.get()));

        // recreate() rebuilds the activity as a rotation does, and the scanned row must still be
        // listed afterwards.
        AdditionalDefendantsScreen pick = controller.recreate().get();
        assertEquals(List.of("Jane Doe", "Robert Roe"), names(pick));
        pick.findViewById(R.id.idrAllDetails).performClick();
        pick.findViewById(R.id.btnDone).performClick();
        // Only job 1004 comes back; the listed but unclicked defendant is not picked.
        assertEquals(List.of(1004), shadowOf(pick).getResultIntent().getIntegerArrayListExtra("DEF_RES"));
    }

    /** Scan on the screen: the scanner opens, reads the code A D C and closes. */
    private void scan(AdditionalDefendantsScreen pick, int address, int defendant, int caseId) {
        // Clicking Scan must start the scanner activity, checked by its class name.
        pick.findViewById(R.id.btnScan).performClick();
        Intent scanIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScannerActivityImplementation.class.getName(), scanIntent.getComponent().getClassName());
        ScanResult code = new ScanResult();
        code.addressId = address;
        code.defendantId = defendant;
        code.caseId = caseId;
        // The code is broadcast and the looper idled before RESULT_OK arrives, the same order the
        // manual step uses.
        ScanResultReceiver.sendResult(app, code);
        idle();
        shadowOf(pick).receiveResult(scanIntent, Activity.RESULT_OK, null);
    }

    private Map<String, Object> job(int id) {
        // get() throws if the stub has no job with this id.
        return stub.list("jobs").stream().filter(j -> ((Number) j.get("JobId")).intValue() == id).findFirst().get();
    }

    private static List<String> names(AdditionalDefendantsScreen screen) {
        ListView list = screen.findViewById(R.id.lvDefendants);
        List<String> out = new ArrayList<>();
        // Each row is built through the adapter's getView rather than read from the laid-out list,
        // so rows that are not on screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvDefendantName)).getText().toString());
        return out;
    }

    private static android.view.View row(AdditionalDefendantsScreen screen, String name) {
        ListView list = screen.findViewById(R.id.lvDefendants);
        return list.getAdapter().getView(names(screen).indexOf(name), null, list);
    }

    private static EditText editText(android.view.View v) {
        // Depth-first search: returns the first EditText met in child order, or null if there is
        // none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static void idle() {
        // Runs everything queued on the main looper, so broadcasts and posted work finish before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Skip while a saved form's sync runs; what the user then types stays when the sync ends, and the visit is marked sent once. */
    @Test
    public void skippedSyncKeepsTheEditsMadeAfterIt() throws Exception {
        loginAndSync();
        // Waits for the login sync to end, so the later sync starts from an idle state.
        waitUntil(() -> !com.solmetra.psomobile.sync.SyncManager.isRunning());
        Intent open = new Intent(app, WorkFormWizard.class).putExtra("ADDRESS_ID", 501).putExtra("JOB_ID", 1002).putExtra("SERVICE_MODE", true);
        WorkFormWizard wizard = launch(WorkFormWizard.class, open);
        ((EditText) WorkJobTest.editor(wizard.findViewById(R.id.lvWizardActions), "Rent paid to")).setText("Landlord LLC");
        wizard.findViewById(R.id.btnSave).performClick();
        waitUntil(wizard::isFinishing);

        // Baseline count, so the final check measures only the MarkAsSent that Skip causes.
        int sent = requests("MarkAsSent");
        List<Thread> calls = new ArrayList<>();
        synchronized (stub.data()) {                                       // the stub answers once Skip is pressed and the form edited
            WorkFormWizard again = launch(WorkFormWizard.class, open);
            // The alert appears because the reopened form's sync is still waiting on the held
            // stub.
            tap((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);     // Skip
            ExpandableListView form = again.findViewById(R.id.lvWizardActions);
            // The saved value is already loaded even though that sync has not finished.
            assertEquals("Landlord LLC", WorkJobTest.value(form, "Rent paid to"));
            ((EditText) WorkJobTest.editor(form, "Rent paid to")).setText("Owner");
            // Polls the live thread stacks for up to 20 seconds until two threads are inside
            // WebServiceTask; with the stub blocked, both calls are then in flight together.
            for (long end = System.currentTimeMillis() + 20_000; calls.size() < 2 && System.currentTimeMillis() < end; ) {
                calls.clear();                                             // the sync's call and Skip's MarkAsSent
                Thread.getAllStackTraces().forEach((t, stack) -> {
                    if (Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith("com.solmetra.psomobile.server.WebServiceTask"))) calls.add(t);
                });
            }
        }
        // Leaving the block frees the stub; each call thread gets up to 20 seconds to finish.
        for (Thread t : calls) t.join(20_000);
        idle();
        // After both calls end, the front wizard still shows the edit made during the sync, and
        // exactly one MarkAsSent was added.
        assertEquals("Owner", WorkJobTest.value(((WorkFormWizard) front.get()).findViewById(R.id.lvWizardActions), "Rent paid to"));
        assertEquals(sent + 1, requests("MarkAsSent"));
    }
}
