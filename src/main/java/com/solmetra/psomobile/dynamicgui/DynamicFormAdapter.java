package com.solmetra.psomobile.dynamicgui;

/*
 * The job's form JSON (JobServiceFormJson, read back with AddressDatabase.getDynamicForm):
 * {
 *   "Fields": [
 *     {"Key": "RentPaidTo", "Name": "Rent paid to", "Type": "EditText", "IsTextArea": false, "Value": ""},
 *     {"Key": "Served", "Name": "Served", "Type": "CheckBox", "Text": "Defendant served", "Value": "No"},
 *     {"Key": "MailingDate", "Name": "Mailing date", "Type": "DateTime", "Value": "01/31/2024 02:05 PM"},
 *     {"Key": "MailingType", "Name": "Mailing type", "Type": "Choice", "Choices": ["First class", "Certified"]}
 *   ],
 *   "Validators": [{"$type": "ValueProvidedValidator", "FieldKey": "RentPaidTo", "ErrorMessage": "Rent paid to is missing"}],
 *   "Events": [{"Type": "OnChange", "FieldKeys": ["Served"],
 *               "EventActions": [{"Validator": {...}, "ValidActions": [...], "InvalidActions": [...]}]}]
 * }
 * Key is the field's label: the key of findField, of validators and of the saved values. Name is the
 * shown text. Type is EditText, CheckBox, DateTime or Choice; IsTextArea, Text, Choices and Value are
 * optional. Validators are the objects Validator.create reads, Events the objects FieldEvent reads,
 * and their actions the objects Action.create reads ($type "ConditionalAction"). A "CUCU_Internals"
 * object added by JobUpdatesRequest is not read here.
 * The fixed fields come first (FileNumber, ReceivedDateTime, ServiceDateTime, License), the Notes
 * field last. Values (load, toJson) are one flat object {Key: value}, as ServiceDetails brings them.
 * The License value is the license's detail code, sent with ServerType, ServerName, CountyofReg and
 * NotaryCounty. toJson adds DefendantName and KEYS_ORDER_CUCU (the keys in form order, never sent).
 * loadDefaults fills MailingDate, MailingCity, MailingState, MailingPoint, MailingType,
 * NotaryCounty and StateOfResidence from the mailing information.
 */

import android.content.Context;
import android.util.Log;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.FieldDefaults;
import com.solmetra.psomobile.wizards.WizardHost;
import com.solmetra.psomobile.wizards.WorkFormAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The work form of one job: the fixed fields of WorkFormAdapter plus the fields, validators and
 * events of the job's form JSON.
 */
public class DynamicFormAdapter extends WorkFormAdapter {

    // Set in addExtraFields, which runs inside the super constructor, so it has no initializer.
    private List<Validator> validators;

    public DynamicFormAdapter(WizardHost host) {
        super(host);
    }

    @Override
    protected void addExtraFields() {
        validators = new ArrayList<Validator>();
        JSONObject form = AddressDatabase.getInstance(context).getDynamicForm(job.jobId);
        if (form == null) {
            return;
        }
        try {
            JSONArray array = form.optJSONArray("Fields");
            for (int i = 0; array != null && i < array.length(); i++) {
                FormField field = createField(array.getJSONObject(i));
                if (field != null) {
                    addField(field);
                }
            }
            // Validators and events look their fields up, so they come after all fields.
            array = form.optJSONArray("Validators");
            for (int i = 0; array != null && i < array.length(); i++) {
                Validator validator = Validator.create(this, array.getJSONObject(i));
                if (validator != null) {
                    validators.add(validator);
                }
            }
            array = form.optJSONArray("Events");
            for (int i = 0; array != null && i < array.length(); i++) {
                // The event adds itself to the fields it names.
                new FieldEvent(this, array.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e("json", "Invalid form for job " + job.jobId, e);
        }
    }

    /**
     * An unknown type yields null and is only logged. The initial value is set before any event
     * exists, so none fires.
     */
    private FormField createField(JSONObject json) throws JSONException {
        String key = json.getString("Key");
        String name = json.optString("Name", key);
        String type = json.getString("Type");
        FormField field = null;
        switch (type) {
            case "EditText":
                field = new EditTextField(context, this, name, json.optBoolean("IsTextArea", false));
                break;
            case "CheckBox":
                field = new CheckBoxField(context, this, name, json.optString("Text", name), false);
                break;
            case "DateTime":
                field = new DateTimeField(context, this, name, null);
                break;
            case "Choice":
                JSONArray array = json.optJSONArray("Choices");
                String[] choices = new String[array == null ? 0 : array.length()];
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = array.getString(i);
                }
                field = new ChoiceField(context, this, name, choices);
                break;
        }
        if (field == null) {
            Log.e("json", "Unknown field type " + type);
            return null;
        }
        field.setLabel(key);
        String value = json.optString("Value", "");
        if (!value.isEmpty()) {
            field.updateValue(value);
        }
        return field;
    }

    /**
     * Runs the form's validators, then the checks of WorkFormAdapter. The first error found is
     * the one shown.
     */
    @Override
    public boolean validate(Context context) {
        for (Validator validator : validators) {
            try {
                if (!validator.check()) {
                    setError("Form is not valid", findField(Validator.errorFieldKey));
                }
            } catch (ValidatorException e) {
                setError(e.getMessage(), e.getField());
            }
        }
        return super.validate(context);
    }

    /**
     * Puts the saved values into the fields with the same keys. Other keys are ignored.
     */
    public void load(JSONObject json) {
        if (json == null) {
            return;
        }
        for (FormField field : fields) {
            String key = field.getLabel();
            if (key == null || !json.has(key)) {
                continue;
            }
            String value = json.optString(key);
            if (field instanceof LicenseField) {
                ((LicenseField) field).selectByCode(value);
            } else {
                field.updateValue(value);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the form by building it anew.
     */
    public void clear() {
        reload();
    }

    public JSONObject toJson(String defendantName) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (FormField field : fields) {
            if (field instanceof LicenseField) {
                ((LicenseField) field).putDetails(values);
            } else {
                values.put(field.getLabel(), field.getValue());
            }
        }
        values.put("DefendantName", defendantName);
        JSONObject json = new JSONObject(values);
        try {
            json.put("KEYS_ORDER_CUCU", new JSONArray(values.keySet()));
        } catch (JSONException e) {
            Log.e("json", "Cannot store the key order", e);
        }
        return json;
    }

    /**
     * The date-only values: the service date.
     */
    public JSONObject toPartialJson() {
        return toServiceJson();
    }

    public void addSpeechResult(String text) {
        addNote(text);
    }

    public void loadDefaults() {
        FieldDefaults defaults = AddressDatabase.getInstance(context).getMailingInformation();
        if (defaults == null) {
            return;
        }
        setDefault("MailingDate", defaults.mailingDate);
        setDefault("MailingCity", defaults.city);
        setDefault("MailingState", defaults.state);
        setDefault("MailingPoint", defaults.mailingPoint);
        setDefault("MailingType", defaults.mailingType);
        setDefault("NotaryCounty", defaults.notaryCounty);
        setDefault("StateOfResidence", defaults.stateOfResidence);
        notifyDataSetChanged();
    }

    private void setDefault(String key, String value) {
        FormField field = findField(key);
        if (field != null && value != null) {
            field.updateValue(value);
        }
    }
}
