/*
 * Single outcome callback: a success flag plus an error message.
 */
package com.solmetra.psomobile.server;

public interface ResultCallback {
    void onResult(final boolean isSuccess, final String errorMessage);
}
