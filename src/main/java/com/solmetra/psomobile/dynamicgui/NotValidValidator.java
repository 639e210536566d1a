/*
 * Inverts one nested validator read from the "Validator" JSON key.
 */
package com.solmetra.psomobile.dynamicgui;

import org.json.JSONException;
import org.json.JSONObject;

public class NotValidValidator extends Validator {

    private Validator inner;

    public NotValidValidator(FormAdapter form, JSONObject json) throws JSONException {
        super(form);
        inner = Validator.create(form, json.getJSONObject("Validator"));
    }

    @Override
    public boolean test() throws ValidatorException {
        // This calls test, not validate, so the inner error message never throws. errorFieldKey is
        // cleared because an inner failure counts as a pass here.
        boolean result = inner.test();
        errorFieldKey = null;
        return !result;
    }

}
