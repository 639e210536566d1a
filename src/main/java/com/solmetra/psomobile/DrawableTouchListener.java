/*
 * Detects a touch-down on a text view's right compound drawable and hands it to a subclass. The
 * constructor takes that drawable from the view, and setDrawable can replace it.
 */
package com.solmetra.psomobile;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

abstract class DrawableTouchListener implements View.OnTouchListener {

    public DrawableTouchListener(TextView view) {
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
        // drawable. It may be null, and then no touch ever matches.
        Drawable[] drawables = view.getCompoundDrawables();
        if (drawables != null && drawables.length == 4)
            drawable = drawables[2];
    }

    public void setDrawable(Drawable d) { drawable = d; }

    // Reports a press on the right-hand compound drawable, with some slack around it.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is checked. Every other action, and every miss, returns false so the
        // view still handles the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            final int margin = 20;
            Rect bounds = drawable.getBounds();
            // Worked example: width 400, drawable width 48 and right padding 16 accept x from 332
            // to 404. The 20 px margin reaches past the view edge.
            if (x >= (v.getWidth() - bounds.width() - margin) && x <= (v.getWidth() - v.getPaddingRight() + margin)) {
                if (y >= (v.getPaddingTop() - margin) && y <= (v.getHeight() - v.getPaddingBottom()) + margin) {
                    return onDrawableTouched(event);
                }
            }
        }
        return false;
    }

    protected abstract boolean onDrawableTouched(final MotionEvent event);

    private Drawable drawable;
}
