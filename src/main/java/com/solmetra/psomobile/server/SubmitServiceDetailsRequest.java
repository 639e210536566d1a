/*
 * Posts one saved service attempt to the SubmitServiceDetails endpoint, then deletes the job
 * locally once a response is handled. The body combines the online attempt ID from the job
 * database, the assignment (user, server, job) and the non-empty form values as Key/Value pairs.
 * getOriginal returns the job's stored dynamic form, and onResponse deletes the job without
 * reading the reply.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solmetra.psomobile.data.ApiResult;

public class SubmitServiceDetailsRequest extends WebServiceTask {

    /**
     * Holds the job, server and attempt IDs and the form values as JSON.
     */
    final ApiResult submission;

    public SubmitServiceDetailsRequest(ApiResult submission) {
        super(0);
        this.submission = submission;
    }

    @Override
    protected String getRequestBody() throws JSONException {

        // The job ID is used throughout: it is logged, sent as JobId, and used to
        // look up the original form and to delete the job.
        Log.d(getClass().getSimpleName(), "Sending jobId: " + submission.jobId);
        JSONObject obj = new JSONObject();
        // A lookup result of -1 returns a null body. A result of -123 leaves out ServiceAttemptId
        // and still sends everything else.
        int attemptId = getSession().getJobDatabase().getOnlineAttemptId(submission.attemptId);
        if (-1 == attemptId)
            return null;
        if (-123 != attemptId)
            obj.put("ServiceAttemptId", attemptId);

        JSONObject assignment = new JSONObject();
        assignment.put("UserId", getSession().getUserId());
        assignment.put("ServerId", submission.serverId);
        assignment.put("JobId", submission.jobId);
        obj.put("Assignment", assignment);

        JSONArray values = new JSONArray();
        Iterator<String> iter = submission.json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = String.valueOf(submission.json.get(key)).trim();
            // This key is always skipped, even when it has a value.
            if (key.equalsIgnoreCase("KEYS_ORDER_CUCU"))
                continue;
            // Values are trimmed first, so whitespace-only values count as blank. Blank values are
            // dropped, except RentPaidTo, which is sent as N/A.
            if (value.isEmpty()) {
                if (key.equalsIgnoreCase("RentPaidTo"))
                    value = "N/A";
                else
                    continue;
            }
            // Line breaks are removed from keys only; values keep theirs.
            key = key.replace("\n", "").replace("\r", "");
            // NFD splits accented letters into a base letter plus a combining mark; for example é
            // becomes e followed by U+0301.
            value = Normalizer.normalize(value, Normalizer.Form.NFD);
            JSONObject item = new JSONObject()
                    .put("Key", key)
                    .put("Value", value);
            values.put(item);
        }
        obj.put("WorkSelectedValues", values);
        // Em and en dashes are replaced with a plain hyphen across the serialized text, keys
        // included.
        return obj.toString()
                .replace("\u2014", "-")
                .replace("\u2013", "-");
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "SubmitServiceDetails");
    }

    @Override
    protected JSONObject getOriginal() {
        return getSession().getJobDatabase().getDynamicForm(submission.jobId);
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String message) {
        Log.e(getClass().getSimpleName(), message);
        if (null != this.listener)
            this.listener.onStatus(String.format("%s: %s", getClass().getSimpleName(), message));
    }

    @Override
    protected void onResponse(InputStream inputStream) {
        // Response is discarded
        Log.d(getClass().getSimpleName(), "Deleting sent job ID: " + submission.jobId);
        // Reached whatever the response body contains, so a handled response always removes the
        // job locally.
        getSession().getJobDatabase().deleteJob(submission.jobId, false);
    }
}
