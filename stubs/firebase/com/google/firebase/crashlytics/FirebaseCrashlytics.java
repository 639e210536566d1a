/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the members that the app
 * calls and writes what they are given to the Android log instead of a crash-reporting service.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception", throwable);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "User: " + userId);
    }
}
