/*
 * Loads the user's photo upload history with a GET and passes it to the callback as a list of
 * HistoryItem. onResponse streams the JSON array and maps photo, case and address ids, address
 * lines and two dates into each item. parseHistoryDate turns the date strings into Date values
 * through the request's own formatter. Failures go to onHistoryFailed with their message.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhotoHistoryRequest extends WebServiceTask {
    private final AddressListListener callback;
    /**
     * The server sends 24-hour times. SimpleDateFormat keeps parse state, so each request has its
     * own instance.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);

    public PhotoHistoryRequest(final AddressListListener callback) {
        super(2);
        this.callback = callback;
    }

    /**
     * A string that is not in MM/dd/yyyy HH:mm form falls back to the current time instead of
     * failing the list. For example, a JSON null read as "" parses to now.
     */
    private Date parseHistoryDate(final String rawDate) {
        try {
            // parse reads from the start and ignores trailing text, so a value with seconds
            // appended still parses to the minute.
            return dateFormat.parse(rawDate);
        } catch (ParseException e) {
            return new Date();
        }
    }

    @Override
    protected String getUrl() {
        return String.format(Locale.US, "%s/%s/%s/%d", getBaseUrl(), "ProcessServerOffice.svc", "GetPhotoUploadHistory", getSession().getUserId());
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(PhotoHistoryRequest.class.getSimpleName(), message);
        // Only onHistoryFailed is called here, and no partial list is delivered.
        if (null != callback) {
            callback.onHistoryFailed(message);
        }
    }

    @Override
    protected void onResponse(final InputStream responseStream) throws IOException {
        final List<AddressListListener.HistoryItem> list = new ArrayList<>();

        // A null stream gives an empty list, which is still reported through onHistoryReceived.
        if (null != responseStream) {
            try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8)))) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    final AddressListListener.HistoryItem item = new AddressListListener.HistoryItem();
                    while (reader.hasNext()) {
                        // Names are matched exactly, case included, and any unlisted field is
                        // skipped by the default branch.
                        switch (reader.nextName()) {
                            case "JobServicePhotoId":
                                // nextInt throws if the value is null or not a number, which ends
                                // the parse with an IOException.
                                item.photoId = reader.nextInt();
                                break;
                            case "CaseId":
                                item.caseId = reader.nextInt();
                                break;
                            // These fields are read and discarded. readString gives "" for a
                            // JSON null, where nextString would throw.
                            case "FileNumber":
                                readString(reader);
                                break;
                            case "AddressId":
                                item.addressId = reader.nextInt();
                                break;
                            case "Address1":
                                item.address1 = readString(reader);
                                break;
                            case "Address2":
                                item.address2 = readString(reader);
                                break;
                            case "AddressCity":
                                item.addressCity = readString(reader);
                                break;
                            case "AddressState":
                                item.addressState = readString(reader);
                                break;
                            case "AddressZip":
                                readString(reader);
                                break;
                            case "PhotoSubmittedOn":
                                item.photoSubmittedOn = parseHistoryDate(readString(reader));
                                break;
                            case "PhotoTakenOn":
                                item.photoTakenOn = parseHistoryDate(readString(reader));
                                break;
                            case "Latitude":
                                readString(reader);
                                break;
                            case "Longitude":
                                readString(reader);
                                break;
                            case "TrustIt":
                                readString(reader);
                                break;
                            default:
                                reader.skipValue();
                        }
                    }
                    // Each object becomes an item even when fields are missing. Unset fields keep
                    // HistoryItem's defaults.
                    list.add(item);
                    reader.endObject();
                }
                reader.endArray();
            }
        }

        if (null != callback) {
            callback.onHistoryReceived(list);
        }
    }
}
