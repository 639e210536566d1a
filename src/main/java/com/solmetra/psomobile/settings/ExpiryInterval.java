/*
 * Session expiry choices that SessionState.getExpiryInterval maps from a number of hours.
 */
package com.solmetra.psomobile.settings;

public enum ExpiryInterval {
    NEVER,
    ONE_HOUR,
    SIX_HOURS,
    TWELVE_HOURS,
    ONE_DAY
}
