/*
 * Posts an e-signature for one queued affidavit. The job assignment id goes only in the URL, while
 * the body carries the session's user id and PIN and the latitude and longitude of the
 * LocatedEntry's location. The reply body is ignored: reaching onResponse reports completion
 * through the CompletionListener, and onError reports failure through it.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.LocatedEntry;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-signs one affidavit with the user's PIN and the location it was signed at.
 */
public class AffidavitSignRequest extends WebServiceTask {

    /**
     * Both its entry and its location are dereferenced when the URL and body are built, so neither
     * may be null.
     */
    private final LocatedEntry job;
    private final CompletionListener callback;

    public AffidavitSignRequest(LocatedEntry job, CompletionListener callback) {
        super(1);
        this.job = job;
        this.callback = callback;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("Affidavits", String.format(Locale.US, "signing jobAssignmentId %d", job.entry.jobAssignmentId));
        JSONObject body = new JSONObject();
        body.put("UserId", getSession().getUserId());
        body.put("PIN", getSession().getPin());
        // Coordinates are sent as strings from String.valueOf, so a latitude of 40.7128 goes out
        // as "40.7128", which is what the signing test reads back from the stub.
        body.put("Latitude", String.valueOf(job.location.getLatitude()));
        body.put("Longitude", String.valueOf(job.location.getLongitude()));
        return body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format(Locale.US, "%s/%s/PrintQueue/Sign/%d",
                getBaseUrl(), "ProcessServerOffice.svc",
                job.entry.jobAssignmentId);
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(AffidavitSignRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", AffidavitSignRequest.class.getSimpleName(), error));
        if (callback != null) callback.onFailure(error);
    }

    @Override
    protected void onResponse(InputStream response) {
        if (callback != null) callback.onDone();
    }
}
