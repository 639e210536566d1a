/*
 * Posts a batch of job records to the MarkAsSent endpoint in lock group 2, each as a JSON object
 * with job ID, user ID and formatted state-change date. After an HTTP 200 reply the whole list is
 * recorded as reported in the local database in a single call; on failure the database is left
 * untouched.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.TimestampedRecord;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkSentRequest extends WebServiceTask {

    private final List<TimestampedRecord> jobs;

    public MarkSentRequest(List<TimestampedRecord> jobs) {
        super(2);
        this.jobs = jobs;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("MarkAsSent", String.format("Marking %d jobs", jobs.size()));
        JSONArray body = new JSONArray();
        // An empty list still posts "[]", since the body is never null.
        for (TimestampedRecord status : jobs) {
            JSONObject json = new JSONObject()
                    .put("JobId", status.jobId)
                    .put("UserId", getSession().getUserId())
                    .put("StateChangedDate", AppUtils.formatDateTime(status.date));
            body.put(json);
        }
        return body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "MarkAsSent");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(MarkSentRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", MarkSentRequest.class.getSimpleName(), error));
    }

    @Override
    protected void onResponse(InputStream response) {
        AddressDatabase db = getSession().getJobDatabase();
        // The database receives the same list that was sent, so records added to it between send
        // and reply would be marked too.
        db.markReceivedReported(jobs);
    }
}
