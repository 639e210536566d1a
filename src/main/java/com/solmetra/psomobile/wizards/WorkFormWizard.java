/*
 * Hosts DynamicFormFragment and forwards the launching intent's extras as its arguments, renaming
 * REPEDE to SAVED_CONTENT and the two saved-dates flags to SSE_ID and SNSE_ID. Back and the Home
 * arrow ask whether to save work for later: Yes calls saveAllPages and No calls discardWork. The
 * fragment reports through the Listener. Submitted and saved both record an attempt for jobId and
 * finish with RESULT_FIRST_USER, while refresh just finishes. On recreation the fragment found by
 * tag gets this activity as listener and freshly built arguments.
 */
package com.solmetra.psomobile.wizards;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.settings.AppPreferences;

/**
 * This class implements an activity that displays work dialog forms dynamically.
 */
public class WorkFormWizard extends FragmentActivity implements DynamicFormFragment.Listener {
    private DynamicFormFragment formFragment;
    private boolean animateOnResume;
    /**
     * Read from JOB_ID in onCreate, -1 when absent, and used only by completeWork.
     */
    private int jobId;

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Yes hands saving to the fragment; the activity finishes later through onSaved or
        // onSubmitted.
        formFragment.saveAllPages();
    }

    private void onSaveDeclined(DialogInterface dialog, int which) {
        dialog.dismiss();
        // No hands off to the fragment's discardWork rather than finishing here.
        formFragment.discardWork();
    }

    /**
     * Records the attempt for jobId, which is -1 when the intent had no JOB_ID, then sets result
     * RESULT_FIRST_USER. The third argument is the inverse of submitted: onSubmitted records false
     * and onSaved records true.
     */
    private void completeWork(boolean submitted) {
        AppPreferences prefs = new AppPreferences(this);
        prefs.recordAttempt(jobId, false, !submitted);
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void onSubmitted() {
        completeWork(true);
    }

    @Override
    public void onRefresh() {
        // Refresh finishes with no result set and no attempt recorded.
        finish();
    }

    @Override
    public void onSaved() {
        completeWork(false);
    }

    @Override
    public void onBackPressed() {
        if (formFragment == null) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Save work for later?")
                    .setPositiveButton("Yes", (DialogInterface dialog, int which) -> onSaveConfirmed(dialog, which))
                    .setNegativeButton("No", (DialogInterface dialog, int which) -> onSaveDeclined(dialog, which))
                    .create()
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamicformactivity);
        Intent intent = getIntent();
        String savedJson = intent.getStringExtra("REPEDE");
        boolean serviceMode = intent.getBooleanExtra("SERVICE_MODE", false);
        jobId = intent.getIntExtra("JOB_ID", -1);

        Bundle args = new Bundle();
        // ADDRESS_ID defaults to 0 and is passed on under the key ADDR_ID.
        args.putInt("ADDR_ID", intent.getIntExtra("ADDRESS_ID", 0));
        args.putInt("JOB_ID", jobId);
        args.putBoolean("SERVICE_MODE", serviceMode);
        args.putBoolean("SSE_ID", intent.getBooleanExtra("SAVED_DATES_SERVICE", false));
        args.putBoolean("SNSE_ID", intent.getBooleanExtra("SAVED_DATES_NON_SERVICE", false));
        // getStringExtra yields null when REPEDE is absent, so SAVED_CONTENT may be null.
        args.putString("SAVED_CONTENT", savedJson);

        FragmentManager fm = getSupportFragmentManager();
        formFragment = (DynamicFormFragment)fm.findFragmentByTag("wfFragment_1");
        if (formFragment == null) {
            formFragment = new DynamicFormFragment();
            formFragment.setListener(this);
            formFragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.wizard_frame, formFragment, "wfFragment_1");
            ft.commit();
        } else {
            // The restored fragment still holds the previous activity as listener, so it is
            // rebound here and given arguments from the current intent.
            formFragment.setListener(this);
            formFragment.setArguments(args);
        }
        ActionBar bar = getActionBar();
        if (bar != null) {
            AppUtils.setupActionBar(bar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            // Items other than Home go to the base implementation.
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (animateOnResume) {
            // The flag is cleared first, so the slide transition plays at most once per time it is
            // set.
            animateOnResume = false;
            overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (formFragment != null) {
            // The fragment's current content is stored under CONTENT before the base state is
            // saved.
            outState.putString("CONTENT", formFragment.getSavedContent());
        }
        super.onSaveInstanceState(outState);
    }
}
