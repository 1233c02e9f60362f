package com.lornelix.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a {@link MapBundle} one level at a time, with overlays over it. Touch moves and zooms the
 * map, a single tap goes to the overlays, and with the compass on the map turns with the device.
 */
public class MapView extends RotateZoomImageView implements SensorEventListener {

    private final MapCamera camera = new MapCamera();
    private final TouchHandler touchHandler;
    private final GestureDetector tapDetector;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private MapController controller;
    private Router router;
    private boolean rotationEnabled;
    private boolean trackingActive;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPosition(new ZoomState());
        camera.setState(getPosition(), getViewport());

        touchHandler = new TouchHandler(context);
        touchHandler.setCamera(camera);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
        // The tap detector reads a copy, as the touch handler moves the event's location into the
        // map's unturned frame, and reads it last, so that a glide a tap starts (a callout's
        // animateTo) replaces the fling the touch handler starts on the same up.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                MotionEvent raw = MotionEvent.obtain(event);
                boolean handled = touchHandler.onTouch(view, event);
                tapDetector.onTouchEvent(raw);
                raw.recycle();
                return handled;
            }
        });
    }

    /**
     * Shows the bundle from level 1 through a new MapController, and routes over it with a new
     * Router.
     */
    @Override
    public void setBundle(MapBundle bundle) {
        super.setBundle(bundle);
        router = new Router(bundle);
        controller = new MapController();
        controller.setMapView(this);
        controller.setScroller(camera);
        controller.setBundle(bundle);
    }

    /**
     * Null until a bundle is set.
     */
    public MapController getMapContoller() {
        return controller;
    }

    /**
     * Null until a bundle is set.
     */
    public Router getRouter() {
        return router;
    }

    /**
     * Shows the level's layer. The level number must be in the bundle.
     */
    void setCurrentLevel(int level) {
        MapLayer layer = getBundle().findLevel(level).getLayer();
        setLevelImage(layer);
        camera.setZoomLimit(layer.getMaxZoom());
    }

    /**
     * Shows the whole level, centred.
     */
    void resetZoomState() {
        camera.reset();
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
        invalidate();
    }

    public int getOverlayCount() {
        return overlays.size();
    }

    public Overlay getOverlay(int index) {
        return overlays.get(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (controller != null) {
            for (Overlay overlay : overlays) {
                overlay.draw(canvas, controller.getCurrentLevel(), this);
            }
        }
    }

    /**
     * Offers the tap, as a level point, to the overlays from the last added down until one takes
     * it.
     */
    private void onTap(float x, float y) {
        if (controller != null) {
            GeoPoint point = getProjection().screenToGeo((int) x, (int) y);
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).hitTest(point, controller.getCurrentLevel(), this)) {
                    break;
                }
            }
        }
    }

    /**
     * Turns the map with the device's heading (on), or back to the level's own orientation (off).
     */
    void setTrackingEnabled(boolean enabled) {
        SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensors.unregisterListener(this);
        trackingActive = false;
        if (enabled) {
            Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            trackingActive = compass != null
                    && sensors.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
        } else {
            setMapRotation(0.0f);
        }
        rotationEnabled = enabled;
    }

    boolean isRotationEnabled() {
        return rotationEnabled;
    }

    boolean isTrackingActive() {
        return trackingActive;
    }

    /**
     * The heading is the device's azimuth, clockwise from north; the level's north-orientation is
     * where north lies on its image, clockwise from up. Turning the map by -(heading +
     * north-orientation) puts north where it lies: facing east (90) on a level with north up (0),
     * the map turns 90 degrees counter-clockwise.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (controller != null) {
            float north = getBundle().findLevel(controller.getCurrentLevel()).getNorthOrientation();
            setMapRotation(-(event.values[0] + north));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
