/*
 * Checks that the example activity opens the map bundle named by a VIEW intent's file URI and
 * starts on level 1 of it. Both zips come from the same two-floor bundle. One keeps level 1's
 * sliced red tiles, and the other has those tiles removed and a green one.png in their place. The
 * colour at the view's centre tells which source was drawn.
 */
package com.lornelix.mapsdk.example;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.lornelix.mapsdk.map.Bundles;
import com.lornelix.mapsdk.map.MapView;
import com.lornelix.mapsdk.map.OverlaysTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The red tiles of the first bundle's level 1 do not show over the green background image of
     * the second bundle's.
     */
    @Test
    public void showsLevelOneOfTheBundleNamedByTheIntent() throws Exception {
        Map<String, Object> tiles = Bundles.twoFloors();
        Map<String, Object> image = new HashMap<String, Object>(tiles);
        // Dropping every level_1/ entry leaves level 1 with only its background image, supplied in
        // green on the next line. The first assertion below shows that with the tiles present, red
        // is drawn instead.
        image.keySet().removeIf(name -> name.startsWith("level_1/"));
        image.put("one.png", Bundles.png(256, 128, Color.GREEN));

        assertEquals(Color.RED, centre(show(Bundles.zip(tmp.newFile("tiles.zip"), tiles))));
        assertEquals(Color.GREEN, centre(show(Bundles.zip(tmp.newFile("image.zip"), image))));
    }

    private static MapView show(File zip) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip));
        // setup() takes the activity through create, start and resume, so its map view is attached
        // before it is read.
        MapView view = Robolectric.buildActivity(MapActivity.class, intent).setup().get().getMapView();
        // Both bundles have to open on level 1, or the two centre colours would not come from the
        // same floor.
        assertEquals(1, view.getMapContoller().getCurrentLevel());
        return view;
    }

    private static int centre(MapView view) {
        // Reads the pixel at the view's centre from the snapshot made by OverlaysTest.shot.
        return OverlaysTest.shot(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
