/*
 * Opens authenticated HTTP connections, either a GET or a POST with a JSON body. Both paths add an
 * Authorization header built from the stored login, which is read again on every call. Both also
 * set a 10 second connect timeout and a 200 second read timeout. openGet connects and returns the
 * connection. openPost writes and closes the request body and returns the connection, leaving the
 * response for the caller to read.
 */
package com.solmetra.psomobile.server;

import android.content.Context;
import android.net.TrafficStats;

import com.solmetra.psomobile.data.LoginDatabase;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class HttpConnector {
    private final Context context;

    HttpConnector(final Context context) {
        this.context = context;
        // Tag the socket traffic of this thread for TrafficStats.
        TrafficStats.setThreadStatsTag(12345);
    }

    private void addAuthHeader(final HttpURLConnection connection) {
        final LoginDatabase.LoginSession session = new LoginDatabase(context).loadLogin();
        // The header value is the user name and password joined by a colon, so a login of user and
        // pass gives "user:pass".
        connection.setRequestProperty("Authorization", String.format(Locale.US, "%s:%s", session.userName, session.password));
    }

    HttpURLConnection openGet(final String urlString) throws IOException {
        final URL url = new URL(urlString);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        addAuthHeader(connection);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(200_000);
        connection.connect();
        return connection;
    }

    HttpURLConnection openPost(final String urlString, final String body) throws IOException {
        // The length is counted in UTF-8 bytes, not characters, because
        // setFixedLengthStreamingMode needs the exact byte count; "é" is one character but two
        // bytes.
        final byte[] postData = body.getBytes(StandardCharsets.UTF_8);

        final URL url = new URL(urlString);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        addAuthHeader(connection);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(200000);
        connection.setDoOutput(true);
        // The declared length must match the bytes written below, or the write fails.
        connection.setFixedLengthStreamingMode(postData.length);
        connection.setRequestProperty("Content-Type", "application/json");
        final DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
        stream.write(postData);
        // The whole body is written before the method returns.
        stream.close();
        return connection;
    }
}
