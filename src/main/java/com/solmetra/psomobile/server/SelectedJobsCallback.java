/*
 * Callback that hands over a list of selected job ids, extending ErrorCallback.
 */
package com.solmetra.psomobile.server;

import java.util.List;

public interface SelectedJobsCallback extends ErrorCallback {

    void onJobsSelected(List<Integer> selectedJobs);
}
