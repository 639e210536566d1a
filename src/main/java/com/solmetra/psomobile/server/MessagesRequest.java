/*
 * Fetches the user's messages with a GET and hands them to the callback as a SparseArray keyed by
 * message id. onResponse streams the JSON array and fills an OutboundMessage from Id, RowNumber
 * and CommunicationText, skipping other fields. onError logs, reports status and still delivers an
 * empty array, so the callback gets a result on failure too.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;
import android.util.SparseArray;

import com.solmetra.psomobile.data.OutboundMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MessagesRequest extends WebServiceTask {
    private final ItemsCallback callback;

    public MessagesRequest(final ItemsCallback callback) {
        super(0);
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        // Formatting with %d and Locale.US keeps the user id in ASCII digits, for example
        // ".../GetMessages/42".
        return String.format(Locale.US, "%s/%s/%s/%d", getBaseUrl(), "ProcessServerOffice.svc", "GetMessages", getSession().getUserId());
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(MessagesRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", MessagesRequest.class.getSimpleName(), message));
        }
        if (null != callback) {
            callback.onItemsLoaded(new SparseArray<>());
        }
    }

    @Override
    protected void onResponse(final InputStream responseStream) throws IOException {
        SparseArray<OutboundMessage> messages = new SparseArray<>();

        // A null stream yields an empty array rather than an error.
        if (null != responseStream) {
            try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8)))) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    final OutboundMessage msg = new OutboundMessage();
                    // Field names are matched without regard to case.
                    while (reader.hasNext()) {
                        final String name = reader.nextName();
                        // Id goes into msg.id, which is also the map key.
                        if (name.equalsIgnoreCase("Id")) {
                            msg.id = reader.nextInt();
                        } else if (name.equalsIgnoreCase("RowNumber")) {
                            msg.rowNumber = reader.nextInt();
                        } else if (name.equalsIgnoreCase("CommunicationText")) {
                            msg.text = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    // Two messages with the same id collapse into one, and the later one wins.
                    messages.put(msg.id, msg);
                    reader.endObject();
                }
                reader.endArray();
            }
        }

        if (null != callback) {
            callback.onItemsLoaded(messages);
        }
    }
}
