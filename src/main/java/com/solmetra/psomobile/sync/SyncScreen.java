/*
 * Activity shown while a sync runs. onCreate registers a receiver, arms a 45-second watchdog and
 * starts a SyncManager. Each progress broadcast moves the progress bar and re-arms the watchdog.
 * If the watchdog fires, a dialog offers to skip the sync. Success, failure or a chosen skip all
 * lead to the main screen. onDestroy cancels the timer, dismisses the dialog and unregisters the
 * receiver.
 */
package com.solmetra.psomobile.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.solmetra.psomobile.MainScreen;
import com.solmetra.psomobile.PsoApplication;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.animation.FlipAnimationHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SyncScreen extends Activity {
    /**
     * Read and cleared by onResume, which then plays the flip-in animation in place of the default
     * transition.
     */
    public static boolean pendingRestart;
    private SyncScreenReceiver syncReceiver;

    /**
     * Held weakly so the timer task can reach the screen without keeping it alive. onDestroy
     * clears it, and showOfflineDialog then does nothing.
     */
    private WeakReference<SyncScreen> screenRef;
    private ProgressBar progressBar;
    private Timer timeoutTimer;
    private AlertDialog offlineDialog;

    /**
     * Cancels the timeout first so the offline dialog cannot pop up after the screen has been
     * left. A screen that has left already does not open the main screen again when a later
     * sync (the first auto-sync) reports.
     */
    private synchronized void goToMainScreen() {
        if (isFinishing())
            return;
        if (null != timeoutTimer)
            timeoutTimer.cancel();

        Intent mainIntent = new Intent(getApplicationContext(), MainScreen.class);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
        finish();
    }

    private void dismissOfflineDialog() {
        if (offlineDialog != null) {
            if (offlineDialog.isShowing())
                offlineDialog.dismiss();
            offlineDialog = null;
        }
    }

    /**
     * Each call replaces the pending timer, so the dialog appears only after 45 seconds with no
     * progress. Any open dialog is closed first.
     */
    private void scheduleTimeout() {
        dismissOfflineDialog();
        if (null != timeoutTimer)
            timeoutTimer.cancel();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            private void onSkipClicked(DialogInterface dialog, int which) {
                // Choosing Yes leaves the screen without waiting; nothing here stops the sync
                // itself.
                skipSync();
            }

            private void onCancelClicked(DialogInterface dialog, int which) {
                // Choosing No only closes the dialog. No new timer is armed until the next
                // progress update.
                dismissOfflineDialog();
            }

            private void showOfflineDialog() {
                SyncScreen outer = screenRef.get();
                if (null == outer) return;

                SyncScreen.this.offlineDialog = new AlertDialog.Builder(outer, AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage("Remote server is not responding and may be offline for maintenance, would you like to skip the sync?")
                    .setPositiveButton("Yes", (dialog, which) -> onSkipClicked(dialog, which))
                    .setNegativeButton("No", (dialog, which) -> onCancelClicked(dialog, which))
                    .create();
                SyncScreen.this.offlineDialog.show();
            }

            @Override
            public void run() {
                // Don't pop up the dialog if we already have one
                if (null != offlineDialog)
                    return;
                // run executes on the timer thread, so the dialog is built on the UI thread.
                SyncScreen.this.runOnUiThread(() -> showOfflineDialog());
            }
        }, 45000L);
    }

    private void skipSync() {
        // Stop listening for sync messages and leave the screen
        if (null != syncReceiver) {
            syncReceiver.unregister();
        }

        // Nulling the receiver keeps onDestroy from unregistering it a second time.
        syncReceiver = null;
        goToMainScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syncscreen);

        screenRef = new WeakReference<>(this);

        // Start the progress bar
        progressBar = findViewById(R.id.pgbSyncProgress);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        // Create and register the message receiver to update the UI
        syncReceiver = new SyncScreenReceiver();
        // Registering before manager.start also sets the static broadcast manager. Without it,
        // even an immediate "Not allowed" failure from start would be dropped, and the screen
        // would wait for the watchdog.
        syncReceiver.register(this);

        scheduleTimeout();
        SyncManager manager = new SyncManager();
        manager.start(this);
    }

    @Override
    public void onDestroy() {
        screenRef.clear();

        if (null != timeoutTimer) {
            timeoutTimer.cancel();
        }

        dismissOfflineDialog();

        if (null != syncReceiver) {
            syncReceiver.unregister();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingRestart) {
            pendingRestart = false;

            overridePendingTransition(0, 0);
            FlipAnimationHelper.flipIn(findViewById(R.id.syncScreen), getWindowManager());
        }
    }

    private class SyncScreenReceiver extends SyncBroadcastReceiver {
        @Override
        protected void onSucceeded() {
            goToMainScreen();
        }

        @Override
        protected void onFailed(String details) {
            // A failure is logged but still leads to the main screen, the same as success.
            PsoApplication.logDebug(details);
            goToMainScreen();
        }

        private void updateProgress(int percent) {
            scheduleTimeout();
            progressBar.setProgress(percent);
        }

        @Override
        protected void onProgressChanged(int percent) {
            // updateProgress is posted to the UI thread because it touches the progress bar.
            SyncScreen.this.runOnUiThread(() -> updateProgress(percent));
        }
    }
}
