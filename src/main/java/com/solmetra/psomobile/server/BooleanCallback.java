/*
 * Declares a callback that receives a single boolean result.
 */
package com.solmetra.psomobile.server;

public interface BooleanCallback {
    void onResult(boolean result);
}
