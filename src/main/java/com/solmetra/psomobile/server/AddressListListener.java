package com.solmetra.psomobile.server;

import java.util.Date;
import java.util.List;

/**
 * Receives the photo upload history that PhotoHistoryRequest loads.
 */
public interface AddressListListener {

    /**
     * One uploaded photo with the address it was taken at.
     */
    class HistoryItem {
        public int photoId;
        public int caseId;
        public int addressId;
        public String address1;
        public String address2;
        public String addressCity;
        public String addressState;
        public Date photoSubmittedOn;
        public Date photoTakenOn;
    }

    void onHistoryReceived(List<HistoryItem> items);

    void onHistoryFailed(String message);
}
