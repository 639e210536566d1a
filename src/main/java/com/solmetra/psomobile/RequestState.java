package com.solmetra.psomobile;

import com.solmetra.psomobile.data.ServiceAddress;

/**
 * Busy, pending and done flags for a request tied to one address; all three start false.
 */
class RequestState {
    final ServiceAddress owner;
    public boolean isBusy, isPending, isDone;

    public RequestState(ServiceAddress owner) {
        this.isBusy = this.isPending = this.isDone = false;
        this.owner = owner;
    }
}
