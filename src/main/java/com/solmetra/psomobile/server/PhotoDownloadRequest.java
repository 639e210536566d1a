/*
 * Downloads one photo with a GET, identified by user id and photo id, and turns the base64
 * response body into a Drawable for the callback. Errors are logged and passed to
 * callback.onError.
 */
package com.solmetra.psomobile.server;

import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import java.io.InputStream;
import java.util.Locale;

public class PhotoDownloadRequest extends WebServiceTask {
    private final int photoId;
    private final DrawableCallback callback;

    public PhotoDownloadRequest(final int photoId, final DrawableCallback callback) {
        super(2);
        this.photoId = photoId;
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        return String.format(Locale.US, "%s/%s/%s/%d/%d", getBaseUrl(), "ProcessServerOffice.svc", "GetPhoto", getSession().getUserId(), photoId);
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(PhotoDownloadRequest.class.getSimpleName(), message);
        if (null != callback) {
            callback.onError(message);
        }
    }

    @Override
    protected void onResponse(final InputStream responseStream) {
        // Without a callback, the response stream is not read at all.
        if (null != callback) {
            // Base64InputStream decodes while it reads, so the image is never held as text.
            final Base64InputStream input64 = new Base64InputStream(responseStream, Base64.DEFAULT);
            final Drawable image = Drawable.createFromStream(input64, null);
            callback.onDrawableLoaded(image);
        }
    }
}
