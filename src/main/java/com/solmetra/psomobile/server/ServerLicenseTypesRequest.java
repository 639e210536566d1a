/*
 * Fetches license types with a GET to GetServerLicenseTypes and replaces the stored set in one
 * call. onResponse streams the array into SyncSettings objects, mapping Type to name and
 * IsNumberRequired to numberMandatory. The finished list goes to replaceLicenseTypes only after
 * the array has closed, so a malformed response stores nothing. Errors are logged and sent to
 * listener as a status line.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import com.solmetra.psomobile.data.SyncSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ServerLicenseTypesRequest extends WebServiceTask {

    public ServerLicenseTypesRequest() {
        super(0);
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "GetServerLicenseTypes");
    }

    @Override
    protected WebServiceTask.HttpMethod getMethod() {
        return WebServiceTask.HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(ServerLicenseTypesRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", ServerLicenseTypesRequest.class.getSimpleName(), message));
        }
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        if (null == response) {
            return;
        }

        // Try-with-resources closes the reader, and with it the response stream, even when parsing
        // throws.
        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8)))) {
            List<SyncSettings> types = new ArrayList<>();

            reader.beginArray();
            while (reader.hasNext()) {
                SyncSettings licenseType = new SyncSettings();

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Keys match ignoring case, so "id" and "ID" both fill id, and unknown keys
                    // are skipped.
                    if (name.equalsIgnoreCase("Id")) {
                        licenseType.id = reader.nextInt();
                    } else if (name.equalsIgnoreCase("Type")) {
                        licenseType.name = reader.nextString();
                    } else if (name.equalsIgnoreCase("IsNumberRequired")) {
                        // nextBoolean throws on a JSON null, which aborts the whole response.
                        licenseType.numberMandatory = reader.nextBoolean();
                    } else if (name.equalsIgnoreCase("Archived")) {
                        licenseType.archived = reader.nextBoolean();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

                // An empty array gives an empty list, which is still passed on for replacement.
                types.add(licenseType);
            }
            reader.endArray();

            getSession().getJobDatabase().replaceLicenseTypes(types);
        }
    }
}
