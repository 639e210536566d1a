/*
 * Callback for a date result, which VersionEndDateRequest passes as null when none was read, plus
 * a separate no-argument error method.
 */
package com.solmetra.psomobile.server;

import java.util.Date;

public interface VersionDateCallback {
    void onDateReceived(Date date);
    void onError();
}
