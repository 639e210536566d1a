/*
 * Declares callbacks for a PIN being accepted or refused with a message.
 */
package com.solmetra.psomobile.server;

public interface SaveCallback {
    void onPinAccepted();

    void onPinRefused(String errorMessage);
}
