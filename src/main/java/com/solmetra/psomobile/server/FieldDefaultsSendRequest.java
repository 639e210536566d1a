/*
 * Posts the locally stored mailing information to SaveMailingInformation and clears its edited
 * flag once onResponse runs. The body is built from getMailingInformation at the moment
 * getRequestBody is called. It uses the same keys FieldDefaultsFetchRequest reads, plus UserId.
 * onError only logs and notifies the status listener, so after a failure the data stays marked
 * edited.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.FieldDefaults;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the locally edited mailing information. On a 200 reply the local copy is no longer marked
 * edited.
 */
public class FieldDefaultsSendRequest extends WebServiceTask {

    public FieldDefaultsSendRequest() {
        super(0);
    }

    @Override
    protected String getRequestBody() throws JSONException {
        // Read when the body is built, so the body holds whatever the database has at that moment,
        // not at construction.
        FieldDefaults values = getSession().getJobDatabase().getMailingInformation();
        JSONObject body = new JSONObject();
        body.put("UserId", getSession().getUserId());
        body.put("DateId", values.dateId);
        body.put("Date", values.mailingDate);
        body.put("CityId", values.cityId);
        body.put("City", values.city);
        body.put("StateId", values.stateId);
        body.put("State", values.state);
        body.put("PointId", values.pointId);
        body.put("Point", values.mailingPoint);
        body.put("TypeId", values.typeId);
        body.put("Type", values.mailingType);
        body.put("NotaryId", values.notaryId);
        body.put("Notary", values.notaryCounty);
        body.put("StateOfResidenceId", values.stateOfResidenceId);
        body.put("StateOfResidence", values.stateOfResidence);
        return body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "SaveMailingInformation");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(FieldDefaultsSendRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", FieldDefaultsSendRequest.class.getSimpleName(), error));
    }

    @Override
    protected void onResponse(InputStream response) {
        // The reply body is ignored; only reaching this method clears the flag.
        getSession().getJobDatabase().resetMailingEdited();
    }
}
