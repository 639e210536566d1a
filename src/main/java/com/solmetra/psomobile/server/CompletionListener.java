/*
 * Callback that reports either completion or a failure with a message.
 */
package com.solmetra.psomobile.server;

public interface CompletionListener {
    void onDone();
    void onFailure(final String message);
}
