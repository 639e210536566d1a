package com.solmetra.psomobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A hint shown just below an anchor view, inside a ToolTipRelativeLayout. A tap removes it.
 */
public class ToolTip extends TextView {
    private View anchor;

    public ToolTip(Context context) {
        super(context);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setOnClickListener(v -> {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
        });
    }

    public void attach(ToolTipSpec spec, View anchor) {
        this.anchor = anchor;
        setText(spec.text);
        setTextColor(spec.textColor);
        setBackgroundColor(spec.backgroundColor);
    }

    /**
     * Right edge lined up with the anchor's right edge, top at the anchor's bottom.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View parent = (View) getParent();
        if (anchor == null || parent == null) return;
        int[] anchorPos = new int[2];
        int[] parentPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        parent.getLocationInWindow(parentPos);
        setX(anchorPos[0] - parentPos[0] + anchor.getWidth() - getWidth());
        setY(anchorPos[1] - parentPos[1] + anchor.getHeight());
    }
}
