/*
 * Passes when the field's value is non-empty. On failure it records the field label.
 */
package com.solmetra.psomobile.dynamicgui;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueProvidedValidator extends Validator {

    public ValueProvidedValidator(FormAdapter form, JSONObject json) throws JSONException {
        super(form);
        field = form.findField(json.getString("FieldKey"));
    }

    @Override
    public boolean test() {
        // Whitespace alone counts as provided; EditTextField trims only when focus is lost.
        boolean result = !field.getValue().isEmpty();
        if (!result) {
            errorFieldKey = field.getLabel();
        }
        return result;
    }

}
