/*
 * Receives either a loaded list of job lookup entries or an error message.
 */
package com.solmetra.psomobile.server;

import java.util.List;

public interface ServiceListener extends ErrorCallback {
    void onJobsError(String errorMessage);

    void onJobsLoaded(final List<com.solmetra.psomobile.data.LookupEntry> jobs);
}
