/*
 * Starts a Flip3dAnimation on a view. flipIn turns the view from 90 to 0 degrees as it comes
 * forward, and flipOut turns it from 0 to -90 as it recedes. runFlip does the shared setup: it
 * pivots at the screen center, sets a 300 ms accelerating timing and adds the optional listener so
 * onFlipEnd runs once the animation ends.
 */
package com.solmetra.psomobile.animation;

import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

import com.solmetra.psomobile.AppUtils;

/**
 * Helper class for running flip animations.
 */
public class FlipAnimationHelper
{
    /**
     * A callback for code that has to wait until a flip has finished, for example to change
     * content after flipOut.
     */
    public interface FlipListener
    {
        public void onFlipEnd();
    }

    /**
     * Flips in.
     *
     * @param display
     *            The view to apply the flip
     * @param window
     *            The window manager used to get the screen size
     */
    public static void flipIn(View display, WindowManager window)
    {
        flipInThen(display, window, null);
    }

    private static void flipInThen(View display, WindowManager window, final FlipListener listener)
    {
        runFlip(90, 0, false, display, window, listener);
    }

    public static void flipOut(View display, WindowManager window, FlipListener listener)
    {
        runFlip(0, -90, true, display, window, listener);
    }

    private static void runFlip(float start, float end, boolean flipOut, View display,
        WindowManager window, final FlipListener listener)
    {
        // The pivot is half the screen size in view coordinates, so a view smaller than the screen
        // turns around a point away from its own middle.
        final Point size = AppUtils.getScreenSize(window);

        // pick the middle of the screen for the axis
        final float centerX = size.x / 2.0f;
        final float centerY = size.y / 2.0f;
        final float depth = 300.0f;

        Flip3dAnimation animation = new Flip3dAnimation(start, end, centerX, centerY, depth, flipOut);

        animation.reset();
        animation.setDuration(300);
        // fillAfter keeps the last frame applied, so after flipOut the view stays edge-on instead
        // of snapping back.
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        // With a null listener nothing is notified when the flip ends.
        if (listener != null)
        {
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // ignore
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    // ignore
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    listener.onFlipEnd();
                }
            });
        }

        // kick off the animation...
        display.clearAnimation();
        // Clearing first cancels any animation still running on the view before the new flip
        // starts.
        display.startAnimation(animation);
    }
}
