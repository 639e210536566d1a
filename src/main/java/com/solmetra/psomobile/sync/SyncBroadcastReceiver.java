/*
 * Carries sync outcomes as local broadcasts on one action. Static senders pack progress, success
 * or failure into extras, and each registered instance decodes them in onReceive and calls its own
 * hooks. The static LocalBroadcastManager is set by the first register call, so a send made before
 * any registration goes nowhere. Subclasses supply onSucceeded and onFailed and may override the
 * package-private onProgressChanged.
 */
package com.solmetra.psomobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class SyncBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static and shared by every receiver. Sends are dropped until the first register sets it.
     */
    private static LocalBroadcastManager localBroadcastManager;

    public static void sendFailure(String status) {
        Intent finishedIntent = new Intent("com.solmetra.psomobile.SYNC_MSG");
        finishedIntent.putExtra("SYNC_SUCCEEDED", false);
        // The status may be null, and receivers then get null details.
        finishedIntent.putExtra("SYNC_FAILED", status);
        if (null != localBroadcastManager)
            localBroadcastManager.sendBroadcast(finishedIntent);
    }

    public static void sendProgress(int percent) {
        Intent finishedIntent = new Intent("com.solmetra.psomobile.SYNC_MSG");
        finishedIntent.putExtra("SYNC_PROGRESS", percent);
        if (null != localBroadcastManager)
            localBroadcastManager.sendBroadcast(finishedIntent);
    }

    public static void sendSuccess() {
        Intent finishedIntent = new Intent("com.solmetra.psomobile.SYNC_MSG");
        finishedIntent.putExtra("SYNC_SUCCEEDED", true);
        if (null != localBroadcastManager)
            localBroadcastManager.sendBroadcast(finishedIntent);
    }

    public void register(Context context) {
        // Use the application context
        context = context.getApplicationContext();
        // Setting the static field again on each register does no harm, because getInstance
        // returns one shared manager per application.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter statusIntentFilter = new IntentFilter("com.solmetra.psomobile.SYNC_MSG");
        localBroadcastManager.registerReceiver(this, statusIntentFilter);
    }

    public void unregister() {
        if (null != localBroadcastManager)
            localBroadcastManager.unregisterReceiver(this);
    }

    protected abstract void onSucceeded();

    protected abstract void onFailed(String details);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Progress is tested first, with -1 marking it absent. An intent with SYNC_PROGRESS 40
        // calls onProgressChanged(40). Otherwise a missing SYNC_SUCCEEDED counts as failure, so
        // only a success intent reaches onSucceeded and any other intent reaches onFailed with its
        // SYNC_FAILED string.
        int percent = intent.getIntExtra("SYNC_PROGRESS", -1);
        if (-1 != percent) {
            onProgressChanged(percent);
        } else {
            boolean success = intent.getBooleanExtra("SYNC_SUCCEEDED", false);
            if (success)
                onSucceeded();
            else {
                String details = intent.getStringExtra("SYNC_FAILED");
                onFailed(details);
            }
        }
    }

    void onProgressChanged(int percent) {

    }
}
