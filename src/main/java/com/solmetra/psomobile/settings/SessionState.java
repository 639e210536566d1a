/*
 * Process-wide settings held in static fields, with no persistence or locking of their own; the
 * getters read the fields directly. getExpiryInterval maps the stored hour count onto
 * ExpiryInterval, covering 0, 1, 6, 12 and 24. It treats any other value, negative ones included,
 * as NEVER.
 */
package com.solmetra.psomobile.settings;

public class SessionState {
    public static boolean syncAfterActivating;
    public static int expiryHours;
    /**
     * The camera's flash mode. getExpiryInterval ignores this field and works from expiryHours.
     */
    public static FlashMode flashMode;
    public static boolean historyAtLogin;
    public static boolean uploadPhotosWifiOnly;
    public static boolean keepPhotosInGallery;
    public static boolean syncWifiOnly;
    public static boolean syncAtLogin;
    public static boolean onlyActivated;
    public static boolean continuousProximityAlerts;
    public static int autoSyncInterval;

    public static int getAutoSyncInterval() {
        return autoSyncInterval;
    }

    public static boolean isSyncAfterActivating() {
        return syncAfterActivating;
    }

    public static boolean isContinuousProximityAlerts() {
        return continuousProximityAlerts;
    }

    public static ExpiryInterval getExpiryInterval() {
        // Example: an expiryHours of 3 matches no case and falls through to NEVER, the same as 0.
        switch (expiryHours) {
            case 0:
                return ExpiryInterval.NEVER;
            case 1:
                return ExpiryInterval.ONE_HOUR;
            case 6:
                return ExpiryInterval.SIX_HOURS;
            case 12:
                return ExpiryInterval.TWELVE_HOURS;
            case 24:
                return ExpiryInterval.ONE_DAY;
        }
        return ExpiryInterval.NEVER;
    }

    public static boolean isSyncAtLogin() {
        return syncAtLogin;
    }

    public static boolean isSyncWifiOnly() {
        return syncWifiOnly;
    }

    public enum FlashMode {
        FLASH_MODE_AUTO,
        FLASH_MODE_ON,
        FLASH_MODE_OFF
    }
}
