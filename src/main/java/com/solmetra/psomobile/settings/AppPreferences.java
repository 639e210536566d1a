/*
 * Typed getters and setters over the app's default SharedPreferences, plus a process-wide weak
 * reference to the current activity. Preferences are fetched through the application context, so
 * instances made from different contexts share the same stored values. Setters use apply: later
 * reads in this process see the change at once, while the disk write happens in the background.
 * The PIN key includes the stored user ID, so setUserId decides which PIN getPin and setPin use.
 */
package com.solmetra.psomobile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solmetra.psomobile.data.AddressDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreferences {
    /**
     * Guards the static activeActivity reference for readers and writers on any thread.
     */
    private static final Object lock = new Object();
    /**
     * Weak, so holding the activity does not keep it from being garbage collected; get can then
     * return null.
     */
    private static WeakReference<Activity> activeActivity;
    private final Context context;
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static Activity getActiveActivity() {
        synchronized (lock) {
            // Null only before setActiveActivity is first called; that case is logged to
            // Crashlytics.
            if (null == activeActivity) {
                FirebaseCrashlytics.getInstance().log("Should not happen: activeActivityContext = null");
                return null;
            }
            return activeActivity.get();
        }
    }

    private String getPinKey() {
        // Example: user ID 42 gives PinNumber_42; with no user ID stored the key is PinNumber_-1.
        return String.format(Locale.US, "%s_%d", "PinNumber", getUserId());
    }

    public static void setActiveActivity(Activity activeActivity) {
        synchronized (lock) {
            AppPreferences.activeActivity = new WeakReference<>(activeActivity);
        }
    }

    public void setPin(String newPIN) {
        prefs.edit().putString(getPinKey(), newPIN).apply();
    }

    public void setServerId(int serverId) {
        prefs.edit().putInt("serverId", serverId).apply();
    }

    public void setUserId(int userId) {
        prefs.edit().putInt("userId", userId).apply();
    }

    public void recordAttempt(Integer jobId, boolean workNote, boolean workSaved) {
        // Copies the stored list, appends the job and writes it back as a JSON array string in the
        // same edit as the two flags. Duplicate IDs are kept.
        List<Integer> jobs = new ArrayList<>(getAttemptJobs());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("lastWorkSaved", workSaved);
        editor.putBoolean("lastWorkNote", workNote);
        jobs.add(jobId);
        editor.putString("attemptJobs", new JSONArray(jobs).toString());
        editor.apply();
    }

    public void setESignatureAsked(boolean asked) {
        prefs.edit().putBoolean("eSignatureAsked", asked).apply();
    }

    public boolean isESignatureAsked() {
        return prefs.getBoolean("eSignatureAsked", false);
    }

    public void setESignatureEnabled(boolean enabled) {
        prefs.edit().putBoolean("eSignatureEnabled", enabled).apply();
    }

    public boolean isESignatureEnabled() {
        return prefs.getBoolean("eSignatureEnabled", false);
    }

    public void setESignatureOnServer(boolean onServer) {
        prefs.edit().putBoolean("eSignatureOnServer", onServer).apply();
    }

    public boolean isESignatureOnServer() {
        return prefs.getBoolean("eSignatureOnServer", false);
    }

    public AddressDatabase getJobDatabase() {
        return AddressDatabase.getInstance(context);
    }

    public Date getAttemptDate() {
        // With no stored date this returns the current time, so the result is never null.
        return new Date(prefs.getLong("attemptDate", new Date().getTime()));
    }

    public String getFirstName() {
        return prefs.getString("firstName", "");
    }

    public boolean isLastWorkSaved() {
        return prefs.getBoolean("lastWorkSaved", false);
    }

    public String getLoginName() {
        return prefs.getString("loginName", "");
    }

    public String getPin() {
        // Empty string when no PIN is stored for the current user.
        return prefs.getString(getPinKey(), "");
    }

    public List<Integer> getAttemptJobs() {
        List<Integer> jobs = new ArrayList<>();
        try {
            // A missing entry reads as an empty array. On a JSON error the exception goes to
            // Crashlytics and the entries parsed before it are returned.
            String data = prefs.getString("attemptJobs", "[]");
            JSONArray array = new JSONArray(data);
            Integer item;
            for (int i = 0; i < array.length(); ++i) {
                item = array.getInt(i);
                jobs.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return jobs;
    }

    public int getServerId() {
        // Returns -1 when nothing has been stored.
        return prefs.getInt("serverId", -1);
    }

    public int getUserId() {
        return prefs.getInt("userId", -1);
    }

    public boolean hasAttemptJobs() {
        return !getAttemptJobs().isEmpty();
    }

    public void clearAttemptJobs() {
        // Removes the key, so getAttemptJobs falls back to an empty list.
        prefs.edit().remove("attemptJobs").apply();
    }

    public boolean isExpired() {
        return prefs.getBoolean("expired", false);
    }

    public void setAttemptDate(Date date) {
        prefs.edit().putLong("attemptDate", date.getTime()).apply();
    }

    public void setExpired(boolean expired) {
        prefs.edit().putBoolean("expired", expired).apply();
    }

    public void setFirstName(String firstName) {
        prefs.edit().putString("firstName", firstName).apply();
    }

    public void setLoginName(String loginName) {
        prefs.edit().putString("loginName", loginName).apply();
    }
}
