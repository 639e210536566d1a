/*
 * Looks up a user by name with a GET to GetUser and reports the result through UserCallback.
 * onResponse reads a single JSON object into a UserInfo, collecting Roles through readRoles. It
 * then passes the result to onUserLoaded, or to onError if the user id is -1 or the first name is
 * missing. Request errors are logged, sent to listener as a status line and forwarded unprefixed
 * to callback.onError.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UserRequest extends WebServiceTask {

    private final String userName;
    private final UserCallback callback;

    public UserRequest(String name, UserCallback callback) {
        super(0);
        userName = name;
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        // The user name becomes the last path segment exactly as given.
        return String.format("%s/%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "GetUser", userName);
    }

    @Override
    protected WebServiceTask.HttpMethod getMethod() {
        return WebServiceTask.HttpMethod.GET;
    }

    @Override
    protected void onError(String message) {
        Log.e(UserRequest.class.getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", UserRequest.class.getSimpleName(), message));
        }

        if (null != callback) {
            callback.onError(message);
        }
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        // Created even when response is null, so a null stream reaches the check below with
        // firstName null and is reported as an error.
        UserCallback.UserInfo user = new UserCallback.UserInfo();

        if (null != response) {
            try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8)))) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Keys match ignoring case, e.g. "firstname" fills firstName.
                    if (name.equalsIgnoreCase("FirstName")) {
                        user.firstName = reader.nextString();
                    } else if (name.equalsIgnoreCase("LastName")) {
                        reader.nextString(); // value is read but discarded
                    } else if (name.equalsIgnoreCase("UserId")) {
                        user.userId = reader.nextInt();
                    } else if (name.equalsIgnoreCase("ServerId")) {
                        user.serverId = reader.nextInt();
                    } else if (name.equalsIgnoreCase("Roles")) {
                        user.roles = readRoles(reader);
                    } else if (name.equalsIgnoreCase("IsESignSetup")) {
                        user.eSignSetup = reader.nextBoolean();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
        }

        // Either condition routes to onError with a fixed message that carries no class-name
        // prefix.
        if (-1 == user.userId || null == user.firstName) {
            callback.onError("GetUser returned invalid results.");
        } else {
            callback.onUserLoaded(user);
        }
    }

    /**
     * Reads a flat array into strings. nextString accepts string or number elements, and an empty
     * array gives an empty list.
     */
    private List<String> readRoles(JsonReader reader) throws IOException {
        List<String> roles = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            roles.add(reader.nextString());
        }
        reader.endArray();

        return roles;
    }
}
