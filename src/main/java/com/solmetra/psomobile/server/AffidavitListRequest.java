/*
 * Fetches the signed-in user's affidavit print queue with GET and passes the parsed list to a
 * ServiceListener. getUrl builds the path from the session's user id. onResponse streams the
 * reply's JSON array into LookupEntry objects and then calls onJobsLoaded. onError logs the
 * message, reports it to the inherited status listener and then to the callback's onError.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import com.solmetra.psomobile.data.LookupEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the user's print queue: one entry per affidavit, with its job assignment id.
 */
public class AffidavitListRequest extends WebServiceTask {

    /**
     * May be null; every method checks it before calling it.
     */
    private final ServiceListener callback;

    public AffidavitListRequest(ServiceListener callback) {
        super(1);
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        // Locale.US keeps the %d user id in ASCII digits whatever the device locale is; user 7
        // gives a path ending in ProcessServerOffice.svc/PrintQueue/7.
        return String.format(Locale.US, "%s/%s/PrintQueue/%d", getBaseUrl(), "ProcessServerOffice.svc", getSession().getUserId());
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String error) {
        Log.e(AffidavitListRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", AffidavitListRequest.class.getSimpleName(), error));
        if (callback != null) callback.onError(error);
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        List<LookupEntry> entries = new ArrayList<>();

        // A null stream skips parsing, so the callback still receives an empty list rather than no
        // call at all.
        if (response != null) {
            try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8)))) {
                reader.beginArray();
                while (reader.hasNext()) {
                    LookupEntry entry = new LookupEntry();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // Keys are matched ignoring case and unknown keys are skipped. A key
                        // missing from an object leaves that entry's field at its default, and a
                        // repeated key keeps its last value.
                        if (name.equalsIgnoreCase("JobAssignmentId")) {
                            entry.jobAssignmentId = reader.nextInt();
                        } else if (name.equalsIgnoreCase("Label")) {
                            entry.label = readString(reader);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Each object becomes one entry, even when it carried neither key.
                    entries.add(entry);
                }
                reader.endArray();
            }
        }

        Log.d("Affidavits", String.format(Locale.US, "%d affidavits to sign", entries.size()));
        if (callback != null) callback.onJobsLoaded(entries);
    }
}
