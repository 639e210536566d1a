/*
 * Passes only when every nested validator passes, stopping at the first failure. The nested
 * validators come from the "Validators" JSON array, each built through Validator.create.
 */
package com.solmetra.psomobile.dynamicgui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllValidValidator extends Validator {

    private final List<Validator> validators = new ArrayList<Validator>();

    public AllValidValidator (FormAdapter form, JSONObject json) throws JSONException {
        super(form);
        JSONArray array = json.getJSONArray("Validators");
        for (int i = 0; i < array.length(); i++) {
            validators.add(Validator.create( form, array.getJSONObject(i) ));
        }
    }

    @Override
    public boolean test() throws ValidatorException {
        boolean result = true;
        for (Validator v : validators) {
            // This calls validate rather than test, so a failing child with an error message
            // throws out of this loop instead of returning false. An empty array gives true.
            if (!v.validate()) {
                result = false;
                break;
            }
        }
        return result;
    }

}
