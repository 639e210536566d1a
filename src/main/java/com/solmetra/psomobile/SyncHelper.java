/*
 * Static helpers that start a server sync, show its progress and perform logout. startSync runs
 * its checks in this order: a sync already in progress, network, WiFi-only setting, app version,
 * and finally a confirmation prompt. runSync shows a progress dialog, registers a shared
 * SyncCallbacks receiver and starts SyncManager. Success, failure or closing the dialog all lead
 * to onSyncFinished, which releases the receiver and the dialog. To skip the prompt, callers must
 * call markSyncConfirmed before startSync.
 */
package com.solmetra.psomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.solmetra.psomobile.data.LoginDatabase;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.sync.SyncBroadcastReceiver;
import com.solmetra.psomobile.sync.SyncManager;

class SyncHelper {
    /**
     * This is a one-shot flag: startSync clears it as soon as it is used.
     */
    private static boolean syncConfirmed;
    private static ProgressDialog syncProgressDialog;
    static private SyncCallbacks syncReceiver;

    static private void showSyncProgress(Activity activity) {
        syncProgressDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
        syncProgressDialog.setMessage("Sync in progress...");
        syncProgressDialog.setButton(
            DialogInterface.BUTTON_NEUTRAL, "Dismiss", (dialog, which) -> dismissSyncProgress());
        syncProgressDialog.setIndeterminate(true);
        syncProgressDialog.setCancelable(false);
        // Closing the dialog in any way, including the Dismiss button, runs onSyncFinished, which
        // unregisters the receiver and clears both static fields.
        syncProgressDialog.setOnDismissListener(dialog -> onSyncFinished());
        syncProgressDialog.show();
    }

    static private void dismissSyncProgress() {
        if (syncProgressDialog != null) {
            if (syncProgressDialog.isShowing()) syncProgressDialog.dismiss();
        }
    }

    static void logout(Activity activity) {
        // The scheduler is cancelled, proximity monitoring is stopped when it is continuous, and
        // the stored login is cleared before the activity closes.
        PsoApplication.cancelScheduler();
        if (SessionState.isContinuousProximityAlerts()) PsoApplication.stopProximityMonitoring();
        new LoginDatabase(activity).clearLoggedUntil(null);
        activity.finish();
    }

    static void confirmLogout(Activity activity) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Logout")
                .setMessage("Are you sure?")
                .setPositiveButton("Yes", (dialog, which) -> logout(activity))
                .setNegativeButton("No", null)
                .show();
    }

    static private void ensureSyncReceiver(Context activity) {
        // Only one receiver is registered at a time, and it is reused until onSyncFinished clears
        // it.
        if (syncReceiver == null) {
            syncReceiver = new SyncCallbacks();
            syncReceiver.register(activity);
        }
    }

    static private void runSync(Activity activity) {
        showSyncProgress(activity);
        ensureSyncReceiver(activity);
        (new SyncManager()).start(activity);
    }

    static void startSync(Activity activity) {
        // If a sync is already running, no new one starts; the receiver and the progress dialog
        // are re-attached instead.
        if (SyncManager.isRunning()) {
            ensureSyncReceiver(activity);
            showSyncProgress(activity);
            return;
        }
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showLongToast(activity, "No network connection");
            // Each refusal broadcasts a failure with a null message so that listeners waiting for
            // the sync are told it ended.
            SyncBroadcastReceiver.sendFailure(null);
            return;
        }
        // With WiFi-only sync, it syncs only over WiFi.
        if (SessionState.isSyncWifiOnly() && !AppUtils.isWifiConnected(activity)) {
            AppUtils.showLongToast(activity, "No WiFi connection");
            SyncBroadcastReceiver.sendFailure(null);
            return;
        }
        // If the version check fails, the user is offered a store page. The market: link is tried
        // first, with the web URL as the fallback when no app handles it.
        if (!AppUtils.checkSyncVersion(activity)) {
            (new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT))
                .setMessage("You must update to the latest version of PSO Mobile\u00a0in order to sync with the server.\u00a0Upgrade now?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    final String appPackageName = activity.getPackageName();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + appPackageName)));
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
            SyncBroadcastReceiver.sendFailure(null);
            return;
        }
        // A confirmed caller such as HomeFragment.onAccepted skips the prompt exactly once.
        if (syncConfirmed) {
            syncConfirmed = false;
            runSync(activity);
        } else {
            (new AlertDialog.Builder(activity))
                    .setMessage("Continue with sync?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        dialog.dismiss();
                        runSync(activity);
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    static void markSyncConfirmed() {
        syncConfirmed = true;
    }

    /**
     * This runs from the receiver's callbacks and from the dialog's dismiss listener. Calling it
     * more than once only finds nothing left to release.
     */
    static synchronized void onSyncFinished() {
        dismissSyncProgress();
        if (syncReceiver != null) {
            syncReceiver.unregister();
        }
        syncProgressDialog = null;
        syncReceiver = null;
    }

    static private class SyncCallbacks extends SyncBroadcastReceiver {

        @Override
        protected void onSucceeded() {
            onSyncFinished();
        }

        @Override
        protected void onFailed(String errMsg) {
            onSyncFinished();
        }
    }
}
