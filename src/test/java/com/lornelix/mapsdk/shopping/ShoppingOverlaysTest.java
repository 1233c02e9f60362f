/*
 * Tests the shopping overlays on a view built by OverlaysTest.showTwoFloors, reusing its tap,
 * pixel and popup helpers. The shopping list callout's check boxes buy and return products and
 * switch the marker between its normal and completed drawables. The product set overlay groups
 * products into one marker per point and marks a selected section. Sponsored pins pick their base
 * by how many other items share their point. Sections and products are rebuilt in setUp for every
 * test, and each section is tied to one map point.
 */
package com.lornelix.mapsdk.shopping;

import static com.lornelix.mapsdk.map.OverlaysTest.marker;
import static com.lornelix.mapsdk.map.OverlaysTest.pixel;
import static com.lornelix.mapsdk.map.OverlaysTest.point;
import static com.lornelix.mapsdk.map.OverlaysTest.popup;
import static com.lornelix.mapsdk.map.OverlaysTest.shown;
import static com.lornelix.mapsdk.map.OverlaysTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.CheckBox;

import com.lornelix.mapsdk.map.MapView;
import com.lornelix.mapsdk.map.OverlaysTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShoppingOverlaysTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapView view;
    private Section dairy;
    private Product milk;
    private Product eggs;
    private Product bread;

    /** Milk and eggs in the dairy at point 2, bread in the bakery at point 3. */
    @Before
    public void setUp() throws Exception {
        view = OverlaysTest.showTwoFloors(tmp.newFolder());
        // Milk and eggs share the same dairy section object, which matters when that section is
        // selected later.
        dairy = section("Dairy", 2);
        milk = product("Milk", dairy);
        eggs = product("Eggs", dairy);
        bread = product("Bread", section("Bakery", 3));
    }

    /**
     * Checking a product in the callout buys it, unchecking returns it; the marker shows the
     * completed drawable only while all its products are bought.
     */
    @Test
    public void shoppingListOverlayOptionsBuyAndReturnProducts() {
        ShoppingList list = new ShoppingList();
        list.add(milk);
        list.add(eggs);
        ShoppingListOverlay overlay = new ShoppingListOverlay();
        overlay.setDrawable(marker(Color.GREEN));
        overlay.setCompletedSectionDrawable(marker(Color.BLUE));
        overlay.setShoppingList(list, null);
        view.addOverlay(overlay);

        // Opening the callout at point 2 makes its check boxes the content of the latest popup.
        tap(view, point(view, 2));
        checkBox("Milk").performClick();
        assertTrue(list.isProductsBought(milk));
        // Only milk is bought, so the marker keeps its green drawable.
        assertEquals(Color.GREEN, pixel(view, point(view, 2)));
        checkBox("Eggs").performClick();
        // With eggs bought too, every product at point 2 is bought and the blue completed drawable
        // shows.
        assertEquals(Color.BLUE, pixel(view, point(view, 2)));
        // Unchecking milk returns it, so the marker goes back to green.
        checkBox("Milk").performClick();
        assertFalse(list.isProductsBought(milk));
        assertEquals(Color.GREEN, pixel(view, point(view, 2)));
    }

    @Test
    public void productSetOverlayGroupsProductsByPointAndMarksTheSelectedSection() {
        ProductSetOverlay overlay = products(milk, eggs, bread);
        Map<Integer, ProductMarker> markers = new HashMap<Integer, ProductMarker>();
        for (ProductMarker marker : overlay) {
            markers.put(marker.getPoint().getId(), marker);
        }
        // Milk and eggs share point 2 and bread is at point 3, so three products give two markers.
        assertEquals(2, overlay.size());
        assertEquals(new HashSet<Product>(Arrays.asList(milk, eggs)),
                new HashSet<Product>(markers.get(2).getProducts()));

        Drawable selected = marker(Color.BLUE);
        overlay.setSelectedSection(dairy, selected);
        assertSame(selected, markers.get(2).getDrawable());
        // The marker at point 3 holds only bread from the bakery, so it is not marked and its
        // drawable stays null.
        assertNull(markers.get(3).getDrawable());

        // "Aa" and "BB" have the same String hash code, so the sections' hash codes match too.
        overlay = products(product("Tea", section("Aa", 2)));
        // Equal hash codes are not enough, so this differently titled section marks nothing.
        overlay.setSelectedSection(section("BB", 2), selected);
        assertNull(overlay.get(0).getDrawable());

        // The marker takes its title from an untitled section; the titled one is still found.
        Section untitled = section(null, 2);
        Product cheese = product("Cheese", untitled);
        // Both of the cheese sections sit at point 2, so they share one marker.
        cheese.addSection(section("Deli", 2));
        overlay = products(cheese);
        assertNull(overlay.get(0).getTitle());
        assertSame(untitled, overlay.getSection(0, cheese));
    }

    /**
     * With no other item at point 1, one at point 2 and two at point 3, the pins get the straight,
     * left and right bases, each 44 x 28 with the pin image drawn in its padded area; a tap on a
     * pin shows its image, "Sponsored item" and its products.
     */
    @Test
    public void sponsoredPinsLeanByItemsAtTheirPointAndShowTheirCallout() {
        // Added before the pins, so point 2 has one other item (the milk marker) and point 3 has
        // two (a bread marker from each overlay).
        view.addOverlay(products(milk, bread));
        view.addOverlay(products(bread));
        SponsoredPinsOverlay overlay = new SponsoredPinsOverlay(view);
        int[] bases = {Color.GREEN, Color.BLUE, Color.YELLOW};
        // Left and right padding of each base; the left base leaves the image 44 - 4 - 24 = 16 px,
        // from x 4 to 19.
        int[][] pads = {{6, 6}, {4, 24}, {24, 4}};
        String[] types = {SponsoredPinsOverlay.STRAIGHT_PIN, SponsoredPinsOverlay.LEFT_PIN,
                SponsoredPinsOverlay.RIGHT_PIN};
        for (int i = 0; i < 3; i++) {
            GradientDrawable base = marker(bases[i]);
            // Resized after marker(), so the base is 44 x 28 instead of 20 x 20.
            base.setSize(44, 28);
            // Top and bottom padding of 4 leave rows 4 to 23 for the image in every base.
            base.setPadding(pads[i][0], 4, pads[i][1], 4);
            overlay.setDrawable(base, types[i]);
        }
        overlay.setDefaultPinImage(marker(Color.WHITE));
        List<SponsoredPin> pins = Arrays.asList(pin(1), pin(2), pin(3));
        overlay.setPins(pins);
        view.addOverlay(overlay);

        Bitmap shot = OverlaysTest.shot(view);
        for (int i = 0; i < pins.size(); i++) {
            // A pin's drawable is a layer stack whose first layer is its base, so pin i must carry
            // bases[i].
            Drawable base = ((LayerDrawable) pins.get(i).getDrawable()).getDrawable(0);
            assertEquals(bases[i], ((GradientDrawable) base).getColor().getDefaultColor());
            Rect at = pins.get(i).getDrawable().getBounds();
            // Row 14 is the middle of the 28 px height; along it the image covers the unpadded
            // columns and the base shows elsewhere.
            for (int x = 0; x < 44; x++) {
                boolean image = x >= pads[i][0] && x < 44 - pads[i][1];
                assertEquals("pin " + i + " x " + x, image ? Color.WHITE : bases[i],
                        shot.getPixel(at.left + x, at.top + 14));
            }
            // Column left pad + 2 lies inside the image, so down it only rows 4 to 23 show the
            // image.
            for (int y = 0; y < 28; y++) {
                boolean image = y >= 4 && y < 24;
                assertEquals("pin " + i + " y " + y, image ? Color.WHITE : bases[i],
                        shot.getPixel(at.left + pads[i][0] + 2, at.top + y));
            }
        }

        tap(view, point(view, 1));
        assertEquals(Arrays.asList("Offer 1", "Sponsored item", "Eggs"), OverlaysTest.texts(popup()));
        // The callout must show the pin's own image object, found by identity.
        assertNotNull(OverlaysTest.imageViewOf(popup(), pins.get(0).getCalloutImage()));
    }

    /**
     * The title may be null; the single point is looked up by id in this view's bundle.
     */
    private Section section(String title, int pointId) {
        Section section = new Section();
        section.setTitle(title);
        section.setPoints(Collections.singleton(point(view, pointId)));
        return section;
    }

    private static Product product(String name, Section section) {
        Product product = new Product();
        product.setName(name);
        product.addSection(section);
        return product;
    }

    /**
     * Products are passed as a set, so duplicates are dropped and the order is not kept.
     */
    private static ProductSetOverlay products(Product... products) {
        ProductSetOverlay overlay = new ProductSetOverlay();
        overlay.setProducts(new HashSet<Product>(Arrays.asList(products)));
        return overlay;
    }

    /**
     * Every pin offers eggs and a cyan callout image, and its title carries its point id, e.g.
     * "Offer 1".
     */
    private SponsoredPin pin(int pointId) {
        SponsoredPin pin = new SponsoredPin();
        pin.setPoint(point(view, pointId));
        pin.setCalloutTitle("Offer " + pointId);
        pin.setCalloutImage(marker(Color.CYAN));
        pin.addProduct(eggs);
        return pin;
    }

    /**
     * Fails the test and names the missing label instead of returning null.
     */
    private static CheckBox checkBox(String text) {
        for (View v : shown(popup())) {
            if (v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(text)) {
                return (CheckBox) v;
            }
        }
        throw new AssertionError("no option " + text);
    }
}
