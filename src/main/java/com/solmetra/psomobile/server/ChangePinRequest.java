package com.solmetra.psomobile.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's PIN to the action named by getActionName. A 200 reply is a success unless it says "false".
 */
public class ChangePinRequest extends WebServiceTask {

    private final String pin;
    private final SaveCallback callback;

    public ChangePinRequest(String pin, SaveCallback callback) {
        super(1);
        this.pin = pin;
        this.callback = callback;
    }

    protected String getActionName() {
        return "ChangePIN";
    }

    @Override
    protected String getRequestBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("UserId", getSession().getUserId());
        body.put("PIN", pin);
        return body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", getActionName());
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(getClass().getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", getClass().getSimpleName(), error));
        if (callback != null) callback.onPinRefused(error);
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        if (callback == null) return;
        // "false" is the server's answer to a PIN it rejects: a failure with no message of its own.
        String result = new BufferedReader(new InputStreamReader(response)).readLine();
        if ("false".equalsIgnoreCase(result)) callback.onPinRefused("");
        else callback.onPinAccepted();
    }
}
