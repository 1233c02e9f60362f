package com.lornelix.mapsdk.map;

import android.os.Handler;

/**
 * Zoom steps spread over a few frames.
 */
final class ScaleUtils {

    private static final int FRAMES = 5;
    private static final int FRAME_MS = 16;

    private ScaleUtils() {
    }

    /**
     * Zooms by scale about the focus pixel in FRAMES equal steps, one a frame on the handler. A
     * scale of 0.5 over 5 frames zooms by 0.5^(1/5), about 0.87, each frame.
     */
    static void smoothScale(final MapCamera camera, Handler handler, float scale,
                            float focusX, int viewWidth, float focusY, int viewHeight) {
        final float step = (float) Math.pow(scale, 1.0 / FRAMES);
        final float fx = focusX / viewWidth;
        final float fy = focusY / viewHeight;
        for (int i = 1; i <= FRAMES; i++) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    camera.zoom(step, fx, fy);
                }
            }, i * FRAME_MS);
        }
    }
}
