package com.lornelix.mapsdk.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores information about location of products on the map.
 * Since user can specify his shopping list by using different Products,
 * but use the same Section, we need to use this class property to avoid
 * location duplicates.
 */
class ProductMarker implements OverlayItem {

    private MapPoint point;

    /** Title of the Section. */
    private CharSequence title;

    /** Array of product that located in the Section represented by this class. */
    private LinkedHashSet<Product> products = new LinkedHashSet<Product>();

    /** Drawable to show for this marker. */
    private Drawable drawable;

    /** Set of sections product located in. */
    private Set<Section> sections = new HashSet<Section>();

    public ProductMarker() {
        super();
    }

    public MapPoint getPoint() {
        return point;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * Returns a fresh copy in insertion order. Overlays index options into it, so that order has
     * to stay stable.
     */
    public List<Product> getProducts() {
        return new ArrayList<Product>(products);
    }

    public Set<Section> getSections() {
        return sections;
    }

    /**
     * Builds one marker per distinct point across all product sections. The title comes from the
     * first section seen at that point, and a product or section is never added twice to a marker.
     * Every section needs non-null points.
     */
    public static Set<ProductMarker> groupByPoint(Set<Product> products) {
        // Create and fill map of ProductMarkers to their MapPoints.
        Map<MapPoint, ProductMarker> groupsMap = new HashMap<MapPoint, ProductMarker>();
        for (Product product : products) {
            for (Section section : product.getSections()) {
                for (MapPoint point : section.getPoints()) {
                    // Get existing information about location.
                    ProductMarker marker = groupsMap.get(point);
                    if (marker == null) {
                        marker = new ProductMarker();
                        marker.title = section.getTitle();
                        marker.point = point;
                        groupsMap.put(point, marker);
                    }
                    // Update and save the changes.
                    marker.products.add(product);
                    marker.sections.add(section);
                }
            }
        }

        // Marker order in the returned set is unspecified.
        return new HashSet<ProductMarker>(groupsMap.values());
    }

    /**
     * Places each product on at most one marker: the first of its section points that is a sibling
     * of a recent point, with recent points tried in list order. Products with no such point are
     * left out, and an empty list gives no markers.
     */
    public static Set<ProductMarker> groupNearPoints(Set<Product> products, List<MapPoint> recentPoints) {
        // A null list means no route filtering.
        if (recentPoints == null) {
            return groupByPoint(products);
        }
        Map<MapPoint, ProductMarker> groupsMap = new HashMap<MapPoint, ProductMarker>();

        nextProduct:
        for (Product product : products) {
            // Find point into product sections on route.
            for(MapPoint recentPoint : recentPoints) {
                for (Section section : product.getSections()) {
                    for (MapPoint point : section.getPoints()) {
                        if (recentPoint.getSiblings().contains(point)) {
                            // Get existing information about location.
                            ProductMarker marker = groupsMap.get(point);
                            if (marker == null) {
                                marker = new ProductMarker();
                                marker.title = section.getTitle();
                                marker.point = point;
                                groupsMap.put(point, marker);
                            }
                            // Update and save the changes.
                            marker.products.add(product);
                            marker.sections.add(section);
                            // Stops searching once the product has a marker.
                            continue nextProduct;
                        }
                    }
                }
            }
        }

        return new HashSet<ProductMarker>(groupsMap.values());
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
