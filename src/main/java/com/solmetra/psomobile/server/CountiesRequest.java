/*
 * Fetches the county list with a GET to the Counties endpoint and stores it grouped by state.
 * onResponse streams the JSON array. Each county's nested state is parsed by readState, which
 * passes it through findOrAddState so each state id maps to a single shared ValidationResult in
 * statesById. Counties are appended to that shared entry, and once the array ends the whole map
 * goes to replaceUsStates on the session's job database. Errors are logged and sent to listener as
 * a status line prefixed with the class name.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;
import android.util.SparseArray;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ErrorInfo;
import com.solmetra.psomobile.data.ValidationResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class CountiesRequest extends WebServiceTask {

    /**
     * Keyed by state id, with one entry per distinct state seen in the current response.
     */
    private SparseArray<ValidationResult> statesById;

    public CountiesRequest() {
        super(0);
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "Counties");
    }

    @Override
    protected WebServiceTask.HttpMethod getMethod() {
        return WebServiceTask.HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(CountiesRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", CountiesRequest.class.getSimpleName(), message));
        }
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        if (null == response) {
            return;
        } else {
            // A fresh map per response keeps states from an earlier call out of this replacement.
            statesById = new SparseArray<>();

            try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8)))) {
                reader.beginArray();
                while (reader.hasNext()) {
                    ErrorInfo county = new ErrorInfo();
                    // Stays null when the object has no "State" key, and then the county is read
                    // but kept nowhere.
                    ValidationResult state = null;

                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equalsIgnoreCase("Id")) {
                            county.id = reader.nextInt();
                        } else if (name.equalsIgnoreCase("Name")) {
                            county.name = reader.nextString();
                        } else if (name.equalsIgnoreCase("State")) {
                            state = readState(reader);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    // The county takes its state's id in stateId and is appended to that state's
                    // list. For example, two counties under state 5 end up in one entry holding
                    // both.
                    if (state != null) {
                        county.stateId = state.id;
                        state.counties.add(county);
                    }
                }
                reader.endArray();

                AddressDatabase database = getSession().getJobDatabase();
                database.replaceUsStates(statesById);
            }
        }
    }

    /**
     * Returns the entry already held for state.id, or registers a new one copying id and name with
     * an empty counties list. The first name seen for an id wins, and later duplicates only add
     * their counties.
     */
    private ValidationResult findOrAddState(ValidationResult state) {
        ValidationResult registered = statesById.get(state.id);

        if (registered == null) {
            registered = new ValidationResult();
            registered.id = state.id;
            registered.name = state.name;
            registered.counties = new ArrayList<>();
            statesById.put(registered.id, registered);
        }

        return registered;
    }

    /**
     * Reads one nested state object (Id and Name, other keys skipped) and returns the shared
     * registered entry rather than the one just read, so counties gather per id.
     */
    private ValidationResult readState(JsonReader reader) throws IOException {
        ValidationResult state = new ValidationResult();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase("Id")) {
                state.id = reader.nextInt();
            } else if (name.equalsIgnoreCase("Name")) {
                state.name = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return findOrAddState(state);
    }
}
