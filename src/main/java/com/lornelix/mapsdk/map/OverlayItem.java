package com.lornelix.mapsdk.map;

import android.graphics.drawable.Drawable;

/**
 * An item of an {@link ItemizedOverlay}: a point of the bundle with a title and its marker.
 */
public interface OverlayItem {

    MapPoint getPoint();

    CharSequence getTitle();

    /**
     * The item's own marker, or null for the overlay's default one.
     */
    Drawable getDrawable();
}
