/*
 * A map item for a sponsored listing that holds products, a callout title and image, a point, and
 * a pin image. The pin image is layered onto a base drawable that the overlay chooses. getDrawable
 * builds the composite on its first call and caches it, so setBaseDrawable and setPinDrawable must
 * come first, and later changes don't rebuild it.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.OverlayItem;

import java.util.LinkedList;
import java.util.List;

public class SponsoredPin implements OverlayItem {

    /**
     * Returned live by getProducts, and the order in which products are added gives the callout
     * option order.
     */
    private final List<Product> products = new LinkedList<Product>();
    private Drawable pinDrawable;
    private Drawable calloutImage;
    private String calloutTitle;
    private MapPoint point;

    private Drawable drawable;
    private Drawable baseDrawable;

    public SponsoredPin() {
        super();
    }

    public void addProduct(Product product) {
        products.add(product);
    }

    public List<Product> getProducts() {
        return products;
    }

    public Drawable getPinDrawable() {
        return pinDrawable;
    }

    public void setPinDrawable(Drawable pinDrawable) {
        this.pinDrawable = pinDrawable;
    }

    public Drawable getCalloutImage() {
        return calloutImage;
    }

    public void setCalloutImage(Drawable calloutImage) {
        this.calloutImage = calloutImage;
    }

    public String getCalloutTitle() {
        return calloutTitle;
    }

    public void setCalloutTitle(String calloutTitle) {
        this.calloutTitle = calloutTitle;
    }

    public void setPoint(MapPoint point) {
        this.point = point;
    }

    @Override
    public CharSequence getTitle() {
        return calloutTitle;
    }

    @Override
    public MapPoint getPoint() {
        return point;
    }

    @Override
    public Drawable getDrawable() {
        // Both baseDrawable and pinDrawable must be non-null at this first call.
        if (this.drawable == null) {
            buildDrawable();
        }

        return this.drawable;
    }

    void setBaseDrawable(Drawable baseDrawable) {
        this.baseDrawable = baseDrawable;
    }

    /**
     * Both layers are new instances made from the drawables' constant states, so the composite
     * does not share state objects with the source drawables. The pin layer is inset by the base's
     * padding: with a base padding of 4, 2, 4, 10, the pin is drawn 4 in from the left and right,
     * 2 from the top and 10 from the bottom.
     */
    private void buildDrawable() {
        Rect padding = new Rect();
        baseDrawable.getPadding(padding);

        Drawable layers[] = new Drawable[2];
        layers[0] = baseDrawable.getConstantState().newDrawable();
        layers[1] = pinDrawable.getConstantState().newDrawable();
        // These overrides make the composite report the base's padding and size, not values
        // combined from both layers.
        drawable = new LayerDrawable(layers) {
            @Override
            public boolean getPadding(Rect padding) {
                return getDrawable(0).getPadding(padding);
            }

            @Override
            public int getIntrinsicWidth() {
                return getDrawable(0).getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return getDrawable(0).getIntrinsicHeight();
            }
        };
        // Stacked, the layers are not also nested in the padding below them, so the inset is the
        // pin's only one.
        ((LayerDrawable) drawable).setPaddingMode(LayerDrawable.PADDING_MODE_STACK);
        ((LayerDrawable) drawable).setLayerInset(1,
                padding.left, padding.top, padding.right, padding.bottom);
    }
}
