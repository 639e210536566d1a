/*
 * Requests updates for one job only. loadJobIds returns a mutable one-item list, which matters
 * because the parent clears sent ids from it.
 */
package com.solmetra.psomobile.server;

import java.util.ArrayList;
import java.util.List;

public class SingleJobUpdateRequest extends JobUpdatesRequest {
    private final int jobId;

    public SingleJobUpdateRequest(final int jobId, final BooleanCallback callback) {
        super(callback);
        setGroup(2);
        this.jobId = jobId;
    }

    @Override
    protected List<Integer> loadJobIds() {
        final List<Integer> ids = new ArrayList<>(1);
        ids.add(jobId);
        return ids;
    }
}
