/*
 * Callback for a loaded Drawable, adding one method to ErrorCallback.
 */
package com.solmetra.psomobile.server;

import android.graphics.drawable.Drawable;

public interface DrawableCallback extends ErrorCallback {
    void onDrawableLoaded(Drawable drawable);
}
