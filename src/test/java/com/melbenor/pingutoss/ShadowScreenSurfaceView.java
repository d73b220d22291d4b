/*
 * Gives SurfaceView under Robolectric a holder whose lockCanvas draws into a small bitmap the
 * tests can read.
 */
package com.melbenor.pingutoss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A surface whose canvas draws into {@link #screen}, where Robolectric's canvas would be null. */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    /**
     * A 4x4 ARGB bitmap; every lockCanvas wraps it in a new Canvas, so the tests see the last
     * drawing at pixel (0,0).
     */
    final Bitmap screen = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
