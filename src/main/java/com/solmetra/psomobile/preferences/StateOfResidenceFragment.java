package com.solmetra.psomobile.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.FieldDefaults;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a state of residence, which is saved by name into the mailing information.
 */
public class StateOfResidenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private AddressDatabase dataStore;
    private FieldDefaults residence;

    /**
     * Runs on the UI thread with lists built by loadStates.
     */
    private void populateStateList(List<CharSequence> stateNames, List<CharSequence> stateIds, String selectedStateId)
    {
        // Get the state list preference
        ListPreference stateListPreference =
                (ListPreference) findPreference(getString(R.string.KEY_STATE_OF_RESIDENCE));

        // Convert lists to arrays
        CharSequence[] stateNamesArray = stateNames.toArray(new CharSequence[0]);
        CharSequence[] stateIdsArray = stateIds.toArray(new CharSequence[0]);

        // Set the selected state's ID
        if (selectedStateId != null)
        {
            // The value is set before the entries, and getEntry below resolves it against them.
            // With no match the stored value stays.
            stateListPreference.setValue(selectedStateId);
        }

        stateListPreference.setEntries(stateNamesArray);
        stateListPreference.setEntryValues(stateIdsArray);

        // getEntry is null when the value is not among the ids, and then the summary is left as it
        // is.
        CharSequence entry = stateListPreference.getEntry();
        if (entry != null)
        {
            stateListPreference.setSummary(entry);
        }
    }

    /**
     * Runs on the background thread started in onCreate, which keeps database reads off the UI
     * thread.
     */
    private void loadStates()
    {
        // Get mailing information
        dataStore = AddressDatabase.getInstance(getActivity());
        residence = dataStore.getMailingInformation();

        // Get cursor for the states
        Cursor stateCursor = dataStore.getUsStatesCursor();

        // Create state names and IDs lists
        List<CharSequence> stateNames = new ArrayList<>();
        List<CharSequence> stateIds = new ArrayList<>();
        String selectedStateId = null;

        if (stateCursor.moveToFirst())
        {
            int idColumn = stateCursor.getColumnIndex("_id");
            int nameColumn = stateCursor.getColumnIndex("name");

            do
            {
                int id = stateCursor.getInt(idColumn);

                // Skip the entry with id 0
                if (id != 0)
                {
                    // Get state ID as string
                    String stateId = Integer.toString(id);

                    // Get name of the state
                    String stateName = stateCursor.getString(nameColumn);

                    // If this state matches the state of residence then save it
                    if (residence != null && residence.stateOfResidence != null &&
                            stateName.equals(residence.stateOfResidence) )
                    {
                        selectedStateId = stateId;
                    }
                    stateIds.add(stateId);
                    stateNames.add(stateName);
                }
            }
            while (stateCursor.moveToNext());
        }

        // Close the cursor - it is no longer required
        stateCursor.close();

        // Execute on the UI thread
        final String selectedStateIdFinal = selectedStateId;

        // The list preference is updated only on the UI thread.
        // The user may have left the screen while the states loaded, and then there is no activity
        // to show them in.
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(() -> populateStateList(stateNames, stateIds, selectedStateIdFinal));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.state_of_residence);
        // Until loading finishes, the list has no entries and dataStore and residence are unset.
        new Thread(() -> loadStates()).start();

        getActivity().overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
    }

    @Override
    public void onDestroy()
    {
        getActivity().overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // The listener is active only while the fragment is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // With no saved mailing information, a new record is created to hold the state.
        if (residence == null)
        {
            residence = new FieldDefaults();
        }

        ListPreference stateListPreference =
                (ListPreference) findPreference(getString(R.string.KEY_STATE_OF_RESIDENCE));

        // Any change in these shared preferences lands here. The database is written only when the
        // value maps to a listed entry.
        CharSequence entry = stateListPreference.getEntry();
        if (entry != null)
        {
            stateListPreference.setSummary(entry);
            // Stores the state's name rather than its id, matching the name comparison in
            // loadStates.
            residence.stateOfResidence = entry.toString();
            dataStore.updateMailingInformation(residence);
        }
    }
}
