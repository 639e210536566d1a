/*
 * Passes when at least one nested validator from the "Validators" JSON array passes. It checks
 * them in array order and stops at the first success.
 */
package com.solmetra.psomobile.dynamicgui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyValidValidator extends Validator {

    private final List<Validator> validators = new ArrayList<Validator>();

    public AnyValidValidator(FormAdapter form, JSONObject json) throws JSONException {
        super(form);
        JSONArray array = json.getJSONArray("Validators");
        for (int i = 0; i < array.length(); i++) {
            validators.add(Validator.create( form, array.getJSONObject(i) ));
        }
    }

    @Override
    public boolean test() throws ValidatorException {
        boolean result = false;
        for (Validator v : validators) {
            // validate lets a failing child with an error message throw, which ends the search
            // before later children are tried. An empty array leaves the result false.
            result = v.validate();
            if (result) {
                break;
            }
        }
        return result;
    }

}
