/*
 * Fragment base that passes sync broadcasts to its own SyncListener methods while resumed, and
 * answers every success or failure, whatever its status, by running performSync on a new thread.
 */
package com.solmetra.psomobile.sync;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

/**
 * Listens for sync broadcasts between onResume and onPause, with a fresh forwarder each time.
 */
public abstract class SyncBaseFragment extends Fragment implements SyncListener {
    private SyncListenerForwarder listenerForwarder;

    private void startListening() {
        listenerForwarder = new SyncListenerForwarder(this);
        // register takes the application context from the host activity, so the fragment must be
        // attached at this point, as it is in onResume.
        listenerForwarder.register(getActivity());
    }

    private void stopListening() {
        listenerForwarder.unregister();
        listenerForwarder = null;
    }

    protected abstract void performSync();


    @Override
    public void onPause() {
        stopListening();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startListening();
    }

    @Override
    public void onSuccess() {
        new Thread(this::performSync).start();
    }

    @Override
    public void onFailure(String status) {
        // Unlike SyncBaseActivity, a null or empty status still starts performSync.
        new Thread(this::performSync).start();
    }

    @Override
    public void onProgress(int percent) {
        // NO OP default
    }

    public void handleTouchEvent(MotionEvent event) {

    }
}
