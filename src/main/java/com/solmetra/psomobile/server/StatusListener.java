package com.solmetra.psomobile.server;

/**
 * Outcome of a file download: the saved file's path, or the failure message.
 */
public interface StatusListener {
    void onDownloadFailed(final String message);
    void onFileSaved(final String path);
}
