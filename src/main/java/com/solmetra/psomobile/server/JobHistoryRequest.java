/*
 * Asks GetAttemptsHistory for the attempt history of a list of jobs and replaces each job's stored
 * attempts with what comes back. getRequestBody posts the user id with the job ids. onResponse
 * hands the reply to saveHistory and then tells the optional callback. onError logs, notifies the
 * status listener and passes the message on. JobAddressHistoryRequest reuses saveHistory for a GET
 * by address.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.AddressDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts job ids to GetAttemptsHistory and stores the returned attempts of each job, replacing its
 * earlier history.
 */
public class JobHistoryRequest extends WebServiceTask {

    /**
     * Result of a history request that is not tied to a job list.
     */
    public interface Listener {
        void onResult(boolean result);

        void onRequestError(String message);
    }

    /**
     * Read only in getRequestBody, where size() and the JSON array need it to be non-null.
     */
    private final List<Integer> jobIds;
    private final JobsLoadedCallback callback;

    /**
     * The callback may be null.
     */
    public JobHistoryRequest(List<Integer> jobIds, JobsLoadedCallback callback) {
        super(2);
        this.jobIds = jobIds;
        this.callback = callback;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("GetAttemptsHistory", String.format("Asking history for %d jobs", jobIds.size()));
        JSONObject body = new JSONObject();
        body.put("UserId", getSession().getUserId());
        // For ids 1001 and 1002 the Jobs value is the array [1001,1002].
        body.put("Jobs", new JSONArray(jobIds));
        return body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "GetAttemptsHistory");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String message) {
        // getClass() puts the runtime class's name in the log and the status text.
        Log.e(getClass().getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", getClass().getSimpleName(), message));
        }
        if (null != callback) {
            callback.onError(message);
        }
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        saveHistory(response);
        if (null != callback) {
            // Called even when the stream was null and nothing was saved.
            callback.onJobsLoaded();
        }
    }

    /**
     * Reads [{"JobId":n,"Attempts":[...]}] and saves each job's attempts as they came.
     */
    void saveHistory(InputStream response) throws IOException {
        if (null == response) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8));
        String line;
        // Line breaks are dropped while joining. JSON cannot hold a raw newline inside a string,
        // so the parsed result is unchanged.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }

        try {
            JSONArray jobs = new JSONArray(builder.toString());
            AddressDatabase database = getSession().getJobDatabase();
            // Jobs are saved one at a time. If a later entry lacks JobId or Attempts, the earlier
            // ones stay saved and the JSONException surfaces as an IOException.
            for (int i = 0; i < jobs.length(); ++i) {
                JSONObject job = jobs.getJSONObject(i);
                database.saveAttemptHistory(job.getInt("JobId"), job.getJSONArray("Attempts"));
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
}
