/*
 * Edits the stored mailing defaults: date, drop point, type, city and state. onCreate reads a
 * FieldDefaults record from the database, or makes a new one, with California as the default
 * state. Each stored label is mapped to a list value by its index in parallel item and value
 * arrays, and the state list is built from the states table. Drop point and type are enabled only
 * for California. While the fragment is resumed, each preference change copies the current entries
 * back into the record and saves it.
 */
package com.solmetra.psomobile.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.FieldDefaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MailInformationFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private AddressDatabase database;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mailing_info);
        
        database = AddressDatabase.getInstance(getActivity());
        FieldDefaults defaults = database.getMailingInformation();
        if (null == defaults)
            defaults = new FieldDefaults();

        // With no stored state the California default applies, which also enables drop point and
        // type below.
        if (null == defaults.state || defaults.state.isEmpty())
            defaults.state = "California";

        Resources res = getResources();

        // Find saved list items by index
        ListPreference mailingDateListPreference = (ListPreference)findPreference(getString(R.string.KEY_MALIING_DATE));
        mailingDateListPreference.setDefaultValue("1");
        if (null != defaults.mailingDate && !defaults.mailingDate.isEmpty()) {
            // Example: a stored date equal to the third item of mailing_date_items gives index 2,
            // and the third entry of mailing_date_values becomes the value. A label not in the
            // array leaves the list unchanged.
            List<String> mailDateArray = Arrays.asList(res.getStringArray(R.array.mailing_date_items));
            int mailDateIndex = mailDateArray.indexOf(defaults.mailingDate);
            if (-1 != mailDateIndex) {
                List<String> mailDateArrayValues = Arrays.asList(res.getStringArray(R.array.mailing_date_values));
                String mailDateValue = mailDateArrayValues.get(mailDateIndex);
                mailingDateListPreference.setValue(mailDateValue);
            }
        }

        ListPreference mailingDropPointListPreference = (ListPreference)findPreference(getString(R.string.KEY_MALIING_POINT));
        if (null != defaults.mailingPoint && !defaults.mailingPoint.isEmpty()) {
            List<String> mailDropPointArray = Arrays.asList(res.getStringArray(R.array.mailing_point_items));
            int mailDropPointIndex = mailDropPointArray.indexOf(defaults.mailingPoint);
            if (-1 != mailDropPointIndex) {
                List<String> mailDropPointArrayValues = Arrays.asList(res.getStringArray(R.array.mailing_point_values));
                String mailDropPointValue = mailDropPointArrayValues.get(mailDropPointIndex);
                mailingDropPointListPreference.setValue(mailDropPointValue);
            }
        } else
            // Remove any previously saved value
            getPreferenceManager().getSharedPreferences().edit().remove(getString(R.string.KEY_MALIING_POINT)).apply();

        ListPreference mailingTypeListPreference = (ListPreference)findPreference(getString(R.string.KEY_MALIING_TYPE));
        if (null != defaults.mailingType && !defaults.mailingType.isEmpty()) {
            List<String> mailTypeArray = Arrays.asList(res.getStringArray(R.array.mailing_type_items));
            int mailTypeIndex = mailTypeArray.indexOf(defaults.mailingType);
            if (-1 != mailTypeIndex) {
                List<String> mailTypeArrayValues = Arrays.asList(res.getStringArray(R.array.mailing_type_values));
                String mailTypeValue = mailTypeArrayValues.get(mailTypeIndex);
                mailingTypeListPreference.setValue(mailTypeValue);
            }
        } else
            // Remove any previously saved value
            getPreferenceManager().getSharedPreferences().edit().remove(getString(R.string.KEY_MALIING_TYPE)).apply();

        // No default values for city
        if (null != defaults.city && !defaults.city.isEmpty()) {
            EditTextPreference cityPref = (EditTextPreference)findPreference(getString(R.string.KEY_MALIING_CITY));
            cityPref.setText(defaults.city);
            cityPref.setSummary(defaults.city);
        }

        ListPreference stateListPreference = (ListPreference)findPreference(getString(R.string.KEY_MALIING_STATE));

        Cursor cursor = database.getUsStatesCursor();
        List<String> stateValueList = new ArrayList<>();
        List<String> stateNameList = new ArrayList<>();

        // Each state row's id, as a string, becomes the list value, and its name becomes the
        // label.
        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex("_id");
            int labelColumnIndex = cursor.getColumnIndex("name");

            do {
                int id = cursor.getInt(idColumnIndex);
                if (0 == id)
                    continue; // Never include row zero into pickers
                String value = Integer.toString(id);
                String label = cursor.getString(labelColumnIndex);
                // The value is set before the entries. Its label is looked up only below, after
                // both arrays are in place.
                if (label.equals(defaults.state)) {
                    // Match found
                    stateListPreference.setValue(value);
                }
                stateValueList.add(value);
                stateNameList.add(label);
            } while (cursor.moveToNext());
        }
        // The cursor has been read in full, so it is closed right away.
        cursor.close();
        CharSequence stateNameArray[] = stateNameList.toArray(new CharSequence[0]);
        CharSequence stateValueArray[] = stateValueList.toArray(new CharSequence[0]);
        stateListPreference.setEntries(stateNameArray);
        stateListPreference.setEntryValues(stateValueArray);
        boolean isStateCalifornia = false;
        // getEntry gives the label for the selected value, or null when no state matched. When it
        // is null, drop point and type keep the enabled state they were inflated with.
        CharSequence state = stateListPreference.getEntry();
        if (null != state) {
            isStateCalifornia = state.equals("California");
            mailingDropPointListPreference.setEnabled(isStateCalifornia);
            mailingTypeListPreference.setEnabled(isStateCalifornia);
        }
        
        // Entering uses the slide-in-right transition. onDestroy sets the reverse.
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

    /**
     * The listener is active only between onResume and onPause, so the values set in onCreate do
     * not trigger a database write.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs for any key. It re-reads the stored record, so fields this screen does not edit are
     * kept. It then copies the date and state labels, the city, the drop point and the type into
     * the record, and saves it.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Get mailing info object from db or create a new one
        FieldDefaults defaults = database.getMailingInformation();
        if (null == defaults)
            defaults = new FieldDefaults();

        ListPreference mailingDateListPreference = (ListPreference)findPreference(getString(R.string.KEY_MALIING_DATE));
        CharSequence text = mailingDateListPreference.getEntry();
        if (null != text)
            defaults.mailingDate = text.toString();

        ListPreference stateListPreference = (ListPreference)findPreference(getString(R.string.KEY_MALIING_STATE));
        CharSequence state = stateListPreference.getEntry();
        boolean isStateCalifornia = false;
        if (null != state) {
            defaults.state = state.toString();
            isStateCalifornia = state.equals("California");
        }

        // The city is read for every key and is empty when unset. Its summary is refreshed only
        // when the city itself changed.
        String cityName = sharedPreferences.getString(getString(R.string.KEY_MALIING_CITY), "");
        defaults.city = cityName;
        if (key.equals(getString(R.string.KEY_MALIING_CITY))) {
            EditTextPreference cityTextPreference = (EditTextPreference)findPreference(getString(R.string.KEY_MALIING_CITY));
            cityTextPreference.setSummary(cityName);
        }

        // Outside California, drop point and type are disabled and stored as empty strings,
        // whatever the lists still hold.
        ListPreference mailingDropPointListPreference = (ListPreference)findPreference(getString(R.string.KEY_MALIING_POINT));
        mailingDropPointListPreference.setEnabled(isStateCalifornia);
        if (isStateCalifornia) {
            text = mailingDropPointListPreference.getEntry();
            if (null != text)
                defaults.mailingPoint = text.toString();
        } else
            defaults.mailingPoint = "";

        ListPreference mailingTypeListPreference = (ListPreference)findPreference(getString(R.string.KEY_MALIING_TYPE));
        mailingTypeListPreference.setEnabled(isStateCalifornia);
        if (isStateCalifornia) {
            text = mailingTypeListPreference.getEntry();
            if (null != text)
                defaults.mailingType = text.toString();
        } else
            defaults.mailingType = "";

        database.updateMailingInformation(defaults);
    }
}
