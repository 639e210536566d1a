package com.solmetra.psomobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import c.k.a.a;

/**
 * All sync messages share one action and are told apart by their extras.
 */
public abstract class SyncBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static and shared by every receiver. One unregister clears it for all of them, and sends are
     * dropped while it is null.
     */
    private static a localBroadcastManager;

    public static void sendFailure(String status) {
        Intent finishedIntent = new Intent("com.solmetra.psomobile.SYNC_MSG");
        finishedIntent.putExtra("SYNC_SUCCEEDED", false);
        finishedIntent.putExtra("SYNC_FAILED", status);
        if (null != localBroadcastManager)
            localBroadcastManager.d(finishedIntent);
    }

    public static void sendProgress(int percent) {
        Intent finishedIntent = new Intent("com.solmetra.psomobile.SYNC_MSG");
        finishedIntent.putExtra("SYNC_PROGRESS", percent);
        if (null != localBroadcastManager)
            localBroadcastManager.d(finishedIntent);
    }

    public static void sendSuccess() {
        Intent finishedIntent = new Intent("com.solmetra.psomobile.SYNC_MSG");
        finishedIntent.putExtra("SYNC_SUCCEEDED", true);
        if (null != localBroadcastManager)
            localBroadcastManager.d(finishedIntent);
    }

    public void register(Context context) {
        // Use the application context
        context = context.getApplicationContext();
        localBroadcastManager = a.b(context);
        IntentFilter statusIntentFilter = new IntentFilter("com.solmetra.psomobile.SYNC_MSG");
        localBroadcastManager.c(this, statusIntentFilter);
    }

    public void unregister() {
        if (null != localBroadcastManager)
            localBroadcastManager.f(this);
        localBroadcastManager = null;
    }

    protected abstract void onSucceeded();

    protected abstract void onFailed(String details);

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 means no progress extra, so the intent is read as a final outcome.
        int percent = intent.getIntExtra("SYNC_PROGRESS", -1);
        if (-1 != percent) {
            onProgressChanged(percent);
        } else {
            // A missing success flag counts as a failure.
            boolean success = intent.getBooleanExtra("SYNC_SUCCEEDED", false);
            if (success)
                onSucceeded();
            else {
                // May be null when the sender gave no status.
                String details = intent.getStringExtra("SYNC_FAILED");
                onFailed(details);
            }
        }
    }

    /**
     * No-op by default. Subclasses override it to see progress.
     */
    void onProgressChanged(int percent) {

    }
}
