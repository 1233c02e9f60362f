/*
 * Drives a MapView showing Bundles.twoFloors() through fitting, level switching, drag and fling,
 * pinch, two-finger tap, controller calls and compass turns. Drawn pixels are checked through
 * OverlaysTest.shot, and positions through the view's projection. Before each touch, send advances
 * the main looper by 16 ms, so gestures get frame-like timing and any frames posted in between
 * run. idle lets timed animations finish. show sets the bundle field, which the tests use to look
 * up points by id.
 */
package com.lornelix.mapsdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/**
 * The map view with Bundles.twoFloors(): level 1 is red 512 x 256 tiles, level 2 a blue 400 x 200
 * image. Both are twice as wide as high, so at zoom 1 they fill the view's width, centred.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class MapViewTest {

    /**
     * ACTION_POINTER_DOWN with pointer index 1 in its index bits means the second finger going
     * down; SECOND_UP is the same for it lifting.
     */
    private static final int SECOND_DOWN =
            MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP =
            MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapBundle bundle;
    /**
     * Holds the current gesture's down time. It is set on ACTION_DOWN and reused by every later
     * event of the gesture, as MotionEvent expects.
     */
    private long downTime;

    @Test
    public void showsLevelOneFittedThenLevelTwo() throws Exception {
        MapView v = show();
        int w = v.getWidth();
        int h = v.getHeight();
        // At zoom 1 the 2:1 level fills the width w and is w/2 tall, centred, so its top edge is
        // at h/2 - w/4. A 480 x 800 view would give a top of 280.
        int top = h / 2 - w / 4;
        Bitmap b = OverlaysTest.shot(v);
        assertEquals(Color.RED, b.getPixel(w / 2, h / 2));
        assertEquals(Color.RED, b.getPixel(2, h / 2));
        assertEquals(Color.RED, b.getPixel(w - 3, h / 2));
        assertEquals(Color.RED, b.getPixel(w / 2, top + 3));
        // Three pixels above the top edge and three below the bottom edge (h - top), nothing is
        // drawn, so the pixel reads 0.
        assertEquals(0, b.getPixel(w / 2, top - 3));
        assertEquals(0, b.getPixel(w / 2, h - top + 3));

        assertEquals(2, v.getMapContoller().getLevelCount());
        v.getMapContoller().setCurrentLevel(2);
        assertEquals(Color.BLUE, OverlaysTest.shot(v).getPixel(w / 2, h / 2));
    }

    /**
     * Past the touch slop the map follows the finger; lifted while moving, it glides on and
     * springs back until the centre is on the level again (unbounded, this fling would end with
     * the centre about two level widths to the right).
     */
    @Test
    public void dragPansAndFlingGlidesBackInsideTheLevel() throws Exception {
        MapView v = show();
        int y = v.getHeight() / 2;
        // (256, 128) is the centre of the 512 x 256 level 1.
        GeoPoint p = new GeoPoint(256, 128);
        send(v, MotionEvent.ACTION_DOWN, 200, y);
        // The first move only gets past the touch slop, and start is read after it. The asserted
        // shift of 90 px left and 60 px down is then just the three later moves of 30 px left and
        // 20 px down each.
        send(v, MotionEvent.ACTION_MOVE, 170, y + 20);
        Point start = screen(v, p);
        for (int i = 2; i <= 4; i++) {
            send(v, MotionEvent.ACTION_MOVE, 200 - 30 * i, y + 20 * i);
        }
        Point dragged = screen(v, p);
        assertAt(start.x - 90, start.y + 60, dragged);

        // Lifting while the finger is still moving at 30 px and 20 px a frame starts a fling in
        // the drag's direction.
        send(v, MotionEvent.ACTION_UP, 80, y + 80);
        idle(48);
        Point gliding = screen(v, p);
        // After 48 ms of gliding the point has travelled more than 20 px further left and 10 px
        // further down.
        assertTrue(gliding.x < dragged.x - 20 && gliding.y > dragged.y + 10);
        idle(5000);
        ZoomState state = v.getPosition();
        // Pan values between 0 and 1 on both axes mean the view's centre lies on the level again.
        assertTrue("centre x " + state.getPanX(), state.getPanX() >= 0 && state.getPanX() <= 1);
        assertTrue("centre y " + state.getPanY(), state.getPanY() >= 0 && state.getPanY() <= 1);
    }

    /**
     * The fingers move apart diagonally about a fixed focus, from the detector's minimum span
     * (170 px here) to 270 px; the zoom follows the span once the detector has begun (210 px).
     */
    @Test
    public void pinchZoomsAboutItsFocus() throws Exception {
        MapView v = show();
        int fx = v.getWidth() / 2 + 20;
        int fy = v.getHeight() / 2 - 40;
        GeoPoint focus = v.getProjection().screenToGeo(fx, fy);
        // The first finger sits at offset d = 85 along a 3:4:5 direction (51 = 85·3/5, 68 =
        // 85·4/5). Adding the second finger at the mirror point puts the focus at (fx, fy) with a
        // span of 170 px.
        send(v, MotionEvent.ACTION_DOWN, fx - 51, fy - 68);
        // d runs 85, 95, ..., 135, so the span grows from 170 to 270 px in 20 px steps, and the
        // mirrored fingers keep their midpoint on the focus.
        for (int d = 85; d <= 135; d += 10) {
            int dx = d * 3 / 5;
            int dy = d * 4 / 5;
            send(v, d == 85 ? SECOND_DOWN : MotionEvent.ACTION_MOVE, fx - dx, fy - dy, fx + dx, fy + dy);
        }
        // 81 and 108 are the offsets for d = 135, so lifting repeats the last positions and adds
        // no movement.
        send(v, SECOND_UP, fx - 81, fy - 108, fx + 81, fy + 108);
        send(v, MotionEvent.ACTION_UP, fx - 81, fy - 108);
        idle(2000);

        float zoom = v.getPosition().getZoom();
        // From the detector's start at 210 px to the final 270 px, the ratio is 270 / 210 ≈ 1.29,
        // which lies inside the asserted 1.2 to 1.4.
        assertTrue("zoom " + zoom, zoom > 1.2f && zoom < 1.4f);
        // Zooming about the focus keeps the level point that was under it at the same screen spot.
        assertAt(fx, fy, screen(v, focus));
    }

    /** Two fingers down and up without moving halve the zoom over a few frames. */
    @Test
    public void twoFingerTapZoomsOutSmoothly() throws Exception {
        MapView v = show();
        // Starting at zoom 2 leaves room to halve down to the fitted zoom of 1.
        v.getMapContoller().setZoom(2);
        int x = v.getWidth() / 2;
        int y = v.getHeight() / 2;
        send(v, MotionEvent.ACTION_DOWN, x - 100, y);
        send(v, SECOND_DOWN, x - 100, y, x + 100, y);
        send(v, SECOND_UP, x - 100, y, x + 100, y);
        send(v, MotionEvent.ACTION_UP, x - 100, y);
        float zoom = v.getPosition().getZoom();
        // Just after the gesture only part of the zoom-out has run. One step of 0.5^(1/5) ≈ 0.87
        // from 2, for example, gives about 1.74.
        assertTrue("zoom " + zoom, zoom > 1.1f && zoom < 1.9f);
        idle(200);
        // After 200 ms every step has run, and 2 × 0.5 = 1.
        assertEquals(1.0f, v.getPosition().getZoom(), 1e-3f);
    }

    @Test
    public void controllerCentresGlidesAndZoomsWithinTheLayerLimit() throws Exception {
        MapView v = show();
        MapController c = v.getMapContoller();
        int w = v.getWidth();
        int h = v.getHeight();
        MapPoint one = bundle.findById(1);
        MapPoint three = bundle.findById(3);

        // setCenter moves the view at once, while animateTo below only starts a glide.
        c.setCenter(three);
        assertAt(w / 2, h / 2, screen(v, three));

        c.animateTo(one);
        // Point 1 has the same y, 64, as point 3, so just as the glide starts it is still on the
        // centre row.
        assertEquals(h / 2, screen(v, one).y, 1);
        idle(3000);
        // After the glide, point 1 sits at the horizontal centre but at 0.7 of the height rather
        // than in the middle.
        assertAt(w / 2, Math.round(0.7f * h), screen(v, one));

        // Points 1 and 3 are 384 level units apart along x. Their screen distance at the fitted
        // zoom must double at zoom 2.
        float fitted = screen(v, three).x - screen(v, one).x;
        c.setZoom(2);
        assertEquals(2 * fitted, screen(v, three).x - screen(v, one).x, 2);
        // Asking for 10 on level 1 stops at 2, and asking for 0.5 stops at the fitted 1. On level
        // 2 the SingleImageLayer limit of 4 applies instead.
        c.setZoom(10);
        assertEquals(2.0f, v.getPosition().getZoom(), 1e-4f);
        c.setZoom(0.5f);
        assertEquals(1.0f, v.getPosition().getZoom(), 1e-4f);

        c.setCurrentLevel(2);
        c.setZoom(10);
        assertEquals(4.0f, v.getPosition().getZoom(), 1e-4f);
    }

    /**
     * Heading 60 on level 1 (north-orientation 30) turns the map 90 degrees counter-clockwise: the
     * level's top-left corner, left of and above the centre, moves to left of and below it. The
     * projection and the drawing agree before, during and after the turn.
     */
    @Test
    public void compassTurnsTheDrawnMapAndTheProjection() throws Exception {
        MapView v = show();
        MapController c = v.getMapContoller();
        c.setCompassEnabled(true);
        // With no orientation sensor registered yet, enabling the compass leaves hasCompass false.
        assertFalse("no orientation sensor yet", c.hasCompass());

        ShadowSensorManager sm = shadowOf((SensorManager) v.getContext().getSystemService(Context.SENSOR_SERVICE));
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        c.setCenter(bundle.findById(1));
        Point corner = screen(v, new GeoPoint(0, 0));
        assertProjectionMatchesDrawing(v);

        // Enabling again after the sensor exists makes the compass take effect.
        c.setCompassEnabled(true);
        assertTrue(c.hasCompass());
        assertTrue(c.isCompassEnabled());
        heading(sm, 60);
        int cx = v.getWidth() / 2;
        int cy = v.getHeight() / 2;
        // A 90-degree counter-clockwise turn about (cx, cy), with screen y pointing down, maps an
        // offset (dx, dy) to (dy, -dx). That is why the expected x uses the old y offset and the
        // expected y the negated old x offset.
        assertAt(cx + (corner.y - cy), cy - (corner.x - cx), screen(v, new GeoPoint(0, 0)));
        assertProjectionMatchesDrawing(v);

        c.setCompassEnabled(false);
        // With the compass off, a new heading leaves the map as it was before the turn.
        heading(sm, 60);
        assertFalse(c.hasCompass());
        assertFalse(c.isCompassEnabled());
        assertAt(corner.x, corner.y, screen(v, new GeoPoint(0, 0)));
        assertProjectionMatchesDrawing(v);
    }

    /**
     * Just inside the level's top-left corner is red, just outside is clear, and screenToGeo
     * undoes geoToScreen.
     */
    private void assertProjectionMatchesDrawing(MapView v) {
        Bitmap b = OverlaysTest.shot(v);
        // Each probe is {x, y, expected colour}, with level coordinates 6 units from the corner
        // (0, 0). Only the probe inside the level reads red.
        int[][] probes = { {6, 6, Color.RED}, {-6, -6, 0}, {6, -6, 0}, {-6, 6, 0} };
        for (int[] probe : probes) {
            Point s = screen(v, new GeoPoint(probe[0], probe[1]));
            assertEquals("at " + probe[0] + "," + probe[1], probe[2], b.getPixel(s.x, s.y));
        }
        Point s = screen(v, new GeoPoint(256, 64));
        GeoPoint back = v.getProjection().screenToGeo(s.x, s.y);
        // A 1.5-unit tolerance allows for geoToScreen rounding to whole pixels.
        assertEquals(256, back.getX(), 1.5f);
        assertEquals(64, back.getY(), 1.5f);
    }

    private MapView show() throws Exception {
        // OverlaysTest.showTwoFloors builds the bundle under the temporary folder, and the view's
        // bundle is kept for looking up points.
        MapView v = OverlaysTest.showTwoFloors(tmp.getRoot());
        bundle = v.getBundle();
        return v;
    }

    private static Point screen(MapView v, GeoPoint p) {
        return v.getProjection().geoToScreen(p, null);
    }

    private static void assertAt(int x, int y, Point p) {
        // Each coordinate may be off by 1 px.
        assertEquals("x of " + p, x, p.x, 1);
        assertEquals("y of " + p, y, p.y, 1);
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within ms, which drives posted animations and
        // smooth-zoom frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void heading(ShadowSensorManager sm, float azimuth) {
        // values[0] of an orientation event is the azimuth. idle(0) afterwards runs anything the
        // listener posted.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {azimuth, 0, 0}).build());
        idle(0);
    }

    /** Sends a touch 16 ms after the previous one; xy holds x, y per pointer. */
    private void send(MapView v, int action, float... xy) {
        // Spaces events 16 ms apart and lets frames posted by the previous event run.
        idle(16);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array position, so the first finger keeps id 0 and the second id
            // 1 throughout a gesture.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Builds an event with n finger pointers from a touchscreen, sharing the gesture's down
        // time.
        MotionEvent e = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
