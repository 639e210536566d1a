/*
 * Obtains server IDs for locally recorded service attempts by posting them one at a time to the
 * user's ServiceAttempts path in lock group 0. Each pass removes the next attempt from the pending
 * list, sends its local ID and attempt time, reads the reply's "Id" into the attempt and saves it.
 * The task reruns itself until the list is empty, then hands every attempt to the callback.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.data.ScheduleSlot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAttemptsRequest extends WebServiceTask {

    private final List<ScheduleSlot> pendingAttempts;
    private final IdsCallback callback;
    private final List<ScheduleSlot> allAttempts;
    /**
     * The attempt whose request is in flight; set in getRequestBody and read when its reply is
     * parsed.
     */
    private ScheduleSlot currentAttempt;

    public ServiceAttemptsRequest(List<ScheduleSlot> pendingAttempts, IdsCallback callback) {
        super(0);
        this.pendingAttempts = pendingAttempts;
        this.callback = callback;
        // Copied before any removal so the callback gets every attempt; the entries are the same
        // objects, so online IDs set later show in it.
        this.allAttempts = new ArrayList<>(pendingAttempts);
    }


    public interface IdsCallback {
        void onAttemptsReady(List<ScheduleSlot> result);
    }

    private void parseAttemptResponse(InputStream response) throws IOException {
        if (response == null) return;
        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8)))){
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("Id")) {
                    currentAttempt.onlineId = reader.nextInt();
                    Log.d("ServiceAttempts", String.format("Got %d for local ID %d", currentAttempt.onlineId, currentAttempt.localId));
                    getSession().getJobDatabase().updateAttempt(currentAttempt);
                } else reader.skipValue();
            }
            reader.endObject();
        }
        // The group lock was released before onResponse, so the rerun's new thread can take group
        // 0 again.
        if (pendingAttempts.isEmpty()) callback.onAttemptsReady(allAttempts);
        else run();
    }

    @Override
    protected String getRequestBody() throws JSONException {
        // The pending list must be non-empty here; an empty one throws and the call fails.
        currentAttempt = pendingAttempts.remove(0);
        Log.d("ServiceAttempts", String.format("getting real ID for local ID %d", currentAttempt.localId));
        JSONObject body = new JSONObject();
        body.put("LocalId", currentAttempt.localId);
        body.put("AttemptedOn", AppUtils.formatDateTime(currentAttempt.attemptedOn));
        return body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format(Locale.US, "%s/%s/Users/%d/%s",
                getBaseUrl(), "ProcessServerOffice.svc",
                getSession().getUserId(),
                "ServiceAttempts");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(ServiceAttemptsRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", ServiceAttemptsRequest.class.getSimpleName(), error));
    }

    @Override
    protected void onResponse(InputStream response) {
        try {
            parseAttemptResponse(response);
        } catch (Exception e) {
            // Parsing errors go to onError directly; a null message becomes the text "null".
            onError(String.valueOf(e.getMessage()));
        }
    }
}
