/*
 * Puts shopping-list products on the map as checkable callout markers, one for each point.
 * Checking an option buys the product in the shared ShoppingList and unchecking returns it. After
 * each change, markers whose products are all bought get the completed drawable and the rest get
 * none. setShoppingList must run before option queries, since isOptionChecked and onOptionChanged
 * read list.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.CalloutCheckableOptionOverlay;
import com.lornelix.mapsdk.map.MapPoint;

import java.util.List;
import java.util.Set;

public class ShoppingListOverlay extends CalloutCheckableOptionOverlay<ProductMarker> {

    private ShoppingList list;
    private Drawable selectedDrawable;

    public ShoppingListOverlay() {
        super();
    }

    /**
     * Builds from a copy of to-buy plus bought, so the list's own sets are unchanged. With
     * recentPoints, each product is kept only at the first of its section points that is a sibling
     * of a recent point, and products without such a point are dropped; null groups by all points
     * instead. Nothing is cleared, so calling twice adds the markers again.
     */
    public void setShoppingList(ShoppingList list, List<MapPoint> recentPoints) {
        this.list = list;

        Set<Product> products = list.getProductsToBuy();
        products.addAll(list.getProductsBought());
        Set<ProductMarker> locations = ProductMarker.groupNearPoints(products, recentPoints);
        for (ProductMarker location : locations) {
            add(location);
        }
    }

    @Override
    protected int getOptionCount(int item) {
        return get(item).getProducts().size();
    }

    @Override
    protected CharSequence getOptionText(int item, int option) {
        return get(item).getProducts().get(option).getName();
    }

    @Override
    protected boolean isOptionChecked(int item, int option) {
        // Resolves the option through the same ordered product list as getOptionText, so each
        // check state matches its label.
        Product product = get(item).getProducts().get(option);
        return list.isProductsBought(product);
    }

    @Override
    protected void onOptionChanged(int item, int option, boolean isChecked) {
        Product product = get(item).getProducts().get(option);
        if (isChecked) {
            list.buyProduct(product);
        } else {
            list.returnProduct(product);
        }

        // A product can sit in several markers, so completion is recomputed for every marker, not
        // just this item.
        updateSectionCompeltionState();
    }

    public List<Product> getProducts(int item) {
        return get(item).getProducts();
    }

    protected CharSequence getTitle(int item) {
        return get(item).getTitle();
    }

    /**
     * A marker with no products counts as completed. Until setCompletedSectionDrawable is called,
     * completed markers also get null.
     */
    private void applySectionCompletion(ProductMarker marker) {
        boolean completed = true;
        for(Product product : marker.getProducts()) {
            if (!list.isProductsBought(product)) {
                completed = false;
                break;
            }
        }

        marker.setDrawable(completed ? selectedDrawable : null);
    }

    public void setCompletedSectionDrawable(Drawable drawable) {
        selectedDrawable = drawable;
    }

    /**
     * Overwrites any drawables set by the setSelectedSection methods.
     */
    public void updateSectionCompeltionState() {
        for (int i = 0; i < size(); ++i) {
            applySectionCompletion(get(i));
        }
    }

    /**
     * Prefers the first title-matching section in set order, and stops at it even when the product
     * lacks it; otherwise it returns any marker section the product shares, or null.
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

    /**
     * An index outside 0 to size minus 1 clears every marker's drawable.
     */
    public void setSelectedSection(int selectedItem, Drawable selectedDrawable) {
        for (int i = 0; i < size(); ++i) {
            ProductMarker marker = get(i);
            if (selectedItem == i) {
                marker.setDrawable(selectedDrawable);
            } else {
                marker.setDrawable(null);
            }
        }
    }

}
