package com.lornelix.mapsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.lornelix.mapsdk.Log;
import com.lornelix.mapsdk.map.CustomRouteOverlay;
import com.lornelix.mapsdk.map.MapBundleParser;
import com.lornelix.mapsdk.map.MapView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the zipped map bundle named by the Intent's data, unpacked into a folder of its own in
 * the app's files dir. Tap a start and a finish point to see the route between them.
 */
public class MapActivity extends Activity {

    private static final String TAG = "MapActivity";

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        try {
            // A folder per bundle file, so no other bundle's files are left in it.
            File zip = new File(getIntent().getData().getPath());
            MapBundleParser parser = new MapBundleParser(zip,
                    new File(getFilesDir(), "bundles" + zip.getAbsolutePath()));
            parser.decompress();
            mapView.setBundle(parser.parse());
        } catch (IOException e) {
            Log.w(TAG, "can not load the bundle: " + e);
        }

        CustomRouteOverlay routeOverlay = new CustomRouteOverlay();
        routeOverlay.setEnabled(true);
        mapView.addOverlay(routeOverlay);
        setContentView(mapView);
    }

    public MapView getMapView() {
        return mapView;
    }
}
