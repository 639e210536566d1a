/*
 * Shows the stored licenses as radio-button preferences backed by the database. onCreate loads the
 * license types and licenses and adds one preference per license, keyed by its index text. If
 * types or states need a sync, it shows an error that closes the activity. Tapping a license makes
 * it the only default, a long press opens an edit dialog, and a fling removes it. The licenses
 * list is the shared state: every change edits it in place, and saveLicenses writes the whole list
 * back. The add and edit dialogs share one layout whose spinners are kept in fields, so their OK
 * handlers read the spinners of the dialog built last.
 */
package com.solmetra.psomobile.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.Status;
import com.solmetra.psomobile.data.SyncSettings;

import java.util.ArrayList;
import java.util.List;

public class LicensesFragment extends PreferenceFragment implements RadioButtonPreference.SelectionListener {
    private Context context;
    /**
     * In-memory licenses, each matched to its preference by getIndexText. Archived entries stay
     * here, so they are saved too.
     */
    private List<Status> licenses;
    private AddressDatabase database;
    /**
     * licenseTypeNames is filled from this list in the same order, so a type spinner position is
     * also an index into this list.
     */
    private List<SyncSettings> licenseTypes;
    private List<String> licenseTypeNames;
    /**
     * Reassigned each time a dialog is built, so these always refer to the latest dialog's
     * spinners.
     */
    private Spinner licenseTypeSpinner;
    private StateCountySpinner stateSpinner;
    private StateCountySpinner countySpinner;
    private PreferenceCategory licenseCategory;

    /**
     * The key is the license's index text, which every later lookup compares against. The checked
     * state mirrors isDefault.
     */
    private void addLicensePreference(Status license) {
        RadioButtonPreference licensePref = new RadioButtonPreference(context);
        licensePref.setTitle(license.getDisplayLabel());
        licensePref.setKey(license.getIndexText());
        licensePref.setChecked(license.isDefault);
        licensePref.setListener(this);
        licenseCategory.addPreference(licensePref);
    }

    /**
     * Replaces countySpinner's adapter on each call with the counties of stateId read from the
     * database. startManagingCursor ties the cursor's lifecycle to the activity. selectedCountyId
     * is 0 when no county has been chosen yet.
     */
    private void setupCountySpinner(View dialogView, int stateId, int selectedCountyId) {
        countySpinner = (StateCountySpinner)dialogView.findViewById(R.id.spnCounty);
        int to[] = new int[] {android.R.id.text1};
        String from[] = new String[] { AddressDatabase.getCountyNameColumn() };
        Cursor cursor = database.getCountiesForState(stateId);
        getActivity().startManagingCursor(cursor);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                cursor,
                from,
                to,
                0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countySpinner.setAdapter(adapter);
        countySpinner.selectItemById(selectedCountyId);
    }

    private void setupLicenseTypeSpinner(View dialogView, Status license) {
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, licenseTypeNames);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        licenseTypeSpinner = (Spinner) dialogView.findViewById(R.id.spnLicenseType);
        licenseTypeSpinner.setAdapter(dataAdapter);

        // Find index of license type from text
        int selectedTypeIndex = 0;
        // A type matches when its name equals the license typeName, ignoring case. With no match
        // the index ends at the list size and the spinner keeps its first item.
        for (SyncSettings info: licenseTypes) {
            // Example: with types A, B and C and typeName "b", the loop stops at index 1 and B is
            // selected.
            if (license.typeName.equalsIgnoreCase(info.name))
                break;
            selectedTypeIndex++;
        }
        if (licenseTypes.size() > selectedTypeIndex)
            licenseTypeSpinner.setSelection(selectedTypeIndex);
    }

    /**
     * Preselects the license's stateId when one is given. It then builds the counties for whatever
     * state ends up selected, using the license's countyId, or 0 for a new license.
     */
    private void setupStateSpinner(final View dialogView, Status license) {
        stateSpinner = (StateCountySpinner)dialogView.findViewById(R.id.spnState);
        int to[] = new int[] {android.R.id.text1};
        String from[] = new String[] { AddressDatabase.getStateNameColumn() };
        Cursor cursor = database.getUsStatesCursor();
        getActivity().startManagingCursor(cursor);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                cursor,
                from,
                to,
                0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(adapter);
        if (license != null)
            stateSpinner.selectItemById(license.stateId);
        setupCountySpinner(dialogView, (int)stateSpinner.getSelectedItemId(), (license != null)? license.countyId : 0);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                // Any state selection rebuilds the county list for the new state id, with no
                // county preselected.
                setupCountySpinner(dialogView, (int)id, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Called both for a fling and from the edit dialog's delete button. It updates the list, the
     * screen and the default license, then saves.
     */
    private void removeLicensePreference(RadioButtonPreference pref) {
        boolean deletedWasActive = false;
        // Find corresponding license and remove from database
        for (Status status: licenses) {
            if (status.getIndexText().equals(pref.getKey())) {
                deletedWasActive = status.isDefault;
                // A license with a nonzero id stays in the list, archived and not default; any
                // other license is removed. The break right after the remove keeps the loop from
                // going on over the changed list.
                if (0 != status.id) {
                    status.isArchived = true;
                    status.isDefault = false;
                } else
                    licenses.remove(status);
                break;
            }
        }
        licenseCategory.removePreference(pref);
        // When the active license is removed, the first one left that is not archived becomes active. If
        // none is left, no license is active.
        if (deletedWasActive) {
            // Choose the first remaining license in list and set as active
            Status newActiveStatus = null;
            for (Status status : licenses) {
                if (!status.isArchived) {
                    newActiveStatus = status;
                    break;
                }
            }
            if (null != newActiveStatus) {
                newActiveStatus.isDefault = true;
                newActiveStatus.isEdited = true;
                // The new default's preference is looked up by key. If none is on screen, only the
                // Status changes.
                RadioButtonPreference activePref =  (RadioButtonPreference)findPreference(newActiveStatus.getIndexText());
                if (null != activePref)
                    activePref.setChecked(true);
            }
        }

        // Saves the whole list, including entries kept as archived.
        saveLicenses();
    }


    private void showAddLicenseDialog() {
        View dialogView = View.inflate(context, R.layout.license, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        final AlertDialog newLicenseDlg = builder.create();

        // A new license has nothing to delete, so the delete button is hidden.
        dialogView.findViewById(R.id.btnDelete).setVisibility(View.GONE);
        
        dialogView.findViewById(R.id.btnCancel).setOnClickListener( button -> {
            if (newLicenseDlg != null)
            if (newLicenseDlg.isShowing())
                newLicenseDlg.dismiss();
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, licenseTypeNames);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        licenseTypeSpinner = (Spinner) dialogView.findViewById(R.id.spnLicenseType);
        // The type spinner starts on the first type, and no state or county is preselected.
        licenseTypeSpinner.setAdapter(dataAdapter);

        setupStateSpinner(dialogView, null);

        dialogView.findViewById(R.id.btnOk).setOnClickListener( button -> saveNewLicense(dialogView, newLicenseDlg, button));

        // Asks for the soft keyboard to show together with the dialog.
        newLicenseDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        newLicenseDlg.show();
    }

    /**
     * Builds a new Status from the dialog and appends it to licenses. An empty server name returns
     * without closing the dialog, so the user can correct it. An empty number does the same when
     * the chosen type requires one.
     */
    private void saveNewLicense(View dialogView, AlertDialog newLicenseDlg, View button) {
        // Save values to a new status record and save to database
        SyncSettings licenseTypeInfo = licenseTypes.get(licenseTypeSpinner.getSelectedItemPosition());
        String licenseStr = licenseTypeInfo.name;

        EditText edServerName = (EditText)dialogView.findViewById(R.id.edServerName);
        String serverName = edServerName.getText().toString().trim();

        EditText edNumber = (EditText)dialogView.findViewById(R.id.edLicenseNumber);
        String licenseNumber = edNumber.getText().toString().trim();

        if (serverName.isEmpty()) {
            return;
        }

        if (licenseNumber.isEmpty() && licenseTypeInfo.numberMandatory) {
            return;
        }

        // Make license active if no other license is left unarchived
        boolean isLicenseActive = true;
        // The new license starts active only when every existing license is archived.
        for (Status status: licenses) {
            if (!status.isArchived) {
                isLicenseActive = false;
                break;
            }
        }

        Status newLicenseStatus = new Status();
        newLicenseStatus.serverName = serverName;
        newLicenseStatus.typeId = licenseTypeInfo.id;
        newLicenseStatus.typeName = licenseStr;
        newLicenseStatus.number = licenseNumber;
        // Example: with one archived license and one active license, the new license is not
        // default. With no licenses, or only archived ones, it becomes default.
        newLicenseStatus.isDefault = isLicenseActive;
        newLicenseStatus.stateId = (int)stateSpinner.getSelectedItemId();
        // The state and county ids are the spinners' selected row ids, cast from long.
        newLicenseStatus.countyId = (int)countySpinner.getSelectedItemId();

        licenses.add(newLicenseStatus);
        if (newLicenseDlg != null)
            if (newLicenseDlg.isShowing())
                newLicenseDlg.dismiss();
        // The list, the screen and the database all receive the same Status, in that order.
        addLicensePreference(newLicenseStatus);
        saveLicenses();
    }

    private boolean onAddLicenseClicked(Preference pref) {

        showAddLicenseDialog();
        return true;  // Event handled
    }

    /**
     * Applies the dialog's values to the existing Status in place, with the same checks as
     * saveNewLicense, and marks it edited. The preference keeps its key, so only its title is
     * refreshed. The dialog closes after the save.
     */
    private void updateLicense(View dialogView, Status license, RadioButtonPreference pref, AlertDialog existingLicenseDlg, View button) {
        SyncSettings licenseTypeInfo = licenseTypes.get(licenseTypeSpinner.getSelectedItemPosition());
        EditText edServerName = (EditText)dialogView.findViewById(R.id.edServerName);
        String serverName = edServerName.getText().toString().trim();

        EditText edNumber = (EditText)dialogView.findViewById(R.id.edLicenseNumber);
        String licenseNumber = edNumber.getText().toString().trim();

        if (serverName.isEmpty())
            return;

        if (licenseNumber.isEmpty() && licenseTypeInfo.numberMandatory)
            return;

        license.stateId = (int)stateSpinner.getSelectedItemId();
        license.countyId = (int)countySpinner.getSelectedItemId();
        license.isEdited = true;
        license.serverName = serverName;
        license.typeId = licenseTypeInfo.id;
        // typeName is what setupLicenseTypeSpinner later matches against the type names.
        license.typeName = licenseTypeInfo.name;
        license.number = licenseNumber;

        pref.setTitle(license.getDisplayLabel());
        saveLicenses();
        if (existingLicenseDlg != null)
            if (existingLicenseDlg.isShowing())
                existingLicenseDlg.dismiss();
    }
    
    /**
     * Removes the license, then closes the dialog it was opened from.
     */
    private void deleteLicense(RadioButtonPreference pref, AlertDialog existingLicenseDlg, View delButton) {
        removeLicensePreference(pref);
        if (existingLicenseDlg != null)
            if (existingLicenseDlg.isShowing())
                existingLicenseDlg.dismiss();
    }

    /**
     * Closing the error dialog ends the hosting activity, unless the activity is already
     * finishing.
     */
    private void onErrorDismissed(DialogInterface dialog) {
        Activity hostingActivity = getActivity();
        if (hostingActivity.isFinishing())
            return;
        hostingActivity.finish();
    }

    /**
     * The OK button has no listener of its own. Pressing it dismisses the dialog, which runs
     * onErrorDismissed.
     */
    private void showError(String errMessage) {
        final AlertDialog dlg = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        dlg.setOnDismissListener(d -> onErrorDismissed(d));
        dlg.setTitle("Error");
        dlg.setMessage(errMessage);
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
        dlg.show();
    }

    /**
     * Hands over the whole licenses list as it stands, so every edit above is persisted by this
     * one call.
     */
    private void saveLicenses() {
        database.saveNewLicenses(licenses);
    }

    /**
     * Opens the license dialog filled with the pressed license's values and shows the delete
     * button. The Status is found by comparing its index text with the preference key. OK calls
     * updateLicense and delete calls deleteLicense.
     */
    @Override
    public void onItemLongPress(RadioButtonPreference pref) {
        Status license = null;
        for (Status status: licenses) {
            if (status.getIndexText().equals(pref.getKey())) {
                license = status;
                break;
            }
        }
        View dialogView = View.inflate(context, R.layout.license, null);

        View delButton = dialogView.findViewById(R.id.btnDelete);
        delButton.setVisibility(View.VISIBLE);

        EditText edServerName = (EditText) dialogView.findViewById(R.id.edServerName);
        EditText edLicenseNumber = (EditText) dialogView.findViewById(R.id.edLicenseNumber);
        setupLicenseTypeSpinner(dialogView, license);
        // The state spinner preselects the stored state and county from stateId and countyId.
        setupStateSpinner(dialogView, license);
        edServerName.setText(license.serverName);
        edLicenseNumber.setText(license.number);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);

        final Status selectedLicense = license;
        final AlertDialog existingLicenseDlg = builder.create();
        final View cancelBtn = dialogView.findViewById(R.id.btnCancel);
        cancelBtn.setOnClickListener(button -> {
            if (existingLicenseDlg != null)
                if (existingLicenseDlg.isShowing())
                    existingLicenseDlg.dismiss();
        });
        final View okButton = dialogView.findViewById(R.id.btnOk);
        okButton.setOnClickListener(button -> updateLicense(dialogView, selectedLicense, pref, existingLicenseDlg, button));
        delButton.setOnClickListener(button -> deleteLicense(pref, existingLicenseDlg, button));

        existingLicenseDlg.show();
    }

    /**
     * Makes the tapped license the only default. Every other license with a preference on screen
     * is unchecked, and if it was default its flag is cleared and it is marked edited. Tapping the
     * license that is already default changes no flags and saves nothing.
     */
    @Override
    public void onItemTapped(RadioButtonPreference pref) {
        boolean activeLicenseChanged = false;
        for (Status status: licenses) {
            // Licenses with no preference on screen are skipped, so their flags stay as they are.
            RadioButtonPreference curPref =  (RadioButtonPreference)findPreference(status.getIndexText());
            if (null == curPref)
                continue;
            if (curPref.getKey().equals(pref.getKey())) {
                curPref.setChecked(true);
                if (!status.isDefault) {
                    status.isDefault = true;
                    status.isEdited = true;
                    activeLicenseChanged = true;
                }
            } else {
                // Turn off other active licenses
                if (status.isDefault) {
                    status.isDefault = false;
                    status.isEdited = true;
                    activeLicenseChanged = true;
                }
                curPref.setChecked(false);
            }
        }

        // Save new license that was just activated
        if (activeLicenseChanged)
            saveLicenses();
    }

    /**
     * A fling removes the license at once, with no confirmation.
     */
    @Override
    public void onItemFlung(RadioButtonPreference preference) {
        removeLicensePreference(preference);
    }

    /**
     * Both checks run before any preference is added. On failure the screen stays empty until the
     * error dialog closes the activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        database = AddressDatabase.getInstance(context);
        licenseTypes = database.getLicenseTypes();
        if (licenseTypes.isEmpty()) {
            showError("License types needs to be refreshed, please sync");
            return;
        }
        if (database.needsStatesUpdate()) {
            showError("States/counties tables needs to be refreshed, please sync");
            return;
        }

        // Built in licenseTypes order, so spinner positions line up with that list.
        licenseTypeNames = new ArrayList<>();
        for (SyncSettings info: licenseTypes)
            licenseTypeNames.add(info.name);

        addPreferencesFromResource(R.xml.licenses);
        licenseCategory = (PreferenceCategory) findPreference("categorie");

        Preference prefAddLicense = findPreference("prefAddLicense");
        prefAddLicense.setOnPreferenceClickListener(p -> onAddLicenseClicked(p));

        // Every Status the database returns gets a preference.
        licenses = database.getNewLicenses(false);

        // create list of selectable licenses
        for (Status license: licenses)
            addLicensePreference(license);
    }
}
