package com.solmetra.psomobile;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Fed every touch of a screen, it reports vertical drags to its listener as the distance moved
 * since the last event, prevY - curY: positive while the finger moves up. It never consumes an
 * event.
 */
public class AddressSwipeHandler implements View.OnTouchListener {

    public interface ScrollListener {
        void onScroll(float yDiff);
    }

    private final ScrollListener listener;
    private final int touchSlop;
    private float startX, startY, prevY;
    private boolean dragging;

    public AddressSwipeHandler(Context context, ScrollListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The view may be null. Raw coordinates are used, so moving the panel does not change the
     * measured distance.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                prevY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag counts once it leaves the slop and is more vertical than horizontal.
                if (!dragging && Math.abs(y - startY) > touchSlop
                        && Math.abs(y - startY) > Math.abs(x - startX)) {
                    dragging = true;
                }
                if (dragging) {
                    listener.onScroll(prevY - y);
                }
                prevY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return false;
    }
}
