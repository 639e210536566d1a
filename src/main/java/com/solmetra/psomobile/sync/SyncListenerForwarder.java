package com.solmetra.psomobile.sync;

/**
 * Adapts SyncBroadcastReceiver to a SyncListener by passing each decoded progress, success or
 * failure broadcast straight to the listener given at construction.
 */
public class SyncListenerForwarder extends SyncBroadcastReceiver {

    private final SyncListener listener;

    public SyncListenerForwarder(SyncListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSucceeded() {
        listener.onSuccess();
    }

    @Override
    protected void onFailed(String details) {
        listener.onFailure(details);
    }

    @Override
    protected void onProgressChanged(int percent) {
        listener.onProgress(percent);
    }
}
