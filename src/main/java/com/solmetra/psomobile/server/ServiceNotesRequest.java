/*
 * Reads the whole response into a string before parsing it with org.json, unlike the streaming
 * requests beside it. parseServiceNotes turns each note into a CustomerRecord and maps its
 * ServiceNoteType text to a number with parseServiceNoteType. It groups the records in a map keyed
 * by state, where a literal "null" state becomes the null key. Each IOException or JSONException
 * is caught and printed, so onResponse still reaches onDone.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.CustomerRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts states to GetServiceNotes and replaces the stored notes one group at a time. onDone
 * fires after both success and error.
 */
public class ServiceNotesRequest extends WebServiceTask {

    /**
     * Notified from both onError and onResponse, and given no result or error detail.
     */
    public interface ServiceNotesCallback {
        void onDone();
    }

    private final Collection<String> states;
    private final ServiceNotesCallback callback;

    public ServiceNotesRequest(Collection<String> states, ServiceNotesCallback callback) {
        super(0);
        this.states = states;
        this.callback = callback;
    }

    @Override
    protected String getRequestBody() {
        // An empty collection yields a null body rather than an empty array.
        if (states.isEmpty()) {
            return null;
        }

        // The states are sent as a plain array, e.g. ["NY","NJ"].
        JSONArray params = new JSONArray(states);
        return params.toString();
    }

    @Override
    protected String getUrl() {
        return String.format(Locale.US, "%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "GetServiceNotes");
    }

    @Override
    protected WebServiceTask.HttpMethod getMethod() {
        return WebServiceTask.HttpMethod.POST;
    }

    @Override
    protected void onError(String message) {
        Log.e(ServiceNotesRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", ServiceNotesRequest.class.getSimpleName(), message));
        }
        if (null != callback) {
            callback.onDone();
        }
    }

    @Override
    protected void onResponse(InputStream response) {
        parseServiceNotes(response);

        if (null != callback) {
            callback.onDone();
        }
    }

    private int parseServiceNoteType(String typeString) {
        int type;

        // Matching ignores case, e.g. "no answer" gives 3, and any unlisted text gives 0.
        if (typeString.compareToIgnoreCase("Service") == 0) {
            type = 1;
        } else if (typeString.compareToIgnoreCase("Non-Service") == 0) {
            type = 2;
        } else if (typeString.compareToIgnoreCase("No Answer") == 0) {
            type = 3;
        } else {
            type = 0;
        }

        return type;
    }

    private void parseServiceNotes(InputStream stream) {
        if (null == stream) {
            return;
        }

        try {
            JSONArray notes;
            StringBuilder builder = new StringBuilder();

            // No charset is given, so the platform default decodes the bytes. readLine drops line
            // breaks, which the JSON parse does not need.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
            String inputStr;
            while ((inputStr = bufferedReader.readLine()) != null) {
                builder.append(inputStr);
            }

            notes = new JSONArray(builder.toString());
            // An empty array returns before any replace call, so the stored notes stay as they
            // were.
            if (notes.length() == 0) {
                return;
            }

            Map<String, ArrayList<CustomerRecord>> notesByState = new HashMap<>();
            for (int i = 0; i < notes.length(); ++i) {
                JSONObject noteJson = notes.getJSONObject(i);
                CustomerRecord note = new CustomerRecord();

                // getString and getInt throw JSONException for a missing key. That ends the loop
                // and skips every replace call, so one bad note discards the whole batch.
                note.serviceId = parseServiceNoteType(noteJson.getString("ServiceNoteType"));
                note.displayOrder = noteJson.getInt("DisplayOrder");
                note.state = noteJson.getString("State");
                note.text = noteJson.getString("NoteText");

                // org.json's getString returns the text "null" for a JSON null, so such notes,
                // like a literal "null" in any case, are grouped under the null key, which HashMap
                // allows.
                if (null != note.state && 0 == note.state.compareToIgnoreCase("null")) {
                    note.state = null;
                }

                if (!notesByState.containsKey(note.state)) {
                    notesByState.put(note.state, new ArrayList<>());
                }
                notesByState.get(note.state).add(note);
            }

            AddressDatabase database = getSession().getJobDatabase();
            // One replace call per state group, in HashMap iteration order, which is unspecified.
            for (ArrayList<CustomerRecord> notesForState : notesByState.values()) {
                database.replaceServiceNotes(notesForState);
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

    }
}
