package com.nortalin.usbcamera.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's screen surface, which Robolectric leaves out. The holder reports the
 * surface created once the attached view is laid out with a size, and destroyed when the view is
 * detached; lockCanvas() draws into a bitmap of the view's size and unlockCanvasAndPost() makes it
 * what the screen shows.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private boolean created;
    private volatile Bitmap screen;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Bitmap buffer;

        @Override
        public Canvas lockCanvas() {
            buffer = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(buffer);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            screen = buffer;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (!created && view.getWidth() > 0) {
                created = true;
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    // Only surfaceCreated is called here; a real SurfaceView also calls
                    // surfaceChanged with the format and size right after it.
                    callback.surfaceCreated(holder);
                }
            }
            return true;
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (created) {
            created = false;
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The last bitmap posted to the screen, or null before the first. */
    public Bitmap getScreen() {
        return screen;
    }
}
