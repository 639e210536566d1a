/*
 * Uploads the user's saved signature image as base64 JSON and checks that the server answers with
 * a signature id. getRequestBody reads the signature file. onResponse reads UserSignatureId from
 * the reply object and calls onComplete for any id of 0 or more, and onWarning otherwise. Errors
 * are passed to onWarning.
 */
package com.solmetra.psomobile.server;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.solmetra.psomobile.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSignatureRequest extends WebServiceTask {
    private StatusCallback callback;

    public UserSignatureRequest(StatusCallback callback) {
        super(1);
        this.callback = callback;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("UserSignatures", String.format("storing new signature for user %d", getSession().getUserId()));
        final byte[] image = AppUtils.readFileBytes(AppUtils.getSignatureFile(context));
        if (null == image) {
            if (null != callback) {
                callback.onWarning("Cannot load signature");
            }
            // When the file can't be read, an empty body is returned after the warning.
            return "";
        }

        final JSONObject json = new JSONObject();
        json.put("UserId", getSession().getUserId());
        json.put("ImageBase64", Base64.encodeToString(image, Base64.DEFAULT));
        return json.toString();
    }

    @Override
    protected String getUrl() {
        return String.format(Locale.US, "%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "UserSignatures");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String message) {
        Log.e(UserSignatureRequest.class.getSimpleName(), message);
        if (null != callback) {
            callback.onWarning(message);
        }
    }

    @Override
    protected void onResponse(InputStream stream) {
        int responseStatus = -1;

        try (JsonReader reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equalsIgnoreCase("UserSignatureId")) {
                    // A JSON null id is skipped and leaves responseStatus at -1, which gives
                    // "Unknown error".
                    if (JsonToken.NULL != reader.peek()) {
                        responseStatus = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // A read error warns with its message and then falls through, so the callback also
            // gets "Unknown error" unless the id was already read.
            if (null != callback) {
                callback.onWarning(e.getMessage());
            }
        }

        if (null != callback) {
            // Zero counts as success. For example, {"UserSignatureId": 7} gives onComplete, and a
            // missing id gives onWarning.
            if (responseStatus >= 0) {
                callback.onComplete();
            } else {
                callback.onWarning("Unknown error");
            }
        }
    }
}
