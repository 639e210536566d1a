/*
 * Base for calls to the web service: a subclass supplies method, URL, optional JSON body and
 * handlers, and execute starts the call on a new thread. Calls are serialized per lock group,
 * numbered 0 to 2: a call waits until no other call of its group runs, fetches the stream, frees
 * the group, tells the listener, then hands the body to onResponse. Failures free the group and
 * reach onError, and some, such as non-200 replies, also post a JSON report to an error address.
 * After a group 0 failure later group 0 calls fail at once until resetFailure.
 */
package com.solmetra.psomobile.server;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.settings.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceTask {

    /**
     * Shared by all tasks and threads; each failure overwrites it, a group 0 failure setting it
     * and a group 1 or 2 failure clearing it, while successes leave it as is.
     */
    private static boolean lastCallFailed = false;

    public enum HttpMethod {
        GET, POST
    }

    private final static Object[] locks = new Object[] {
            null, null, null // one lock object per group, created on demand
    };
    /** Whether a call of the group runs; guarded by the group's lock object. */
    private final static boolean[] busy = new boolean[3];

    protected Context context;
    private AppPreferences session;
    /**
     * Group number, clamped to 0 to 2 by setGroup; selects both the lock object and the busy flag.
     */
    private int lockIndex;
    /**
     * Whether this task owns its group's busy flag, so that releaseLock called by onFailure and
     * again by handleResponse frees the group only once.
     */
    private boolean holdsLock;

    private class CallRunner {

        private InputStream fetchStream() {
            // Reset so a task started again through run() begins without its earlier failure.
            failed = false;
            JSONObject report = new JSONObject();
            HttpConnector connector = new HttpConnector(context);
            HttpURLConnection conn;
            InputStream result;
            try {
                String url = getUrl();
                // The report is filled before sending, so any later failure can post it with app
                // version, login, URL and original object.
                report.put("Application", "PSO Mobile/Android " + AppUtils.getAppVersionLabel(context));
                report.put("Login", getSession().getLoginName());
                report.put("Additional", url);
                report.put("Original", getOriginal());
                switch (getMethod()) {
                    case GET:
                        report.put("Command", "N/A");
                        conn = connector.openGet(url);
                        break;

                    case POST:
                        try {
                            String payload = getRequestBody();
                            // Nothing is sent; failed stays false, so handleResponse still calls
                            // onResponse with null.
                            if (payload == null) return null;
                            payload = payload.trim();
                            report.put("Command", payload);
                            conn = connector.openPost(url, payload);
                            break;
                        } catch (JSONException e) {
                            failed = true;
                            Log.e("callWebService2", e.getMessage());
                            reportError(report, e.getMessage());
                            onFailure(e.getMessage());
                            return null;
                        }
                    default:
                        return null;
                }
                // Any status but 200, including 204 or other 2xx codes, is treated as a failure.
                if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                    try {
                        // The error body is read whole, joined without line breaks, and posted as
                        // the report's Result; read errors are ignored so the call still fails
                        // normally.
                        InputStream error = conn.getErrorStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(error));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reportError(report, builder.toString());
                        error.close();
                    } catch (IOException ignored) {
                    }
                    failed = true;
                    // The HTTP reason phrase, not the body, goes to onError.
                    onFailure(conn.getResponseMessage());
                    return null;
                }
                result = conn.getInputStream();
                return result;
            } catch (Exception e) {
                Log.e("callWebService3", e.getMessage() != null ? e.getMessage() : "NULL exception msg");
                failed = true;
                onFailure(e.getMessage());
            } catch (OutOfMemoryError e) {
                failed = true;
                reportError(report, "Out of memory");
                onFailure("Out of memory");
            }
            return null;
        }

        private void runCall() {
            acquireLock();
            // After a group 0 failure further group 0 calls stop here without network access, and
            // onFailure frees the lock just taken; onRequestDone is not called for them.
            if (lastCallFailed && isPrimaryGroup()) {
                onFailure("Not executing: Previous webservice call failed");
                return;
            }
            handleResponse(fetchStream());
        }

        /**
         * The task argument is not used; the runner already belongs to its enclosing task.
         */
        void start(WebServiceTask task) {
            new Thread(() -> runCall()).start();
        }

        void handleResponse(InputStream response) {
            // The group is freed before onResponse, so a handler that starts another call in the
            // same group does not wait on itself.
            releaseLock();
            if (listener != null) listener.onRequestDone();
            // Exceptions from onResponse become failures, so they too set or clear lastCallFailed
            // by group.
            if (!failed) try {
                onResponse(response);
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                onFailure(errorMessage == null ? "NULL" : errorMessage);
            }
            // The stream is closed once onResponse returns, so handlers must finish reading it
            // first.
            if (response != null) try {
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean failed;

    Listener listener;

    protected abstract HttpMethod getMethod();
    protected abstract String getUrl();

    /**
     * Default POST body is an empty JSON array; overrides may return null to skip the request.
     */
    String getRequestBody() throws JSONException { return "[]"; }

    /**
     * Placed in the error report as "Original"; null unless overridden.
     */
    JSONObject getOriginal() { return null; }

    protected abstract void onResponse(InputStream response) throws IOException;

    protected abstract void onError(String errorMessage);

    private void releaseLock() {
        synchronized (currentLock()) {
            Log.d("SYNCTRACE", String.format("Sync unlock (%s on G%d)", getClass().getSimpleName(), lockIndex));
            if (holdsLock) {
                holdsLock = false;
                busy[lockIndex] = false;
                // Every waiter wakes, rechecks busy in its loop, and only the first to take the
                // monitor proceeds.
                currentLock().notifyAll();
            }
        }
    }

    public static void resetFailure() {
        lastCallFailed = false;
    }

    private Object currentLock() {
        return locks[lockIndex];
    }

    private void onFailure(String errorMessage) {
        lastCallFailed = isPrimaryGroup();
        releaseLock();
        onError(errorMessage == null ? "NULL error" : errorMessage);
    }

    private boolean isPrimaryGroup() {
        return lockIndex == 0;
    }

    private void acquireLock() {
        synchronized (currentLock()) {
            Log.d("SYNCTRACE", String.format("Sync lock (%s on G%d)", getClass().getSimpleName(), lockIndex));
            while (busy[lockIndex]) {
                try {
                    // wait gives up the monitor while blocked, and the loop means only the busy
                    // flag, not a wakeup, lets the call continue.
                    currentLock().wait();
                } catch (InterruptedException e) {
                    // the call still waits for its turn
                }
            }
            busy[lockIndex] = true;
            holdsLock = true;
        }
    }

    protected WebServiceTask(int lockIndex) {
        setGroup(lockIndex);
    }

    private void reportError(JSONObject report, String error) {
        // A null error leaves Result unset; failures to post the report are only printed.
        if (error != null) try {
            report.put("Result", error);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            HttpConnector connector = new HttpConnector(context);
            // The report address can be overridden with the pso.errorReportUrl system property.
            HttpURLConnection response = connector.openPost(System.getProperty("pso.errorReportUrl", "https://errors.example/reportserviceerror.php"), report.toString());
            if (response != null) response.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void setGroup(int group) {
        // For example group -1 becomes 1 and group 7 becomes 2, keeping the index inside the
        // three-slot arrays.
        lockIndex = Math.min(Math.abs(group), 2);
        if (locks[lockIndex] == null) locks[lockIndex] = new Object();
    }

    Date parseDate(String input) {
        if (input == null || input.isEmpty()) return null;
        if (!input.contains("/Date(")) {
            // Plain text is read in the device's default time zone; text that does not match
            // returns null.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
            try {
                return dateFormat.parse(input);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        String content = input.replace("/Date(", "").replace(")/", "");
        int offsetIndex = content.indexOf("+");
        if (offsetIndex == -1) offsetIndex = content.lastIndexOf("-");
        // An index of 0 means the minus signs the timestamp itself, so "/Date(-1000)/" is read as
        // -1000 ms with no offset.
        if (offsetIndex != -1 && offsetIndex != 0) {
            String timestamp = content.substring(0, offsetIndex);
            String offset = content.substring(offsetIndex);
            long ts = Long.parseLong(timestamp);
            if (offset.startsWith("+")) offset = offset.substring(1);
            // For example "/Date(1000+0100)/" splits into 1000 and "0100", hours "01" and minutes
            // "00", adding 3600 s for 3601000 ms; a leading minus makes the offset five characters
            // and stays with the hours.
            int hoursLen = offset.length() == 5 ? 3 : 2;
            String hours = offset.substring(0, hoursLen);
            String minutes = offset.substring(hoursLen);
            int offsetSeconds = Integer.parseInt(hours) * 3600 + Integer.parseInt(minutes) * 60;
            ts += offsetSeconds * 1000;
            Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(ts);
            return calendar.getTime();
        } else {
            Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(new Date(Long.parseLong(content)));
            return calendar.getTime();
        }
    }

    /**
     * Context and listener stored here are reused by run(), so execute must come first.
     */
    public void execute(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        new CallRunner().start(this);
    }

    /**
     * Starts another pass with the same context and listener; getRequestBody runs again, letting a
     * subclass send its next item.
     */
    void run() {
        new CallRunner().start(this);
    }

    protected AppPreferences getSession() {
        // Created on first use from the context set by execute.
        if (session == null) session = new AppPreferences(context);
        return session;
    }

    /**
     * Any other token, including JSON null, is skipped and read as false.
     */
    boolean readBoolean(JsonReader reader) throws IOException {
        if (JsonToken.BOOLEAN == reader.peek()) {
            return reader.nextBoolean();
        } else {
            reader.skipValue();
            return false;
        }
    }

    /**
     * Any other token, including JSON null or a number, is skipped and read as "".
     */
    String readString(JsonReader reader) throws IOException {
        if (JsonToken.STRING == reader.peek()) {
            return reader.nextString();
        } else {
            reader.skipValue();
            return "";
        }
    }

    /**
     * The base address can be overridden with the pso.baseUrl system property.
     */
    static String getBaseUrl() {
        return System.getProperty("pso.baseUrl", "https://gateway.example/REST");
    }

    /**
     * onStatus receives subclass error text; onRequestDone fires once per call that reaches
     * handleResponse, on success and failure alike.
     */
    public interface Listener {
        void onStatus(String information);

        void onRequestDone();
    }
}
