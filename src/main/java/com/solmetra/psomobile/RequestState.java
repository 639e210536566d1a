package com.solmetra.psomobile;

import com.solmetra.psomobile.data.ServiceAddress;

/**
 * Selected, start and end flags of one address in a route; all three start false.
 */
class RequestState {
    final ServiceAddress owner;
    public boolean isSelected, isStart, isEnd;

    public RequestState(ServiceAddress owner) {
        this.isSelected = this.isStart = this.isEnd = false;
        this.owner = owner;
    }
}
