/*
 * Downloads the user's mailing information with GET and writes it to the job database through
 * saveMailingInformation. getUrl puts the session's user id at the end of the
 * GetMailingInformation path, and onResponse parses the single JSON object into a FieldDefaults.
 * onError only logs and notifies the status listener, so a failure leaves the stored copy
 * untouched. The key names are the same ones FieldDefaultsSendRequest posts back.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import com.solmetra.psomobile.data.FieldDefaults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the user's mailing information with GET and stores it as the unedited local copy.
 */
public class FieldDefaultsFetchRequest extends WebServiceTask {

    public FieldDefaultsFetchRequest() {
        super(0);
    }

    @Override
    protected String getUrl() {
        // For user 7 this ends in ProcessServerOffice.svc/GetMailingInformation/7; Locale.US keeps
        // the id in ASCII digits.
        return String.format(Locale.US, "%s/%s/%s/%d", getBaseUrl(), "ProcessServerOffice.svc", "GetMailingInformation", getSession().getUserId());
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(FieldDefaultsFetchRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", FieldDefaultsFetchRequest.class.getSimpleName(), message));
        }
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        // With no body there is nothing to save, and the stored copy is left as it was.
        if (null == response) {
            return;
        }

        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8)))) {
            FieldDefaults values = new FieldDefaults();

            reader.beginObject();
            while (reader.hasNext()) {
                // Unlike the print-queue parser, keys here must match exactly, case included; a
                // differently cased key falls to default and is skipped. Each Id key must hold an
                // integer, which JsonReader also accepts when it is written as a string. Otherwise
                // nextInt throws and nothing is saved.
                switch (reader.nextName()) {
                    case "DateId":
                        values.dateId = reader.nextInt();
                        break;
                    case "Date":
                        values.mailingDate = readString(reader);
                        break;
                    case "CityId":
                        values.cityId = reader.nextInt();
                        break;
                    case "City":
                        values.city = readString(reader);
                        break;
                    case "StateId":
                        values.stateId = reader.nextInt();
                        break;
                    case "State":
                        values.state = readString(reader);
                        break;
                    case "PointId":
                        values.pointId = reader.nextInt();
                        break;
                    case "Point":
                        values.mailingPoint = readString(reader);
                        break;
                    case "TypeId":
                        values.typeId = reader.nextInt();
                        break;
                    case "Type":
                        values.mailingType = readString(reader);
                        break;
                    case "NotaryId":
                        values.notaryId = reader.nextInt();
                        break;
                    case "Notary":
                        values.notaryCounty = readString(reader);
                        break;
                    case "StateOfResidenceId":
                        values.stateOfResidenceId = reader.nextInt();
                        break;
                    case "StateOfResidence":
                        values.stateOfResidence = readString(reader);
                        break;
                    // Unknown keys are skipped, so extra fields in the reply do not break the
                    // parse.
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            // Saving comes after endObject, so only a fully read object is stored. Keys absent
            // from the reply keep the defaults of this new FieldDefaults object, not earlier
            // stored values.
            getSession().getJobDatabase().saveMailingInformation(values);
        }
    }
}
