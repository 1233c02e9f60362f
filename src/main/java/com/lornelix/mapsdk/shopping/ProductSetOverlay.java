/*
 * Shows products on the map as markers, one for each distinct point found in the products'
 * sections, and each marker's callout lists the products at that point as options. setProducts
 * rebuilds the markers, setSelectedSection swaps marker drawables to highlight a section, and
 * getSection works out which of a product's sections a marker stands for.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.CalloutOptionOverlay;

import java.util.List;
import java.util.Set;

public class ProductSetOverlay extends CalloutOptionOverlay<ProductMarker> {

    public ProductSetOverlay() {
        super();
    }

    /**
     * Clears first, so a second call replaces the markers instead of adding to them. Products that
     * share a point merge into one marker, so two products at one point give one item with two
     * options.
     */
    public void setProducts(Set<Product> products) {
        clear();

        Set<ProductMarker> locations = ProductMarker.groupByPoint(products);
        for (ProductMarker location : locations) {
            add(location);
        }
    }

    @Override
    protected int getOptionCount(int item) {
        // getProducts copies the marker's insertion-ordered set, so getOptionCount and
        // getOptionText agree on the option order for a given marker.
        return get(item).getProducts().size();
    }

    @Override
    protected CharSequence getOptionText(int item, int option) {
        return get(item).getProducts().get(option).getName();
    }

    /**
     * Only markers holding the section get selectedDrawable, and every other marker is reset to
     * none. A section that no marker holds therefore clears all highlights.
     */
    public void setSelectedSection(Section selectedSection, Drawable selectedDrawable) {
        for (int i = 0; i < size(); ++i) {
            ProductMarker marker = get(i);
            if (marker.getSections().contains(selectedSection)) {
                marker.setDrawable(selectedDrawable);
            } else {
                marker.setDrawable(null);
            }
        }
    }

    protected List<Product> getProducts(int item) {
        return get(item).getProducts();
    }

    protected Set<Section> getSections(int item) {
        return get(item).getSections();
    }

    /**
     * First tries the first section, in set order, whose title matches the marker's title ignoring
     * case, and the break stops that search even when the product lacks that section. It then
     * falls back to any marker section the product also lies in; with several candidates, hash
     * order decides. Returns null if none is shared.
     */
    protected Section getSection(int item, Product product) {
        // Find sections of current product and item.
        ProductMarker marker = get(item);
        for (Section section : marker.getSections()) {
            if (section.getTitle() != null && marker.getTitle() != null
                    && section.getTitle().equalsIgnoreCase(marker.getTitle().toString())) {
                if (product.getSections().contains(section)) {
                    return section;
                }
                break;
            }
        }

        // If there's no "exact" section. Just try to find the first suitable section.
        for (Section section : marker.getSections()) {
            if (product.getSections().contains(section)) {
                return section;
            }
        }
        return null;
    }
}
