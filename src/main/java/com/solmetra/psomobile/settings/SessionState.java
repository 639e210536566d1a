package com.solmetra.psomobile.settings;

/**
 * Process-wide state held in unsynchronized static fields; every reader and writer shares the same
 * values.
 */
public class SessionState {
    public static boolean active;
    public static int expiryHours;
    /**
     * The type here is FlashMode. getExpiryInterval ignores this field and works from expiryHours.
     */
    public static FlashMode expiryInterval;
    public static boolean locked;
    public static boolean paused;
    public static boolean ready;
    public static boolean secure;
    public static boolean synced;
    public static boolean verified;
    public static boolean visible;
    public static int count;

    public static int getCount() {
        return count;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static ExpiryInterval getExpiryInterval() {
        // Only 0, 1, 6, 12 and 24 are recognised; any other hour count falls back to NEVER.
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

    public static boolean isSynced() {
        return synced;
    }

    public static boolean isSecure() {
        return secure;
    }

    public enum FlashMode {
        FLASH_MODE_AUTO,
        FLASH_MODE_ON,
        FLASH_MODE_OFF
    }
}
