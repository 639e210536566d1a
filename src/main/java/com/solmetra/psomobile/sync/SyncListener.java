package com.solmetra.psomobile.sync;

/**
 * Callbacks a sync listener receives for progress, success and failure.
 */
interface SyncListener {
    void onProgress(int percent);
    void onSuccess();
    void onFailure(String status);
}
