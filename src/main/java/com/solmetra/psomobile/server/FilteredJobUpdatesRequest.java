package com.solmetra.psomobile.server;

import java.util.List;

/**
 * Job updates limited to the job ids that getJobIdsForAddress returns for addressId.
 */
public class FilteredJobUpdatesRequest extends JobUpdatesRequest {
    private final int addressId;

    public FilteredJobUpdatesRequest(final int addressId, final BooleanCallback callback) {
        super(callback);
        setGroup(2);
        this.addressId = addressId;
    }

    @Override
    protected List<Integer> loadJobIds() {
        return getSession().getJobDatabase().getJobIdsForAddress(addressId);
    }
}
