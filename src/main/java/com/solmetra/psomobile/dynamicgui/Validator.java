/*
 * Base for the JSON-driven form validators. create chooses the subclass from "$type" and attaches
 * an optional related field and error message. check clears the shared errorFieldKey and runs
 * validate. validate calls the subclass test and turns a failure with an error message into a
 * ValidatorException.
 */
package com.solmetra.psomobile.dynamicgui;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Validator {

    FormField field;
    String value;
    private FormField relatedField;
    private String errorMessage;

    /**
     * Static, so one slot is shared by every validator. Leaf validators write the failing field's
     * label here.
     */
    static String errorFieldKey;

    private final FormAdapter form;

    Validator(FormAdapter form) {
        this.form = form;
    }

    public static Validator create(FormAdapter form, JSONObject json) throws JSONException {
        Validator validator = null;
        String $type = json.getString("$type");
        switch ($type) {
            case "ValueEqualsValidator":
                validator = new ValueEqualsValidator(form, json);
                break;
            case "ValueContainsValidator":
                validator = new ValueContainsValidator(form, json);
                break;
            case "NotValidValidator":
                validator = new NotValidValidator(form, json);
                break;
            case "ValueProvidedValidator":
                validator = new ValueProvidedValidator(form, json);
                break;
            case "AllValidValidator":
                validator = new AllValidValidator(form, json);
                break;
            case "AnyValidValidator":
                validator = new AnyValidValidator(form, json);
                break;
        }
        if (validator != null) {
            try {
                // Both keys are optional. A missing key throws a JSONException, which is swallowed
                // and leaves the member null.
                validator.relatedField = form.findField(json.getString("RelatedFieldKey"));
            } catch (JSONException e) {
            }

            try {
                validator.errorMessage = json.getString("ErrorMessage").trim();
            } catch (JSONException e) {
            }
        } else {
            Log.e("json", "Unknown validator type " + $type);
        }
        return validator;
    }

    public boolean check() throws ValidatorException {
        errorFieldKey = null;
        return validate();
    }

    boolean validate() throws ValidatorException {
        boolean result = false;
        result = test();
        // Without an error message, a failure just returns false. The exception names relatedField
        // if it is set, otherwise whatever the form finds for errorFieldKey.
        if (!result && errorMessage != null) {
            throw new ValidatorException(
                    errorMessage, relatedField == null ? form.findField(errorFieldKey) : relatedField);
        }
        return result;
    }

    protected abstract boolean test() throws ValidatorException;
}
