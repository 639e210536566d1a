package com.solmetra.psomobile.server;

import android.util.Log;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's PIN to the action named by getActionName. Any 200 reply is a success.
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
        if (callback != null) callback.onFailure2(error);
    }

    @Override
    protected void onResponse(InputStream response) {
        if (callback != null) callback.onSuccess2();
    }
}
