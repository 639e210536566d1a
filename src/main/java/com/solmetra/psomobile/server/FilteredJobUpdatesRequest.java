package com.solmetra.psomobile.server;

import java.util.List;

/**
 * Job updates limited to the job ids that getJobIdsForAddress returns for serviceId.
 */
public class FilteredJobUpdatesRequest extends JobUpdatesRequest {
    private final int serviceId;

    public FilteredJobUpdatesRequest(final int serviceId, final BooleanCallback callback) {
        super(callback);
        setGroup(2);
        this.serviceId = serviceId;
    }

    @Override
    protected List<Integer> loadJobIds() {
        return getSession().getJobDatabase().getJobIdsForAddress(serviceId);
    }
}
