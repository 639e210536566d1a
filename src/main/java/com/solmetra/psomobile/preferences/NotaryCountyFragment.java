/*
 * Lets the user pick a notary county from the New York counties in the database and stores the
 * choice by name in the mailing information record. onCreate starts a thread that reads the stored
 * record and the counties. That thread then posts populateCountyList to the UI thread to fill the
 * list and preselect the county whose name matches. The fieldDefaults and database fields set on
 * that thread are later used by the change listener, which is active only between onResume and
 * onPause.
 */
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

public class NotaryCountyFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private FieldDefaults fieldDefaults;
    private AddressDatabase database;
    
    /**
     * Runs on the UI thread. The value is set before the entries, and once both are in place
     * getEntry returns the label for that value, which becomes the summary. A null selectedCounty
     * leaves any value already saved.
     */
    private void populateCountyList(List<String> countyNameList, List<String> countyValueList, String selectedCounty) {
        ListPreference countyListPreference = (ListPreference)findPreference(getString(R.string.KEY_NOTARY_COUNTY));

        CharSequence countyNameArray[] = countyNameList.toArray(new CharSequence[0]);
        CharSequence countyValueArray[] = countyValueList.toArray(new CharSequence[0]);

        if (null != selectedCounty)
            countyListPreference.setValue(selectedCounty);

        countyListPreference.setEntries(countyNameArray);
        countyListPreference.setEntryValues(countyValueArray);
        CharSequence county = countyListPreference.getEntry();
        if (null != county)
            countyListPreference.setSummary(county);
    }

    /**
     * Runs on a background thread and reads everything into lists before touching the UI. Row ids,
     * as strings, become list values and names become labels. If several rows share the stored
     * name, the last one is selected.
     */
    private void loadCounties() {
        database = AddressDatabase.getInstance(getActivity());
        fieldDefaults = database.getMailingInformation();
        Cursor cursor = database.getNewYorkCounties();
        List<String> countyValueList = new ArrayList<>();
        List<String> countyNameList = new ArrayList<>();
        String selectedCountyValue = null;

        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex("_id");
            int labelColumnIndex = cursor.getColumnIndex("name");

            do {
                int id = cursor.getInt(idColumnIndex);
                if (0 == id)
                    continue; // Never include row zero into pickers
                String value = Integer.toString(id);
                String label = cursor.getString(labelColumnIndex);
                if (null != fieldDefaults && null != fieldDefaults.notaryCounty) {
                    if (label.equals(fieldDefaults.notaryCounty))
                        selectedCountyValue = value;
                }
                countyValueList.add(value);
                countyNameList.add(label);
            } while (cursor.moveToNext());
        }

        cursor.close();
        String selectedCounty = selectedCountyValue;
        // The user may have left the screen while the counties loaded, and then there is no activity
        // to show them in.
        Activity activity = getActivity();
        if (null != activity)
            activity.runOnUiThread(() -> populateCountyList( countyNameList, countyValueList, selectedCounty));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notary_county);

        // The database reads run off the UI thread, and the list fills once they finish.
        new Thread(this::loadCounties).start();

        getActivity().overridePendingTransition(R.anim.slidein_right,
                R.anim.slideout_left);
    }

    @Override
    public void onDestroy() {
        getActivity().overridePendingTransition(R.anim.slidein_left,
                R.anim.slideout_right);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * If no record is stored, a new FieldDefaults is used so the county can still be saved. A
     * change is written only while a county is selected, and the summary shows its name.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        if (null == fieldDefaults)
            fieldDefaults = new FieldDefaults();

        ListPreference countyListPreference = (ListPreference)findPreference(getString(R.string.KEY_NOTARY_COUNTY));
        CharSequence county = countyListPreference.getEntry();
        if (null != county) {
            countyListPreference.setSummary(county);
            fieldDefaults.notaryCounty = county.toString();
            database.updateMailingInformation(fieldDefaults);
        }
    }
}
