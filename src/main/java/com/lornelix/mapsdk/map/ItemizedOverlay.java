package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.lornelix.mapsdk.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The item list is created on the first add. Until then, get returns null and size returns 0.
 */
public class ItemizedOverlay<T extends OverlayItem> extends Overlay implements Iterable<T> {
    private List<T> items;

    private boolean clickable = true;

    private static float tapRadius = 40f;


    private Drawable defaultDrawable;

    /**
     * Sets drawable for all markers that have no drawable of their own
     *
     * @param drawable marker drawable, centered on each item's point
     */
    public void setDrawable(Drawable drawable) {
        defaultDrawable = drawable;
    }

    /**
     * Adds overlay item to the end of list
     *
     * @param item the itemized overlay to insert or append to the end of the list
     */
    public void add(T item) {
        if (items == null) items = new LinkedList<T>();
        items.add(item);
    }

    /**
     * Gets an item at a specified position
     *
     * @param position item index in the list
     *
     * @return itemized overlay by given position
     */
    public T get(int position) {
        return (items != null ? items.get(position) : null);
    }

    /**
     * Removes an item from the list
     *
     * @param item itemized overlay to remove
     */
    public void remove(T item) {
        if (items != null) items.remove(item);
    }

    /**
     * Removes all items in the list
     */
    public void clear() {
        if (items != null) items.clear();
    }

    /**
     * Gets the overlay items list size
     *
     * @return overlay items list current size
     */
    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * Event called when item tapped
     *
     * @param tappedIndex index of tapped item
     *
     * @return If you return true, the tap will not be handled by other overlays.  If you return
     * false, tap will be dispached to all overlays
     */
    protected boolean onTap(int tappedIndex) {
        return false;
    }

    public Iterator<T> iterator() {
        // An empty iterator until an item has been added.
        return (items != null ? items.iterator() : Collections.<T>emptyList().iterator());
    }

    @Override
    void draw(Canvas canvas, int level, MapView mapView) {
        if (items != null) {
            CoordinateTransform t = mapView.getProjection();

            for (T i : items) {
                if (i.getPoint().getLevel() == level) {
                    Drawable drawable = resolveDrawable(i);
                    if (drawable != null) {
                        drawable.setBounds(itemBounds(t, i));

                        // Posts another invalidate on every draw, so a level with any
                        // TransitionDrawable keeps redrawing.
                        if (drawable instanceof TransitionDrawable) {
                            // if drawable is transition drawable, we will make anyway to force
                            // application to use method

                            drawable.draw(canvas);

                            // if we again go to UI thread transition will start the same way
                            mapView.postInvalidate();
                        } else {
                            drawable.draw(canvas);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculates and creates original Rect for item without padding
     *
     * @param t       map coordinate transform
     * @param overlay overlay item
     *
     * @return shape bounds without padding
     */
    private Rect itemBounds(CoordinateTransform t, OverlayItem overlay) {
        // The drawable must not be null. Halving rounds down, so an intrinsic width of 15 gives a
        // 14 px wide rect.
        Drawable userDrawable = resolveDrawable(overlay);

        Point p = t.geoToScreen(overlay.getPoint(), null);
        // Build unpadded marker shape
        // shape rect will be centered at the point
        int w = userDrawable.getIntrinsicWidth(), h = userDrawable.getIntrinsicHeight();
        int hw = w / 2, hh = h / 2;
        return new Rect(p.x - hw, p.y - hh, p.x + hw, p.y + hh);
    }

    /**
     * Method decides witch drawable to use as content source for our shape
     *
     * @param overlay overlay item
     *
     * @return resolved drawable
     */
    private Drawable resolveDrawable(OverlayItem overlay) {
        // The item's own drawable takes precedence over the default. Returns null when neither is
        // set.
        Drawable userDrawable = null;
        if (overlay.getDrawable() != null) userDrawable = overlay.getDrawable();
        else userDrawable = defaultDrawable;
        return userDrawable;
    }

    /**
     * Calculates and subtracts padding from item drawable
     *
     * @param t       map coordinate transform
     * @param overlay overlay item
     *
     * @return item padded with drawable padding rectangle
     */
    Rect paddedBounds(CoordinateTransform t, OverlayItem overlay) {
        Rect rect = itemBounds(t, overlay);

        Drawable userDrawable = resolveDrawable(overlay);

        Rect dr = new Rect();
        // Drawable.getPadding returns false when there is no padding. The unshrunk rect is then
        // used as the hit area.
        if (userDrawable.getPadding(dr)) {
            rect.left += dr.left;
            rect.right -= dr.right;
            rect.top += dr.top;
            rect.bottom -= dr.bottom;
        } else {
            // if this case happens, Marker would be wrong anyway, but as a fast fix we just return
            // shape bounds without padding
            Log.w("Map", "Cleint code does not use insets padding in provided drawable, we use original Rect from drawable");
        }

        return rect;
    }

    @Override
    boolean hitTest(GeoPoint tapPointGeo, int level, MapView mapView) {
        if (clickable) {
            CoordinateTransform t = mapView.getProjection();

            T item = findNearestItem(tapPointGeo, t, level);
            if (item != null) {
                Rect rect = paddedBounds(t, item);
                Point tapPoint = t.geoToScreen(tapPointGeo, null);

                if (rect.contains(tapPoint.x, tapPoint.y)) return onTap(items.indexOf(item));
            }
        }
        return false;
    }

    /**
     * Calculates distance in screen points
     *
     * @param x1 first point X
     * @param y1 first point Y
     * @param x2 second point X
     * @param y2 second point Y
     *
     * @return distance between two points in screen pixels
     */
    static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((float) Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Finds nearest item in the screen project for current level
     *
     * @param tapPointGeo         point in geo units
     * @param coordinateTransform viewport transform
     * @param level               current map level index
     *
     * @return nearest item
     */
    private T findNearestItem(GeoPoint tapPointGeo, CoordinateTransform coordinateTransform, int level) {
        T item = null;
        float dist = Float.POSITIVE_INFINITY;

        if (items != null && !items.isEmpty()) {
            // itemPoint only seeds a reusable Point. It is passed back into geoToScreen for each
            // item below.
            Point itemPoint = coordinateTransform.geoToScreen(this.items.get(0).getPoint(), null), tapPoint = coordinateTransform.geoToScreen(tapPointGeo, null);

            for (T current : items) {
                // Items with no drawable are not drawn, so they cannot be tapped either.
                if (current.getPoint().getLevel() == level && resolveDrawable(current) != null) {
                    Rect bounds = paddedBounds(coordinateTransform, current);

                    // our algo is translating current item to center of area, and then ve calculating
                    // distance from current reference point of tap event itself,
                    // so we could divide without residual (bounds width & heigh proportion between points)
                    int currentCenterX = (bounds.left + bounds.right) / 2, currentCenterY = (bounds.top + bounds.bottom) / 2;
                    coordinateTransform.geoToScreen(current.getPoint(), itemPoint);
                    // itemPoint.x - dx equals currentCenterX, so d is the distance from the tap to
                    // the center of the padded bounds. Top padding 10 with bottom padding 0 moves
                    // that center 5 px down.
                    int dx = itemPoint.x - currentCenterX, dy = itemPoint.y - currentCenterY;

                    float d = distance(itemPoint.x - dx, itemPoint.y - dy, tapPoint.x, tapPoint.y);

                    if (d < dist) {
                        item = current;
                        dist = d;
                    }
                }
            }
        }

        return item;
    }


    /**
     * Gets if clicks will be checked
     *
     * @return if clicks will be checked
     */
    public boolean isClickable() {
        return clickable;
    }

    /**
     * Sets if clicks will be checked on items
     *
     * @param clickable if clicks will be checked
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Only items on the given level are affected. A shared default TransitionDrawable is restarted
     * once per item.
     */
    public void startTransition(int level, int duration) {
        if (items != null) {
            for (T i : items) {
                if (i.getPoint().getLevel() == level) {
                    Drawable drawable = resolveDrawable(i);
                    if (drawable != null && drawable instanceof TransitionDrawable) {
                        ((TransitionDrawable) drawable).startTransition(duration);
                    }
                }
            }
        }
    }


}
