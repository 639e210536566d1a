package com.solmetra.psomobile.server;

/**
 * Separate channels for informational and error messages.
 */
public interface StatusListener {
    void showMessage(final String message);
    void showError(final String message);
}
