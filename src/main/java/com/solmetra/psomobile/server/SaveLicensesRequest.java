/*
 * Uploads licenses from the local job database to SaveUserServerLicenses as a POST in lock group
 * 0, then deletes archived licenses locally and notifies the callback. The body is built at send
 * time: the license table is upgraded first, then only licenses new to the server, edited or
 * archived are included. When none qualify no request is posted, yet onResponse still runs with a
 * null stream, so archived licenses are still deleted and the callback still fires.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.Status;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveLicensesRequest extends WebServiceTask {

    private final SimpleCallback callback;
    /**
     * Number of licenses placed in the body, kept for the log in onResponse; zero when nothing was
     * posted.
     */
    private int licenseCount;

    public SaveLicensesRequest(SimpleCallback callback) {
        super(0);
        this.callback = callback;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        AddressDatabase db = getSession().getJobDatabase();
        db.upgradeLicenseTable();
        List<Status> licenses = db.getNewLicenses(true);
        JSONArray body = new JSONArray();
        for (Status status : licenses) {
            // For example a license with id 12 that is neither edited nor archived is skipped,
            // while one with id 0 is always sent.
            if (status.id != 0 && !status.isEdited && !status.isArchived) continue;
            JSONObject json = new JSONObject();
            json.put("Id", status.id);
            json.put("UserId", getSession().getUserId());
            json.put("ServerLicenseTypeId", status.typeId);
            json.put("Name", status.serverName);
            json.put("Number", status.number);
            json.put("IsDefault", status.isDefault);
            json.put("Archived", status.isArchived);
            // Optional fields are added only when set, so zero state or county IDs and a null
            // notary county are left out.
            if (status.stateId > 0) json.put("RegistrationStateId", status.stateId);
            if (status.countyId > 0) json.put("RegistrationCountyId", status.countyId);
            if (status.notaryCounty != null) json.put("NotaryCounty", status.notaryCounty);
            body.put(json);
        }
        licenseCount = body.length();
        // Returning null makes the base runner skip the POST.
        return licenseCount == 0 ? null : body.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "SaveUserServerLicenses");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(SaveLicensesRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", SaveLicensesRequest.class.getSimpleName(), error));
    }

    @Override
    protected void onResponse(InputStream response) {
        if (licenseCount > 0) Log.d(SaveLicensesRequest.class.getSimpleName(), String.format(Locale.US,"%d licenses saved to cloud", licenseCount));

        AddressDatabase db = getSession().getJobDatabase();
        db.deleteArchivedLicenses();
        if (callback != null) callback.onComplete();
    }
}
