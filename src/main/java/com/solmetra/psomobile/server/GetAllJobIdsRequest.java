/*
 * Fetches, with a GET, the IDs of all jobs for the session's user from the ProcessServerOffice
 * service, expecting a JSON array of integers. onResponse parses the array and passes the list to
 * the SelectedJobsCallback given at construction. onError logs the message and, when a listener is
 * set, forwards it as status text prefixed with the class name.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GetAllJobIdsRequest extends WebServiceTask {

    private final SelectedJobsCallback callback;

    public GetAllJobIdsRequest(SelectedJobsCallback callback) {
        super(0);
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        // Locale.US keeps the user ID in ASCII digits whatever the device locale, giving for
        // example .../ProcessServerOffice.svc/GetAllJobIds/42.
        return String.format(Locale.US, "%s/%s/%s/%d",
                getBaseUrl(), "ProcessServerOffice.svc", "GetAllJobIds", getSession().getUserId());
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(GetAllJobIdsRequest.class.getSimpleName(), message);
        if (null != this.listener)
            this.listener.onStatus(String.format("%s: %s",
                    GetAllJobIdsRequest.class.getSimpleName(), message));
    }

    @Override
    protected void onResponse(InputStream inputStream) throws IOException {
        final List<Integer> ids = new ArrayList<>();
        // A null stream yields an empty list, and the callback is still called with it.
        if (null != inputStream) {
            // try-with-resources closes the reader and the wrapped stream even when parsing fails;
            // a malformed array ends the method with an exception before the callback runs.
            try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                    inputStream, StandardCharsets.UTF_8)))) {
                reader.beginArray();
                while (reader.hasNext())
                    //noinspection ConstantConditions
                    ids.add(reader.nextInt());
                reader.endArray();
            }
            Log.d("GetAllJobIds", String.format("Received %d IDs", ids.size()));
        }
        this.callback.onJobsSelected(ids);
    }
}
