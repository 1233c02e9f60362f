/*
 * Turns raw touches on a RotateZoomImageView into MapCamera pans, flings and zooms. Each event
 * goes first to the scale detector, whose callbacks zoom about the pinch focus. The event is then
 * mapped through the view's projection matrix before single-finger movement is classified. A
 * gesture stays undecided until the finger passes the touch slop, then pans, and flings with the
 * tracked velocity when lifted.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

class TouchHandler implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int maxFlingVelocity;
    private float downX, downY;
    private float previousX, previousY;

    private enum GestureState {UNDEFINED, PAN, ZOOM}

    private int viewWidth;
    private int viewHeight;

    private GestureState state = GestureState.UNDEFINED;
    private final ScaleGestureDetector scaleDetector;
    private final Handler handler;
    /**
     * Starts as a fresh MapCamera, which setCamera replaces with the camera the caller drives.
     */
    private MapCamera camera;

    public TouchHandler(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, this);
        camera = new MapCamera();
        handler = new Handler();
    }

    public void setCamera(MapCamera cam) {
        this.camera = cam;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Cached for onScale, which receives no view, so it can turn focus pixels into fractions
        // of the view.
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();

        try {
            // Runs on the unmapped event, so onScale sees screen coordinates. An
            // IllegalArgumentException from the detector is ignored and the event is still
            // handled.
            scaleDetector.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
        }

        // Y is negated on the way into the projection matrix and again on the way out. setLocation
        // rewrites the event itself, so the velocity tracker and the switch below read mapped
        // coordinates.
        float[] loc = new float[]{event.getX(), -event.getY()};

        ((RotateZoomImageView) view).getProjection().getMatrix().mapPoints(loc);

        event.setLocation(loc[0], -loc[1]);
        // Pointer down and pointer up actions match none of the cases below, so they reach
        // default.
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);

        // A second finger locks the view, and an ACTION_UP with one pointer unlocks it.
        if (event.getPointerCount() > 1) {
            ((RotateZoomImageView) view).setLocked(true);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                camera.stop();
                downX = x;
                downY = y;
                previousX = x;
                previousY = y;
                break;

            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    ((RotateZoomImageView) view).setLocked(false);
                }

                if (state == GestureState.PAN) {
                    // Velocity in pixels per second, capped at the system's maximum fling speed.
                    // It is then divided by the view size into view widths or heights per second
                    // and negated, as pan is.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    camera.fling(
                            -velocityTracker.getXVelocity() / view.getWidth(),
                            -velocityTracker.getYVelocity() / view.getHeight());
                } else if (event.getPointerCount() == 2) {
                    camera.zoom(0.5f, 0.0f, 0.0f);
                } else {
                    camera.fling(0.0f, 0.0f);
                }

                velocityTracker.recycle();
                velocityTracker = null;
                state = GestureState.UNDEFINED;
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = (x - previousX) / view.getWidth();
                float dy = (y - previousY) / view.getHeight();

                if (state == GestureState.ZOOM) {
                    // onScale zooms about the focus; the fingers neither pan nor zoom again here.
                } else if (state == GestureState.PAN) {
                    camera.pan(-dx, -dy);
                } else {
                    float deltaX = downX - x;
                    float deltaY = downY - y;
                    float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

                    // With a slop of 16, a move of 10 by 13 pixels from the down point (about
                    // 16.4) starts a pan. That move does not pan by itself.
                    if (distance >= touchSlop) {
                        state = GestureState.PAN;
                    }
                }

                previousX = x;
                previousY = y;
                break;

            default:
                // Fingers lifted with no pan or pinch since the last one went down: a two-finger
                // tap zooms out about the first finger.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        && state == GestureState.UNDEFINED) {
                    ScaleUtils.smoothScale(camera, handler, 0.5f, x, viewWidth, y, viewHeight);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                state = GestureState.UNDEFINED;
                break;

        }

        return true;
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The focus is divided by the cached view size, so a focus of (540, 960) in a 1080 by 1920
        // view zooms about (0.5, 0.5).
        camera.zoom(detector.getScaleFactor(), detector.getFocusX() / viewWidth, detector.getFocusY() / viewHeight);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        state = GestureState.ZOOM;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // onTouch ends the gesture when a finger lifts.
    }
}
