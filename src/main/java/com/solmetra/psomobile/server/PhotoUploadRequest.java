/*
 * Sends one stored photo, looked up by id, as a JSON POST. The body carries the job, user, server,
 * location, trust flag, time taken and base64 image. getRequestBody builds nothing when the photo
 * or its remote attempt id is missing. onError only logs and reports status, leaving the stored
 * photo in place.
 */
package com.solmetra.psomobile.server;

import android.util.Base64;
import android.util.Log;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.data.AddressDatabase;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one stored photo. Any response to a sent photo deletes the local copy.
 */
public class PhotoUploadRequest extends WebServiceTask {
    private final int photoId;

    public PhotoUploadRequest(Integer photoId) {
        super(0);
        this.photoId = photoId;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("UploadServicePhoto", "Uploading photo " + photoId);
        // When no photo exists for this id, no body is built.
        final AddressDatabase.Photo photo = getSession().getJobDatabase().getPhoto(photoId);
        if (null == photo) {
            return null;
        }

        // The attempt's remote id is looked up from its local database id. A value of -1 means no
        // remote id is known, so no body is built.
        final int attemptRemoteId = getSession().getJobDatabase().getOnlineAttemptId(photo.attemptLocalDbId);
        if (-1 == attemptRemoteId) {
            return null;
        }

        final JSONObject json = new JSONObject();
        json.put("JobId", photo.jobId);
        json.put("UserId", getSession().getUserId());
        json.put("ServerId", getSession().getServerId());
        // Any other id is sent as ServiceAttemptId, while -123 leaves the field out.
        if (-123 != attemptRemoteId) {
            json.put("ServiceAttemptId", attemptRemoteId);
        }
        json.put("Latitude", photo.latitude);
        json.put("Longitude", photo.longitude);
        // A null trust flag is sent as an empty string.
        json.put("TrustIt", (null == photo.trustFlag ? "" : photo.trustFlag));
        json.put("PhotoTakenOn", AppUtils.formatDateTime(photo.dateTaken));
        // Base64.DEFAULT breaks the encoded text into lines, so the payload contains newline
        // characters.
        json.put("PhotoBase64", Base64.encodeToString(photo.imageData, Base64.DEFAULT));
        return json.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "UploadServicePhoto");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String message) {
        Log.e(PhotoUploadRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", PhotoUploadRequest.class.getSimpleName(), message));
        }
    }

    @Override
    protected void onResponse(InputStream stream) {
        // A null stream means no body was sent, so the photo is kept for the next sync.
        if (null == stream) {
            return;
        }
        Log.d("UploadServicePhoto", "Deleting successfully sent photo #" + photoId);
        // Removal happens only here, after a response stream arrives.
        getSession().getJobDatabase().deletePhoto(photoId);
    }
}
