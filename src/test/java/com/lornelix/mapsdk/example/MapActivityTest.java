package com.lornelix.mapsdk.example;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.lornelix.mapsdk.map.Bundles;
import com.lornelix.mapsdk.map.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsLevelOneOfTheBundleNamedByTheIntent() throws Exception {
        File zip = Bundles.zip(tmp.newFile("store.zip"), Bundles.twoFloors());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip));

        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        MapView view = activity.getMapView();

        assertEquals(1, view.getMapContoller().getCurrentLevel());
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertEquals(Color.RED, shot.getPixel(view.getWidth() / 2, view.getHeight() / 2));
    }
}
