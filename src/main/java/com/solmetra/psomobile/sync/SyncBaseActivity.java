/*
 * Activity base that, while resumed, receives sync broadcasts through a forwarder bound to itself
 * and answers a success, or a failure that carries a status, by running the subclass's performSync
 * on a new thread.
 */
package com.solmetra.psomobile.sync;

import android.app.Activity;

public abstract class SyncBaseActivity extends Activity implements SyncListener {

    private final SyncListenerForwarder listenerForwarder = new SyncListenerForwarder(this);

    private void startListening() {
        listenerForwarder.register(this);
    }

    private void stopListening() {
        listenerForwarder.unregister();
    }

    protected abstract void performSync();

    @Override
    public void onSuccess() {
        new Thread(this::performSync).start();
    }

    @Override
    public void onFailure(String status) {
        // A null or empty status starts no sync.
        if (null != status && !status.isEmpty()) {
            new Thread(this::performSync).start();
        }
    }

    @Override
    public void onProgress(int percent) {
        // NO OP default
    }

    @Override
    public void onPause() {
        stopListening();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startListening();
    }
}
