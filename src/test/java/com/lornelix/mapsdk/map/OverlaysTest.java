/*
 * Robolectric tests that lay a MapView out in a real Activity, drive it with synthetic taps and
 * then check drawn pixels, popup contents and overlay callbacks for the itemized, callout and
 * custom route overlays. Each test gets a fresh view from setUp over a new temporary folder.
 * Screen positions always come from the view's projection, so taps and pixel reads follow the map
 * wherever it is centred, and native graphics mode makes the pixels real renderings. The public
 * static helpers are reused by the shopping overlay tests.
 */
package com.lornelix.mapsdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Overlays in a map view showing level 1 of {@link Bundles#twoFloors()}; the helpers serve the
 * shopping overlay tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest {

    /**
     * Gives each test its own folder, which is handed to Bundles.parse when the view is built.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt before every test, so overlays added in one test never reach another.
     */
    private MapView view;

    @Before
    public void setUp() throws Exception {
        view = showTwoFloors(tmp.newFolder());
    }

    @Test
    public void itemizedOverlayDrawsAndTakesTapsOnItemsOfTheCurrentLevel() {
        // Collects the indices passed to onTap; -1 marks an element seen while iterating.
        final List<Integer> taps = new ArrayList<Integer>();
        ItemizedOverlay<Item> overlay = new ItemizedOverlay<Item>() {
            @Override
            protected boolean onTap(int index) {
                taps.add(index);
                return true;
            }
        };
        // Iterating the still empty overlay must yield nothing, otherwise the later isEmpty check
        // fails.
        for (Item item : overlay) {
            taps.add(-1);
        }
        // Point 7 is added first, so its item has index 0 and point 1's item has index 1.
        overlay.add(new Item(point(view, 7)));
        overlay.add(new Item(point(view, 1)));
        view.addOverlay(overlay);
        // Items with no drawable of their own and no default are neither drawn nor tapped.
        tap(view, point(view, 1));
        assertTrue(taps.isEmpty());

        // Once a default drawable is set, point 1 reads green, while point 7 still reads red, so
        // the item there is not drawn on this level.
        overlay.setDrawable(marker(Color.GREEN));
        assertEquals(Color.GREEN, pixel(view, point(view, 1)));
        assertEquals(Color.RED, pixel(view, point(view, 7)));
        // The tap at point 7 must reach no handler, so only index 1 is recorded; comparing whole
        // lists also proves each tap arrived once.
        tap(view, point(view, 7));
        tap(view, point(view, 1));
        assertEquals(Arrays.asList(1), taps);
    }

    /**
     * A tap opens the callout with title, image, note and the capped options; redrawn after a
     * pan, it stays on its item.
     */
    @Test
    public void calloutShowsTheTappedItemFollowsItAndCloses() {
        // Compared by identity later, so the callout must show this very drawable.
        final Drawable image = new ColorDrawable(Color.BLUE);
        CalloutOptionOverlay<Item> overlay = new CalloutOptionOverlay<Item>() {
            @Override
            protected CharSequence getOptionText(int callout, int option) {
                return "option " + option;
            }

            @Override
            protected int getOptionCount(int callout) {
                return 5;
            }

            @Override
            protected Drawable getImageDrawable(int callout) {
                return image;
            }

            @Override
            protected CharSequence getNote(int callout) {
                return "note";
            }
        };
        // With 5 options and a cap of 2, the callout lists options 0 and 1 and then one line for
        // the remaining 5 - 2 = 3.
        overlay.setMaxOptionCount(2);
        overlay.setDrawable(marker(Color.GREEN));
        MapPoint shop = point(view, 2);
        overlay.add(new Item(shop));
        view.addOverlay(overlay);

        tap(view, shop);
        // The popup most recently shown in the application, which here is the callout.
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        assertEquals(Arrays.asList("item 2", "note", "option 0", "option 1", "... 3 others"),
                texts(popup));
        assertNotNull(imageViewOf(popup, image));

        // Before any pan, the shop sits at half the width and 70% of the height; a 480 x 800 view
        // would give (240, 560).
        Point before = view.getProjection().geoToScreen(shop, null);
        assertEquals(new Point(view.getWidth() / 2, Math.round(0.7f * view.getHeight())), before);
        // Each popup position is read after drawing the view, because the redraw is what moves the
        // callout after a pan.
        shot(view);
        Point at = popupPosition(popup);
        // Centring on point 1 pans the map; the assertion below makes sure the shop really moved
        // on screen.
        view.getMapContoller().setCenter(point(view, 1));
        shot(view);
        Point after = view.getProjection().geoToScreen(shop, null);
        assertNotEquals(before, after);
        // The popup must shift by the shop's offset: if the shop goes from (240, 560) to (240,
        // 700), a popup at (10, 20) must end at (10, 160).
        assertEquals(new Point(at.x + after.x - before.x, at.y + after.y - before.y),
                popupPosition(popup));

        assertTrue(overlay.closeCallout(0));
        assertFalse(popup.isShowing());
    }

    /**
     * Taps pick a start and a finish control point; the route is drawn with its red line over a
     * grey outline, and a tap on the start again is refused.
     */
    @Test
    public void customRouteOverlayRoutesBetweenTappedPoints() {
        // Runs AsyncTask work inline, so the route has been calculated by the time the finish tap
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<String> calls = new ArrayList<String>();
        CustomRouteOverlay overlay = new CustomRouteOverlay() {
            @Override
            protected void onStartPointSelected(MapPoint start) {
                calls.add("start " + start.getId());
            }

            @Override
            protected void onFinishPointSelected(MapPoint finish) {
                calls.add("finish " + finish.getId());
            }

            @Override
            protected void onRouteCalculated(List<MapPoint> path) {
                calls.add("route " + path.get(0).getId() + "-" + path.get(path.size() - 1).getId());
            }
        };
        overlay.setEnabled(true);
        view.addOverlay(overlay);

        // The start tap lands 4 px right of point 1 and 3 px above it, so picking a control point
        // tolerates a near miss.
        Point start = view.getProjection().geoToScreen(point(view, 1), null);
        tapAt(view, start.x + 4, start.y - 3);
        tap(view, point(view, 3));
        assertEquals(Arrays.asList("start 1", "finish 3", "route 1-3"), calls);

        Point middle = view.getProjection().geoToScreen(point(view, 2), null);
        Bitmap shot = shot(view);
        // Point 2 lies on the route from 1 to 3; the line shows opaque red there, and 6 px lower
        // the grey outline shows.
        assertEquals(0xFFFF0000, shot.getPixel(middle.x, middle.y));
        assertEquals(0xFFB3B3B3, shot.getPixel(middle.x, middle.y + 6));

        assertTrue(overlay.isEnabled());
        // Tapping the start again while enabled adds no callback, so the count stays at the three
        // calls above.
        tap(view, point(view, 1));
        assertEquals(3, calls.size());

        // A route whose calculation ends after the overlay was disabled stays cleared.
        List<Runnable> queued = new ArrayList<Runnable>();
        // Queues the task instead, so the overlay can be disabled before the calculation runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        overlay.setRoute(point(view, 3), point(view, 1), view);
        overlay.setEnabled(false);
        // Runs the queued work; idling the main looper then delivers its result, and the pixel
        // below point 2 must no longer show the grey outline.
        queued.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isEnabled());
        assertEquals(Color.RED, shot(view).getPixel(middle.x, middle.y + 6));
    }

    /**
     * A view showing level 1 of {@link Bundles#twoFloors()}, laid out in an Activity below a
     * 100 px header, so the map is drawn in the view's own coordinates, not its parent's.
     */
    public static MapView showTwoFloors(File dir) throws Exception {
        // setup() takes the Activity through create, start and resume, so its content view can be
        // laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A 100 px header pushes the map down, so any drawing done in parent coordinates would be
        // off by 100 px.
        layout.addView(new View(activity), LinearLayout.LayoutParams.MATCH_PARENT, 100);
        MapView view = new MapView(activity);
        view.setBundle(Bundles.parse(dir, Bundles.twoFloors()));
        layout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.setContentView(layout);
        // Idling the main looper lets layout and posted work finish before the view is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    public static MapPoint point(MapView view, int id) {
        return view.getBundle().findById(id);
    }

    /** A 20 x 20 marker of one colour. */
    public static GradientDrawable marker(int color) {
        GradientDrawable marker = new GradientDrawable();
        marker.setColor(color);
        marker.setSize(20, 20);
        return marker;
    }

    /**
     * The bitmap matches the view's size, so its pixel coordinates equal view coordinates from the
     * projection.
     */
    public static Bitmap shot(MapView view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** Draws the view and reads the pixel where the point shows. */
    public static int pixel(MapView view, MapPoint point) {
        Point p = view.getProjection().geoToScreen(point, null);
        return shot(view).getPixel(p.x, p.y);
    }

    /**
     * Taps wherever the point is projected now, so it still hits after a pan.
     */
    public static void tap(MapView view, MapPoint point) {
        Point p = view.getProjection().geoToScreen(point, null);
        tapAt(view, p.x, p.y);
    }

    /** Down and up at the pixel, then waits out the double-tap timeout. */
    public static void tapAt(MapView view, int x, int y) {
        // Both events share one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 50 ms press is short enough to count as a tap rather than a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Waiting 1000 ms outlasts the platform's double-tap timeout, so a single tap is reported
        // and the next tap is not merged with this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The popup's views that are not hidden, depth first. */
    public static List<View> shown(PopupWindow popup) {
        List<View> views = new ArrayList<View>();
        collect(popup.getContentView(), views);
        return views;
    }

    /**
     * A hidden view drops its whole subtree; visible views are added in pre-order, parent before
     * its children.
     */
    private static void collect(View v, List<View> views) {
        if (v.getVisibility() == View.VISIBLE) {
            views.add(v);
            // For a view that is not a ViewGroup the condition fails at once, so the loop runs
            // zero times.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), views);
            }
        }
    }

    /**
     * CheckBox extends TextView, so option check boxes add their labels too.
     */
    public static List<String> texts(PopupWindow popup) {
        List<String> texts = new ArrayList<String>();
        for (View v : shown(popup)) {
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    public static ImageView imageViewOf(PopupWindow popup, Drawable image) {
        for (View v : shown(popup)) {
            // Matched by identity, not by equal content.
            if (v instanceof ImageView && ((ImageView) v).getDrawable() == image) {
                return (ImageView) v;
            }
        }
        return null;
    }

    /**
     * Reads the window's x and y from the layout params of the content's root view, which the cast
     * expects to be WindowManager.LayoutParams.
     */
    private static Point popupPosition(PopupWindow popup) {
        WindowManager.LayoutParams p =
                (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        return new Point(p.x, p.y);
    }

    /**
     * Has no drawable of its own, so whether it is drawn depends on the overlay's default; its
     * title is "item " plus the point id, e.g. "item 2".
     */
    private static class Item implements OverlayItem {
        private final MapPoint point;

        Item(MapPoint point) {
            this.point = point;
        }

        public MapPoint getPoint() {
            return point;
        }

        public CharSequence getTitle() {
            return "item " + point.getId();
        }

        public Drawable getDrawable() {
            return null;
        }
    }
}
