/*
 * Shows the user profile preferences and, on every resume, reshapes the signature section from
 * AppPreferences. With eSignatures disabled, the section is removed. With no signature on the
 * server, the entry is titled for setup and opens CreateNewPin. With a signature on the server, it
 * becomes a manager that opens SignatureManager. Slide transitions are played on creation and
 * again on destruction.
 */
package com.solmetra.psomobile.preferences;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.settings.AppPreferences;

/**
 * The signature section changes with the user's eSignature status from AppPreferences.
 */
public class UserProfileFragment extends PreferenceFragment
{
    /**
     * Both keys are read from resources in onCreate and used by findPreference in onResume.
     */
    private String signatureKey;
    private String signatureCategoryKey;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Resources resources = getActivity().getResources();
        signatureKey = resources.getString(R.string.KEY_SIGNATURE_KEY);
        signatureCategoryKey = resources.getString(R.string.KEY_SIGNATURE_CATEGORY);

        addPreferencesFromResource(R.xml.user_profile);
        getActivity().overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
    }

    @Override
    public void onDestroy()
    {
        getActivity().overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // The section is evaluated on each resume, so finishing setup in CreateNewPin and
        // returning updates the titles and the target.
        super.onResume();

        Preference signatureCategoryPreference = findPreference(signatureCategoryKey);

        // Get preferences
        AppPreferences loginPreferences = new AppPreferences(getActivity());

        // If eSignatures are disabled for this user
        if (!loginPreferences.isESignatureEnabled())
        {
            // Once the category is removed, findPreference returns null on later resumes, which is
            // why it is checked here.
            if (signatureCategoryPreference != null)
            {
                getPreferenceScreen().removePreference(signatureCategoryPreference);
            }
        }
        else
        {
            Preference signaturePreference = findPreference(signatureKey);

            if (!loginPreferences.isESignatureOnServer())
            {
                if (signatureCategoryPreference != null)
                {
                    // Set signature category string to "eSignature"
                    signatureCategoryPreference.setTitle("eSignature");
                }

                if (signaturePreference != null)
                {
                    // Set signature preference to "Set up eSignature"
                    signaturePreference.setTitle("Set up eSignature");
                    signaturePreference.setIntent(new Intent(getActivity(), CreateNewPin.class));
                }
            }
            else
            {
                if (signaturePreference != null)
                {
                    // Set category and preference to "eSignature Manager"
                    signatureCategoryPreference.setTitle("eSignature Manager");
                    signaturePreference.setTitle("eSignature Manager");
                    // The fragment is referenced by its class name; SettingsScreen.isValidFragment
                    // accepts it because it lives in the same package.
                    signaturePreference.setFragment(SignatureManager.class.getCanonicalName());
                }
            }
        }
    }
}
