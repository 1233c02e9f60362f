package com.lornelix.mapsdk.map;

import android.graphics.Canvas;

/**
 * Something drawn over the level in a {@link MapView}. The view draws its overlays in the order
 * they were added and offers taps to the last added first.
 */
public class Overlay {

    /**
     * Draws the overlay's content that stands on the given level. Draws nothing by default.
     */
    void draw(Canvas canvas, int level, MapView mapView) {
    }

    /**
     * Handles a tap at the level point. Returning true stops the tap from reaching the overlays
     * below. Takes no tap by default.
     */
    boolean hitTest(GeoPoint geoPoint, int level, MapView mapView) {
        return false;
    }
}
