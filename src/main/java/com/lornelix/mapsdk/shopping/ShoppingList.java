/*
 * Tracks products in a to-buy set and a bought set, and buyProduct and returnProduct move a
 * product between them. getCurrentRouterHelper snapshots the to-buy set into a RouterHelper that
 * uses up products as the router checks points, and it offers the points of the remaining
 * products' sections as the cloud. The to-buy getter returns a copy, while the bought set is
 * returned as the live set.
 */
package com.lornelix.mapsdk.shopping;

import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.MapUtils;
import com.lornelix.mapsdk.map.RouterHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A structure to control products selection while shopping on the field.
 */
public class ShoppingList {

    private final Set<Product> toBuy = new HashSet<Product>();
    private final Set<Product> bought = new HashSet<Product>();

    /**
     * Leaves bought untouched, so adding a product that was already bought puts it in both sets;
     * getAllProducts still lists it once.
     */
    public void add(Product product) {
        toBuy.add(product);
    }

    public boolean isProductsBought(Product product) {
        return bought.contains(product);
    }

    /**
     * Buying a product that was never added still records it as bought.
     */
    public void buyProduct(Product product) {
        toBuy.remove(product);
        bought.add(product);
    }

    public void returnProduct(Product product) {
        bought.remove(product);
        toBuy.add(product);
    }

    /**
     * Each call makes a new helper with its own snapshot. Products it uses up leave only that
     * snapshot, and buys made after the call don't reach it.
     */
    public RouterHelper getCurrentRouterHelper() {
        return new RouterHelper() {
            private final Set<Product> remainingProducts = copyProductsToBuy();

            @Override
            public boolean includePointToRoute(MapPoint point) {
                // Execute it while there are remaining product
                // and the point is on.
                boolean result = false;
                // Every remaining product with a section at this point is removed in one call, not
                // just the first. Example: two remaining products in the point's section give true
                // and empty the snapshot, and a second call at the same point returns false.
                Iterator<Product> productIter = remainingProducts.iterator();
                while (productIter.hasNext()) {
                    Product product = productIter.next();
                    for (Section section : product.getSections()) {
                        if (MapUtils.checkPointLocation(point, section.getMapId(),
                                section.getLocation(), section.getSublocation())) {
                            // Removing through the iterator keeps the loop valid, and the break
                            // moves on to the next product after its first matching section.
                            productIter.remove();
                            result = true;
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            public Set<MapPoint> getPointsCloud() {
                // Gives the union of section points for products not yet reached, so the cloud
                // shrinks as includePointToRoute removes products.
                Set<MapPoint> result = new HashSet<MapPoint>();
                Iterator<Product> productIter = remainingProducts.iterator();
                while (productIter.hasNext()) {
                    Product product = productIter.next();
                    for (Section section : product.getSections()) {
                        result.addAll(section.getPoints());
                    }
                }
                return result;
            }
        };
    }

    public Set<Product> getProductsToBuy() {
        return copyProductsToBuy();
    }

    /**
     * Unlike getProductsToBuy, this is the live set, so a caller's changes alter the list.
     */
    public Set<Product> getProductsBought() {
        return bought;
    }

    private HashSet<Product> copyProductsToBuy() {
        return new HashSet<Product>(toBuy);
    }

    public Set<Product> getAllProducts() {
        HashSet<Product> all = new HashSet<Product>();
        all.addAll(bought);
        all.addAll(toBuy);
        return all;
    }

}
