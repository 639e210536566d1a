/*
 * Sends a POST to the print-queue cancel path for one job assignment in lock group 1, with the
 * session's user ID and PIN as the JSON body. Both outcomes reach the ResultCallback: any HTTP 200
 * reply reports success with a null message, and a failure reports its error text, which also goes
 * to the listener.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.LookupEntry;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelAffidavitRequest extends WebServiceTask {

    private final LookupEntry job;
    private final ResultCallback callback;

    public CancelAffidavitRequest(LookupEntry job, ResultCallback callback) {
        super(1);
        this.job = job;
        this.callback = callback;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("Affidavits", String.format(Locale.US,"cancelling jobAssignmentId %d", job.jobAssignmentId));
        JSONObject body = new JSONObject();
        body.put("UserId", getSession().getUserId());
        body.put("PIN", getSession().getPin());
        return body.toString();
    }

    @Override
    protected String getUrl() {
        // Locale.US keeps the assignment ID in ASCII digits whatever the device locale.
        return String.format(Locale.US, "%s/%s/PrintQueue/Cancel/%d",
                getBaseUrl(), "ProcessServerOffice.svc",
                job.jobAssignmentId);
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(CancelAffidavitRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", CancelAffidavitRequest.class.getSimpleName(), error));
        if (callback != null) callback.onResult(false, error);
    }

    @Override
    protected void onResponse(InputStream response) {
        // The body is ignored; reaching here already means HTTP 200.
        if (callback != null) callback.onResult(true, null);
    }
}
