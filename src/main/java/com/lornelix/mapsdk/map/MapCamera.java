package com.lornelix.mapsdk.map;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Observable;
import java.util.Observer;

/**
 * Moves the map by changing a ZoomState as ImageZoomView.onDraw reads it: the view centre shows
 * the level point (getPanX() x width, getPanY() x height), and computeScaleX and
 * computeScaleY over the viewport are the x and y scales there, 1 when the level's width (or
 * height) just fills the view. Offsets are fractions of the view. Zoom 1 fits the whole level;
 * zoom runs from 1 to the layer's maximum.
 */
class MapCamera implements Observer {

    private static final float MIN_ZOOM = 1.0f;
    private static final int FRAME_MS = 16;
    /** Per second: a glide loses about 98% of its speed each second. */
    private static final float FRICTION = 4.0f;
    private static final float STIFFNESS = 100.0f;
    private static final float DAMPING_RATIO = 1.0f;
    /** In level fractions (per second). */
    private static final float REST_VELOCITY = 0.01f;
    private static final float REST_DISTANCE = 0.001f;

    private ZoomState state = new ZoomState();
    private MapViewport viewport = new MapViewport();
    private float maxZoom = MIN_ZOOM;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SpringAnimator animatorX = new SpringAnimator();
    private final SpringAnimator animatorY = new SpringAnimator();
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            stepAnimation();
        }
    };

    public MapCamera() {
        animatorX.setSpring(STIFFNESS, DAMPING_RATIO);
        animatorY.setSpring(STIFFNESS, DAMPING_RATIO);
    }

    /**
     * The state to move and the viewport whose sizes it is read against. The camera follows the
     * viewport's changes of size.
     */
    void setState(ZoomState state, MapViewport viewport) {
        this.state = state;
        this.viewport.deleteObserver(this);
        this.viewport = viewport;
        viewport.addObserver(this);
        update(viewport, null);
    }

    /**
     * The largest zoom, the layer's getMaxZoom(); never below 1. A larger zoom is cut to it.
     */
    void setZoomLimit(float maxZoom) {
        this.maxZoom = Math.max(MIN_ZOOM, maxZoom);
        state.setZoom(Math.min(state.getZoom(), this.maxZoom));
    }

    /**
     * Shows the whole level, centred.
     */
    void reset() {
        stop();
        state.setZoom(MIN_ZOOM);
        state.setPanX(0.5f);
        state.setPanY(0.5f);
        state.notifyObservers();
    }

    /**
     * Sets the scale divisor to the ratio at which the level fits the view, so that zoom 1 shows it
     * whole: a 1000 x 500 level in a 400 x 400 view fits at 400 / 1000 = 0.4.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (viewport.getViewWidth() > 0 && viewport.getViewHeight() > 0
                && viewport.getImageWidth() > 0 && viewport.getImageHeight() > 0) {
            state.setScaleDivisor(Math.min(viewport.getViewWidth() / viewport.getImageWidth(),
                    viewport.getViewHeight() / viewport.getImageHeight()));
        }
    }

    /**
     * Moves the centre by fx view widths and fy view heights. At x scale 2, fx 0.5 moves it a
     * quarter of the level's width.
     */
    public void pan(float fx, float fy) {
        state.setPanX(state.getPanX() + fx / state.computeScaleX(viewport));
        state.setPanY(state.getPanY() + fy / state.computeScaleY(viewport));
        state.notifyObservers();
    }

    /**
     * Ends any glide and moves the centre as pan does.
     */
    public void scrollTo(float fx, float fy) {
        stop();
        pan(fx, fy);
    }

    /**
     * Glides the centre by fx view widths and fy view heights: a spring pulls it to the target.
     */
    public void scrollToAnimated(float fx, float fy) {
        float x = state.getPanX() + fx / state.computeScaleX(viewport);
        float y = state.getPanY() + fy / state.computeScaleY(viewport);
        startAnimation(0, 0, x, x, y, y);
    }

    /**
     * Multiplies the zoom by factor, within the limits, about the point at fx, fy of the view,
     * which stays where it is. A point u of the level shows at fraction 0.5 + (u - centre) x scale,
     * so the centre moves by (fx - 0.5) x (1 / old scale - 1 / new scale).
     */
    public void zoom(float factor, float fx, float fy) {
        float oldScaleX = state.computeScaleX(viewport);
        float oldScaleY = state.computeScaleY(viewport);
        state.setZoom(Math.max(MIN_ZOOM, Math.min(maxZoom, state.getZoom() * factor)));
        float scaleX = state.computeScaleX(viewport);
        float scaleY = state.computeScaleY(viewport);
        state.setPanX(state.getPanX() + (fx - 0.5f) * (1.0f / oldScaleX - 1.0f / scaleX));
        state.setPanY(state.getPanY() + (fy - 0.5f) * (1.0f / oldScaleY - 1.0f / scaleY));
        state.notifyObservers();
    }

    /**
     * Glides the centre at vx view widths and vy view heights per second, slowed by friction; a
     * spring pulls it back while it is off the level.
     */
    public void fling(float vx, float vy) {
        startAnimation(vx / state.computeScaleX(viewport), vy / state.computeScaleY(viewport),
                0.0f, 1.0f, 0.0f, 1.0f);
    }

    /**
     * Ends a glide where it is.
     */
    public void stop() {
        handler.removeCallbacks(step);
    }

    private void startAnimation(float vx, float vy, float left, float right, float top, float bottom) {
        stop();
        long now = SystemClock.uptimeMillis();
        animatorX.setState(state.getPanX(), vx, now);
        animatorX.setLowerBound(left);
        animatorX.setUpperBound(right);
        animatorX.setFriction(FRICTION);
        animatorY.setState(state.getPanY(), vy, now);
        animatorY.setLowerBound(top);
        animatorY.setUpperBound(bottom);
        animatorY.setFriction(FRICTION);
        handler.postDelayed(step, FRAME_MS);
    }

    /**
     * Advances both springs to now. At rest the centre is put inside the bounds, which for a
     * scroll is the target itself.
     */
    private void stepAnimation() {
        long now = SystemClock.uptimeMillis();
        animatorX.update(now);
        animatorY.update(now);
        float x = animatorX.getPosition();
        float y = animatorY.getPosition();
        boolean atRest = animatorX.isAtRest(REST_VELOCITY, REST_DISTANCE)
                && animatorY.isAtRest(REST_VELOCITY, REST_DISTANCE);
        if (atRest) {
            x = Math.max(animatorX.lowerBound, Math.min(animatorX.upperBound, x));
            y = Math.max(animatorY.lowerBound, Math.min(animatorY.upperBound, y));
        } else {
            handler.postDelayed(step, FRAME_MS);
        }
        state.setPanX(x);
        state.setPanY(y);
        state.notifyObservers();
    }
}
