package com.solmetra.psomobile.dynamicgui;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON-built actions that field events run.
 */
public abstract class Action {

    public abstract void run();

    /**
     * Builds the action named by $type. An unknown type yields null and is only logged.
     */
    public static Action create(FormAdapter form, JSONObject json) throws JSONException {
        Action action = null;
        String $type = json.getString("$type");
        switch ($type) {
            case "ConditionalAction":
                action = new ConditionalAction(form, json);
                break;
        }
        if (action == null) {
            Log.e("json", "Unknown action type " + $type);
        }
        return action;
    }
}
