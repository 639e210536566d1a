/*
 * Computes each frame of a flip around the Y axis. applyTransformation blends the angle between
 * the two degree values and pushes the view along Z by a share of depth. It then turns the camera
 * state into a matrix centered on the pivot. The Camera is built in initialize, which the
 * animation framework calls before any frame, so frames depend on it.
 */
package com.solmetra.psomobile.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view around the Y axis, moving it in depth while it turns.
 */
class Flip3dAnimation extends Animation
{
    private final float fromDegrees;
    private final float toDegrees;
    private final float depth;
    private final float pivotX;
    private final float pivotY;
    private final boolean reverse;
    private Camera camera;

    public Flip3dAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY,
        float depth, boolean flipOut)
    {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = flipOut;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        final float fromDegrees = this.fromDegrees;
        // The blend is linear: from 90 to 0 at interpolatedTime 0.5 gives 45 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final float centerX = pivotX;
        final float centerY = pivotY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        // Saving and restoring leaves the camera unchanged between frames, so each frame starts
        // from the same state.
        camera.save();

        // A flip-out starts flat and recedes to depth, while a flip-in starts at depth and comes
        // forward to 0.
        if (reverse)
        {
            camera.translate(0, 0, depth * interpolatedTime);
        }
        else
        {
            camera.translate(0, 0, depth * (1.0f - interpolatedTime));
        }

        camera.rotateY(degrees);

        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the camera matrix and back after it makes the view
        // turn around the pivot instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
