/*
 * Asks the server for the end date of the running app version and reports it through
 * VersionDateCallback. The URL carries the app's version name after an Android segment. onResponse
 * joins the body lines into one string and parses it. It calls onDateReceived with the date, or
 * with null when the stream is absent or the text does not match the pattern. Request errors call
 * onError after logging.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VersionEndDateRequest extends WebServiceTask {

    private final VersionDateCallback callback;

    public VersionEndDateRequest(VersionDateCallback callback) {
        super(0);
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s/Android/%s", getBaseUrl(), "ProcessServerOffice.svc", "GetVersionEndDate", AppUtils.getAppVersionName(context));
    }

    @Override
    protected WebServiceTask.HttpMethod getMethod() {
        return WebServiceTask.HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(VersionEndDateRequest.class.getSimpleName(), message);
        callback.onError();
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        if (null == response) {
            callback.onDateReceived(null);
        } else {
            StringBuilder noticeDate = new StringBuilder();

            // No charset is given, so the platform default decodes the body.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response));
            String inputStr;
            while ((inputStr = bufferedReader.readLine()) != null) {
                noticeDate.append(inputStr);
            }

            // the server returns the date as a quoted JSON string with escaped slashes
            SimpleDateFormat formatter = new SimpleDateFormat("\"MM\\/dd\\/yyyy\"", Locale.US);
            try {
                // parse matches from the start of the string and ignores any text after the
                // pattern.
                Date endDate = formatter.parse(noticeDate.toString());
                callback.onDateReceived(endDate);
            } catch (ParseException e) {
                callback.onDateReceived(null);
            }
        }
    }
}
