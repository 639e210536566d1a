/*
 * Reports a batch of job activations to the MarkAsActivated endpoint in one POST in lock group 2,
 * then flags each job as reported in the local database. The body is a JSON array with one object
 * per record holding the user ID, job ID and formatted state-change date. Flags are set only after
 * an HTTP 200 reply, so a failed call leaves the records unflagged and only logs and informs the
 * listener.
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

public class MarkActivatedRequest extends WebServiceTask {

    private final List<TimestampedRecord> jobs;

    public MarkActivatedRequest(List<TimestampedRecord> jobs) {
        super(2);
        this.jobs = jobs;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("MarkAsActivated", String.format("Activating %d jobs", jobs.size()));
        JSONArray body = new JSONArray();
        // An empty list still posts "[]", because the body is never null.
        for (TimestampedRecord status : jobs) {
            JSONObject json = new JSONObject()
                    .put("UserId", getSession().getUserId())
                    .put("JobId", status.jobId)
                    .put("StateChangedDate", AppUtils.formatDateTime(status.date));
            body.put(json);
        }
        return body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "MarkAsActivated");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(MarkActivatedRequest.class.getSimpleName(), error);
        if (listener != null)
            listener.onStatus(String.format("%s: %s", MarkActivatedRequest.class.getSimpleName(), error));
    }

    @Override
    protected void onResponse(InputStream response) {
        AddressDatabase db = getSession().getJobDatabase();
        // One database call per record, each keyed by that record's job ID.
        for (TimestampedRecord item : jobs) {
            db.markActivationReported(item.jobId);
        }
    }
}
