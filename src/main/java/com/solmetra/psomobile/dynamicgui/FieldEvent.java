/*
 * Links a JSON event definition to form fields. The constructor registers this event on each field
 * named in "FieldKeys" that the form can find, and builds one ConditionalAction per "EventActions"
 * entry. FormField calls fire from updateValue and fireEvents, and fire runs the actions only when
 * Type is "OnChange".
 */
package com.solmetra.psomobile.dynamicgui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FieldEvent {

    private String type;
    private List<ConditionalAction> actions;

    public FieldEvent(FormAdapter form, JSONObject json) throws JSONException {
        type = json.getString("Type");

        JSONArray fieldKeys = json.getJSONArray("FieldKeys");
        JSONArray eventActions = json.getJSONArray("EventActions");

        for (int i = 0; i < fieldKeys.length(); i++) {
            FormField field = form.findField(fieldKeys.getString(i));
            if (field != null) {
                field.addEvent(this);
            }
        }

        actions = new ArrayList<ConditionalAction>();
        for (int i = 0; i < eventActions.length(); i++) {
            actions.add(new ConditionalAction(form, eventActions.getJSONObject(i)));
        }
    }

    public void fire() throws ValidatorException {
        // Any other type, including a differently cased "onchange", does nothing.
        if (0 != type.compareTo("OnChange")) {
            return;
        }
        if (actions != null) {
            for (ConditionalAction action : actions) {
                action.run();
            }
        }
    }

}
