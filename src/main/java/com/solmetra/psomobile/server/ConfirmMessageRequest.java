/*
 * Posts the session's user id and one outbound message's id to ConfirmMessage. Once onResponse
 * runs, it marks that message reported in the job database. Errors are only logged and passed to
 * the status listener, so a failed confirmation leaves the message unmarked.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.OutboundMessage;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports one confirmed message. On a 200 reply the message is marked reported, so it is not sent
 * again.
 */
public class ConfirmMessageRequest extends WebServiceTask {

    /**
     * Only its id is used, both in the body and when marking it reported.
     */
    private final OutboundMessage message;

    public ConfirmMessageRequest(OutboundMessage message) {
        super(2);
        this.message = message;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("ConfirmMessage", String.format("Confirming message %d", message.id));
        JSONObject body = new JSONObject();
        body.put("UserId", getSession().getUserId());
        body.put("MessageId", message.id);
        return body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "ConfirmMessage");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(ConfirmMessageRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", ConfirmMessageRequest.class.getSimpleName(), error));
    }

    @Override
    protected void onResponse(InputStream response) {
        // The reply body is not read; reaching this method is what counts as confirmation.
        getSession().getJobDatabase().markMessageReported(message.id);
    }
}
