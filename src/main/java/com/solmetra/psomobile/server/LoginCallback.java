/*
 * Adds a login outcome with its error text to the error callback.
 */
package com.solmetra.psomobile.server;

public interface LoginCallback extends ErrorCallback {
    void onResult(boolean result, String error);
}
