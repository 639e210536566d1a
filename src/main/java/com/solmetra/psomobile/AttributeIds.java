/*
 * Holds a fixed array of four integer attribute resource identifiers.
 */
package com.solmetra.psomobile;

public final class AttributeIds {
    public static final int[] attributes = {
        0x7f0300e4, 0x7f0300e5,
        0x7f0300e6, 0x7f0300e7
    };
};
