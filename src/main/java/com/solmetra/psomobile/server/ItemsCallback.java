/*
 * Callback that receives OutboundMessage items keyed by int, alongside ErrorCallback's error path.
 */
package com.solmetra.psomobile.server;

import android.util.SparseArray;

import com.solmetra.psomobile.data.OutboundMessage;

public interface ItemsCallback extends ErrorCallback {
    void onItemsLoaded(SparseArray<OutboundMessage> items);
}
