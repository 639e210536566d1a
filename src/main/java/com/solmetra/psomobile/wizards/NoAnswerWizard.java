/*
 * Hosts NoAnswerFragment, copying DEFENDANTS and ADDRESS_ID from the launching intent into its
 * arguments and registering itself as the fragment's static listener. Back and the Home arrow open
 * a dialog: Yes asks the fragment to submit notes, No finishes at once. After a submit the
 * activity does not finish until onNotesSaved arrives. On recreation the existing fragment is
 * found by tag and only the listener is rebound.
 */
package com.solmetra.psomobile.wizards;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.AppUtils;

/**
 * This class implements the No Answer Wizard.
 */
public class NoAnswerWizard extends FragmentActivity implements NoAnswerFragment.NoAnswerListener {
    /**
     * Set in onCreate from the tag lookup or a new instance.
     */
    private NoAnswerFragment fragment;

    private void onSubmitConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The activity stays open here; it finishes only when onNotesSaved is called back.
        fragment.submitNotes();
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Finishes with the default result and saves nothing.
        finish();
    }

    /**
     * The static listener is cleared first so no later callback reaches this finished activity.
     * RESULT_FIRST_USER is set only for non-empty notes; empty notes finish with the default result.
     */
    @Override
    public void onNotesSaved(String notes) {
        NoAnswerFragment.listener = null;
        if (!notes.isEmpty()) {
            setResult(RESULT_FIRST_USER);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (fragment == null) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Submit notes?")
                    .setPositiveButton("Yes", (DialogInterface dialog, int which) -> onSubmitConfirmed(dialog, which))
                    .setNegativeButton("No", (DialogInterface dialog, int which) -> onDiscardConfirmed(dialog, which))
                    .create()
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noanswerscreen);
        ActionBar bar = getActionBar();
        if (bar != null) {
            AppUtils.setupActionBar(bar);
            bar.setTitle("No Answer Wizard");
        }
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("DEFENDANTS", getIntent().getParcelableArrayListExtra("DEFENDANTS"));
        // A missing ADDRESS_ID reaches the fragment as 0 here, so the fragment's own -1 default
        // never applies on this path.
        extras.putInt("ADDRESS_ID", getIntent().getIntExtra("ADDRESS_ID", 0));

        FragmentManager fm = getSupportFragmentManager();
        // The FragmentManager restores the fragment after recreation, so finding it by tag keeps a
        // second copy from being added.
        fragment = (NoAnswerFragment)fm.findFragmentByTag("nawFragment_123");
        if (fragment == null) {
            fragment = new NoAnswerFragment();
            fragment.setArguments(extras);
            fragment.setListener(this);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.wizard_frame, fragment, "nawFragment_123");
            ft.commit();
        } else {
            // The static listener still points at the previous activity instance, so it is
            // rebound to this one.
            fragment.setListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Home arrow shows the same submit dialog as Back.
            onBackPressed();
            return true;
        } else {
            // Other menu items are left unhandled.
            return false;
        }
    }
}
