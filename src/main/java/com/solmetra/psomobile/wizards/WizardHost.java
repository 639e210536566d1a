/*
 * Gives a work form adapter its context, job, fragment, target list view and the service-mode
 * flag.
 */
package com.solmetra.psomobile.wizards;

import android.content.Context;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.solmetra.psomobile.data.Visit;

public interface WizardHost {
    Context getContext();
    Visit getJob();
    Fragment getFragment();
    ExpandableListView getActionList();
    boolean isServiceMode();
}
