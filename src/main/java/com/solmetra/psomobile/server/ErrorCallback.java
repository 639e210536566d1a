/*
 * Declares a callback that receives one status message.
 */
package com.solmetra.psomobile.server;

public interface ErrorCallback {
    void onError(String statusMessage);
}
