/*
 * Runs one of two action lists depending on a validator, all three read from JSON. "Validator"
 * goes through Validator.create, and "ValidActions" and "InvalidActions" go through Action.create.
 * Entries for which Action.create returns null are dropped. FieldEvent builds these and calls run
 * when its field changes.
 */
package com.solmetra.psomobile.dynamicgui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionalAction extends Action {

    private final List<Action> validActions = new ArrayList<Action>();
    private final List<Action> invalidActions = new ArrayList<Action>();
    private Validator validator;

    public ConditionalAction(FormAdapter form, JSONObject json) throws JSONException {
        validator = Validator.create(form, json.getJSONObject("Validator"));
        JSONArray valid = json.getJSONArray("ValidActions");
        for (int i = 0; i < valid.length(); i++) {
            Action a = Action.create(form, valid.getJSONObject(i));
            if (a != null) {
                validActions.add(a);
            }
        }
        JSONArray invalid = json.getJSONArray("InvalidActions");
        for (int i = 0; i < invalid.length(); i++) {
            Action a = Action.create(form, invalid.getJSONObject(i));
            if (a != null) {
                invalidActions.add(a);
            }
        }
    }

    @Override
    public void run() {
        // Validator.create returns null for an unknown "$type", and then neither list runs.
        if(validator == null) {
            return;
        }
        boolean valid = false;
        try {
            // A ValidatorException is caught and leaves valid false, so a validator that fails
            // with an error message still runs the invalid actions.
            valid = validator.validate();
        } catch (ValidatorException e) {
        }
        if (valid) {
            if (validActions != null) {
                for (Action action : validActions) {
                    action.run();
                }
            }
        } else {
            if (invalidActions != null) {
                for (Action action : invalidActions) {
                    action.run();
                }
            }
        }
    }

}
