/*
 * Posts the inherited service-details submission to SaveServiceDetails instead, and after an HTTP
 * 200 reply deletes the locally saved work history entry named by the submission's history ID.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ApiResult;

import java.io.InputStream;

public class SaveServiceDetailsRequest extends SubmitServiceDetailsRequest {

    public SaveServiceDetailsRequest(ApiResult submission) {
        super(submission);
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "SaveServiceDetails");
    }

    @Override
    protected void onResponse(InputStream response) {
        Log.d(SaveServiceDetailsRequest.class.getSimpleName(), "Sent history for job ID: " + submission.jobId);
        AddressDatabase db = getSession().getJobDatabase();
        db.deleteSavedWorkHistory(submission.historyId);
    }
}
