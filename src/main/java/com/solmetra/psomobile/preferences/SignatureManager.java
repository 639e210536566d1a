/*
 * Shows the eSignature settings screen. When the account already has a signature on the server, a
 * tap on the signature entry first opens a confirmation dialog; choosing Proceed dismisses it and
 * starts capturing a new signature. Without a server signature, the entry keeps the behaviour
 * defined in XML.
 */
package com.solmetra.psomobile.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.settings.AppPreferences;

public class SignatureManager extends PreferenceFragment
{
    private void startSignatureCapture(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        startActivity(new Intent(getActivity(), CaptureSignature.class));
    }

    private boolean confirmReplaceSignature(Preference preference)
    {
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setMessage("A newly created eSignature will replace the existing one on file")
                .setPositiveButton("Proceed", (dialog, which) -> startSignatureCapture(dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();

        // Returning true marks the click as handled, so the entry's default action from XML does
        // not also run.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The key is read before the XML is inflated, but it is used only for findPreference once
        // the preferences exist.
        String signatureKey = getActivity().getResources().getString(R.string.KEY_SIGNATURE);

        addPreferencesFromResource(R.xml.signature_manager);

        // If this account already has an eSignature then force user to acknowledge that a new one
        // will replace it
        AppPreferences preferences = new AppPreferences(getActivity());

        // The listener is installed only in onCreate, so a signature status that changes while the
        // fragment exists is not picked up.
        if (preferences.isESignatureOnServer())
        {
            // Override default behavior
            Preference pref = findPreference(signatureKey);
            pref.setOnPreferenceClickListener(preference -> confirmReplaceSignature(preference));
        }
    }
}
