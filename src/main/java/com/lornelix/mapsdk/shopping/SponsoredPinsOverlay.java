/*
 * Shows sponsored pins whose callouts list their products, and picks each pin's base drawable by
 * how many items already sit at its point, so pins at a shared point get different shapes. setPins
 * clears the overlay and then handles each pin in turn. The first pin at a point counts items in
 * the map view's other eligible overlays, and later pins reuse the stored count in pinCounts. Base
 * drawables must be registered by type before setPins.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.CalloutOptionOverlay;
import com.lornelix.mapsdk.map.ItemizedOverlay;
import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.MapView;
import com.lornelix.mapsdk.map.Overlay;
import com.lornelix.mapsdk.map.OverlayItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SponsoredPinsOverlay extends CalloutOptionOverlay<SponsoredPin> {
    /** Pin used when no other item is at the same point. */
    public static final String STRAIGHT_PIN = "straight";

    /** Pin used when one other item is at the same point. */
    public static final String LEFT_PIN = "left";

    /** Pin used when two or more other items are at the same point. */
    public static final String RIGHT_PIN = "right";

    /** Pin drawable for pins that have none of their own. */
    private Drawable defaultPinDrawable;

    /**
     * Keyed by the pin type strings, and a type that was never set gives the pin a null base
     * drawable.
     */
    private Map<String, Drawable> pinDrawables = new HashMap<String, Drawable>();
    /**
     * Null until setPins runs, and assignPinDrawable reads it, so pins must go through setPins
     * rather than add alone.
     */
    private Map<MapPoint, Integer> pinCounts;

    private MapView mapView;

    public SponsoredPinsOverlay(MapView mapView) {
        super();
        this.mapView = mapView;
    }

    /**
     * Pins without a point get no drawable here and are then skipped by add.
     */
    public void setPins(List<SponsoredPin> pins) {
        clear();
        pinCounts = new HashMap<MapPoint, Integer>();
        for (SponsoredPin pin : pins) {
            assignPinDrawable(pin);
            add(pin);
        }
    }

    @Override
    public void add(SponsoredPin pin) {
        if (pin != null && pin.getPoint() != null) {
            super.add(pin);
        }
    }

    private void assignPinDrawable(SponsoredPin pin) {
        MapPoint point = pin.getPoint();
        if (point == null) {
            // Pin doesn't have a point yet.
            return;
        }

        int count = 0;
        // A point seen earlier in this call reuses its stored count. Example: with one item at the
        // point in another overlay, the first pin counts 1, gets LEFT_PIN and stores 2; the second
        // pin reads 2, gets RIGHT_PIN and stores 3.
        if (pinCounts.containsKey(point)) {
            count = pinCounts.get(point);
        } else {
            for(int i = 0; i < mapView.getOverlayCount(); ++i) {
                Overlay overlay = mapView.getOverlay(i);
                // Skips this overlay and NotAffectPosition overlays. Every counted item needs a
                // non-null point.
                if (overlay != this && overlay instanceof ItemizedOverlay
                        && !(overlay instanceof NotAffectPosition)) {
                    ItemizedOverlay<OverlayItem> itemizedOverlay = (ItemizedOverlay<OverlayItem>) overlay;
                    for(OverlayItem item : itemizedOverlay) {
                        if (item.getPoint().equals(point)) {
                            count += 1;
                        }
                    }
                }
            }
        }

        // Assign new pin image.
        if (count == 0) {
            pin.setBaseDrawable(pinDrawables.get(STRAIGHT_PIN));
        } else if (count == 1) {
            pin.setBaseDrawable(pinDrawables.get(LEFT_PIN));
        } else {
            pin.setBaseDrawable(pinDrawables.get(RIGHT_PIN));
        }
        pinCounts.put(point, count + 1);

        // Falls back to the default only when the pin has no image of its own, and this must
        // happen before the pin first builds its drawable.
        if (pin.getPinDrawable() == null) {
            pin.setPinDrawable(defaultPinDrawable);
        }
    }

    @Override
    public void setDrawable(Drawable drawable) {
        // Also registers the drawable as the straight pin, so one call sets both the overlay's
        // drawable and the base for pins that stand alone.
        super.setDrawable(drawable);
        setDrawable(drawable, STRAIGHT_PIN);
    }

    public void setDrawable(Drawable drawable, String type) {
        pinDrawables.put(type, drawable);
    }

    @Override
    protected CharSequence getOptionText(int item, int option) {
        SponsoredPin pin = get(item);
        return pin.getProducts().get(option).getName();
    }

    @Override
    protected int getOptionCount(int item) {
        SponsoredPin pin = get(item);
        return pin.getProducts().size();
    }

    public void setDefaultPinImage(Drawable pinImage) {
        this.defaultPinDrawable = pinImage;
    }

    @Override
    protected Drawable getImageDrawable(int item) {
        return get(item).getCalloutImage();
    }

    @Override
    protected CharSequence getNote(int item) {
        // The same fixed note is shown for every item.
        return "Sponsored item";
    }
}
