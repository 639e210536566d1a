package com.solmetra.psomobile;

/**
 * Text and colours of a ToolTip. Colours are colour values, not resource ids.
 */
public class ToolTipSpec {
    CharSequence text;
    int textColor;
    int backgroundColor;

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }
}
