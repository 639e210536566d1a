/*
 * Declares callbacks for completion and for a warning text.
 */
package com.solmetra.psomobile.server;

public interface StatusCallback {
    void onComplete();

    void onWarning(String info);
}
