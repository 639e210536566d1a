/*
 * Passes when the field's value equals the expected "Value", ignoring case, after both are
 * normalized by the field's setValue.
 */
package com.solmetra.psomobile.dynamicgui;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueEqualsValidator extends Validator {

    public ValueEqualsValidator(FormAdapter form, JSONObject json) throws JSONException {
        super(form);
        field = form.findField(json.getString("FieldKey"));
        value = json.getString("Value");
    }

    @Override
    public boolean test() {
        // Pass the expected value through the field's setter so it is normalized the same way
        String original = field.getValue();
        field.setValue(value);
        String given = field.getValue();
        // setValue fires no events, so probing and restoring the value leaves the form's actions
        // untouched. For a CheckBoxField, "yes" becomes "Yes" and matches a checked box.
        field.setValue(original);
        boolean result = 0 == original.toLowerCase().compareTo(given.toLowerCase());
        if(!result) {
            errorFieldKey = field.getLabel();
        }
        return result;
    }

}
