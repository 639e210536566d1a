/*
 * Checks a username and password against the authentication service with a GET whose path carries
 * both values URL-encoded, and reports the outcome through a LoginCallback. It runs in lock group
 * 2, so its failures do not block group 0 calls. The first line of the response body decides the
 * result: true, false, or any other text passed on as the error message.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthenticateRequest extends WebServiceTask {

    private final String username, password;

    private final LoginCallback callback;

    public AuthenticateRequest(String username, String password, LoginCallback callback) {
        super(2);
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        String url = "";
        try {
            url = String.format("%s/%s/%s/%s/%s/%s", getBaseUrl(), "Authentication.svc",
                    "IsAuthenticated", "PSOMobile", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        // UTF-8 is a charset every Java platform must support, so the empty URL from the catch is
        // not expected in practice.
        return url;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String error) {
        Log.e(AuthenticateRequest.class.getSimpleName(), error);
        if (callback != null) callback.onResult(false, "Unable to login");
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        if (callback == null) return;
        BufferedReader reader = new BufferedReader(new InputStreamReader(response));
        // Only the first line counts, and case is ignored, so "TRUE" is a success and "Locked"
        // becomes the error text.
        String result = reader.readLine();
        if (result != null) {
            if (result.compareToIgnoreCase("true") == 0)
                callback.onResult(true, null);
            else if (result.compareToIgnoreCase("false") == 0)
                callback.onResult(false, "Invalid user/password");
            else
                callback.onResult(false, result);
        } else callback.onResult(false, "");
    }
}
