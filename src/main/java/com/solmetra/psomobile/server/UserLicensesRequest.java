/*
 * Fetches the current user's server licenses with a GET whose URL ends in the session's user id,
 * and stores them through saveNewLicenses. onResponse streams the array into Status objects. It
 * reads the optional registration state and county ids through readOptionalInt and keeps
 * NotaryCounty only when it is a string. Any exception during parsing or saving is caught and
 * logged here, so none leaves onResponse. Request errors are logged and sent to listener.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserLicensesRequest extends WebServiceTask {

    public UserLicensesRequest() {
        super(0);
    }

    @Override
    protected String getUrl() {
        // Locale.US keeps the %d user id in ASCII digits, e.g. .../GetUserServerLicenses/42.
        return String.format(Locale.US, "%s/%s/%s/%d", getBaseUrl(), "ProcessServerOffice.svc", "GetUserServerLicenses", getSession().getUserId());
    }

    @Override
    protected WebServiceTask.HttpMethod getMethod() {
        return WebServiceTask.HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(UserLicensesRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", UserLicensesRequest.class.getSimpleName(), message));
        }
    }

    @Override
    protected void onResponse(InputStream response) {
        if (null == response) {
            return;
        }

        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8)))) {
            // The list is saved only once the whole array parses, so a failure part way saves none
            // of it.
            List<Status> licenses = new ArrayList<>();

            reader.beginArray();
            while (reader.hasNext()) {
                Status license = new Status();

                reader.beginObject();
                while (reader.hasNext()) {
                    // Exact, case-sensitive key names are matched, and others are skipped.
                    switch (reader.nextName()) {
                        case "Id":
                            license.id = reader.nextInt();
                            break;
                        case "ServerLicenseTypeId":
                            license.typeId = reader.nextInt();
                            break;
                        case "Number":
                            // Number and Name use nextString, which throws on a JSON null and
                            // drops into the catch below.
                            license.number = reader.nextString();
                            break;
                        case "Name":
                            license.serverName = reader.nextString();
                            break;
                        case "IsDefault":
                            license.isDefault = reader.nextBoolean();
                            break;
                        case "Archived":
                            license.isArchived = reader.nextBoolean();
                            break;
                        case "RegistrationStateId":
                            license.stateId = readOptionalInt(reader);
                            break;
                        case "RegistrationCountyId":
                            license.countyId = readOptionalInt(reader);
                            break;
                        case "NotaryCounty":
                            // Only a string is kept. A null or any other token is skipped, and
                            // notaryCounty keeps its default.
                            if (JsonToken.STRING == reader.peek()) {
                                license.notaryCounty = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                licenses.add(license);
            }
            reader.endArray();

            AddressDatabase database = getSession().getJobDatabase();
            database.saveNewLicenses(licenses);
        } catch (Exception ex) {
            // Only the message is logged. The exception is not rethrown and no listener status is
            // sent.
            Log.e(UserLicensesRequest.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Returns the number when the next token is one. Otherwise it skips the value (null, string or
     * object) and returns -1, e.g. "RegistrationStateId": null gives stateId -1.
     */
    private int readOptionalInt(JsonReader reader) throws IOException {
        int value;

        // nextInt still throws if the number has a fraction, e.g. 3.5.
        if (JsonToken.NUMBER == reader.peek()) {
            value = reader.nextInt();
        } else {
            reader.skipValue();
            value = -1;
        }

        return value;
    }
}
