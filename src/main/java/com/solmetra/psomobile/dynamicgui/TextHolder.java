/*
 * Something that can set and return a text string.
 */
package com.solmetra.psomobile.dynamicgui;

public interface TextHolder {
    void setText(String text);
    String getText();
}
