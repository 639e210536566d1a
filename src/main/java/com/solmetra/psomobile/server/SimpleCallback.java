/*
 * Callback with a single no-argument completion method and no error path.
 */
package com.solmetra.psomobile.server;

public interface SimpleCallback {

    void onComplete();
}
