/*
 * Holds a single fixed integer resource identifier as a constant.
 */
package com.solmetra.psomobile;

public final class ResourceIds {
    public static final int resourceId = 0x7f080102;
};
