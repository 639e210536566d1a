/*
 * Callback signalled without a payload once jobs have loaded, extending ErrorCallback.
 */
package com.solmetra.psomobile.server;

public interface JobsLoadedCallback extends ErrorCallback {

    void onJobsLoaded();
}
