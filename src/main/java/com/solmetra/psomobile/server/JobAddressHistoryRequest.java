/*
 * Fetches with GET the attempt history of all jobs at one address and stores it through the
 * inherited saveHistory. It reports to a JobHistoryRequest.Listener instead of a job-list
 * callback. The URL, method, error and response handling are all overridden here, so none of them
 * touch the parent's job ids and callback, which are passed as null.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The attempt history of every job at one address, fetched with GET and saved per job like
 * JobHistoryRequest does.
 */
public class JobAddressHistoryRequest extends JobHistoryRequest {

    private final int addressId;
    private final JobHistoryRequest.Listener historyListener;

    public JobAddressHistoryRequest(int addressId, JobHistoryRequest.Listener historyListener) {
        super(null, null);
        this.addressId = addressId;
        this.historyListener = historyListener;
    }

    @Override
    protected String getUrl() {
        // User id comes first, then address id: user 7 and address 501 give a path ending in
        // GetAddressAttemptsHistory/7/501.
        return String.format(Locale.US, "%s/%s/%s/%d/%d", getBaseUrl(), "ProcessServerOffice.svc",
                "GetAddressAttemptsHistory", getSession().getUserId(), addressId);
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(JobAddressHistoryRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", JobAddressHistoryRequest.class.getSimpleName(), message));
        }
        if (null != historyListener) {
            historyListener.onRequestError(message);
        }
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        saveHistory(response);
        if (null != historyListener) {
            // Always reports true; a parse failure throws out of saveHistory before this line is
            // reached.
            historyListener.onResult(true);
        }
    }
}
