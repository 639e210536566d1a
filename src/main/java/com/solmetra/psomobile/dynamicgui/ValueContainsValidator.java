/*
 * Passes when the field's value contains the expected "Value" text, ignoring case. On failure it
 * records the field label.
 */
package com.solmetra.psomobile.dynamicgui;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueContainsValidator extends Validator {

    public ValueContainsValidator(FormAdapter form, JSONObject json) throws JSONException {
        super(form);
        field = form.findField(json.getString("FieldKey"));
        value = json.getString("Value");
    }

    @Override
    public boolean test() {
        // An empty expected value always passes. For example, "Hello World" contains "world".
        boolean result = field.getValue().toLowerCase().contains(value.toLowerCase());
        if (!result) {
            errorFieldKey = field.getLabel();
        }
        return result;
    }

}
