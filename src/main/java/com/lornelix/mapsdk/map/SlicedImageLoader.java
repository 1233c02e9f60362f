/*
 * Finds tiled map images on disk and wraps them as a MapLayer. loadSlicedMap treats each subfolder
 * as one zoom level named by a number, and loadSlices probes files named prefix plus col_row.png
 * to size that level's grid. The zoom values of the levels are then rescaled against the count of
 * power-of-two folders. loadMapLayer falls back to a single image layer when no level is found.
 */
package com.lornelix.mapsdk.map;

import com.lornelix.mapsdk.Log;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class SlicedImageLoader {

    public final static String TAG = "SlicedImageLoader";

    static final int MAX_HORIZONTAL = 100;
    static final int MAX_VERTICAL = 100;

    public static SliceContainer loadSlices(String slicePrefix, float zoomLevel) {
        Log.d(TAG, "loadSlicedImageAtPath entered");

        int maxHor = 0;
        int maxVert = 0;
        int col = 0;
        int row = 0;
        boolean scanning = true;

        for (col = 0; col < MAX_HORIZONTAL; ++col) {
            if (!scanning) {
                break;
            }
            for (row = 0; row < MAX_VERTICAL; ++row) {
                if (!scanning) {
                    break;
                }
                String currentName = slicePrefix + col + "_" + row + ".png";
                File file = new File(currentName);

                if (file.exists()) {
                    Log.d(TAG, "loadSlicedImageAtPath file: " + currentName + " exists");
                } else {
                    // A missing row 0 ends the whole scan, while a missing later row ends only the
                    // current column. With 0_0, 0_1, 1_0 and 1_1 present and 2_0 absent, columns 0
                    // and 1 stop at row 2 and column 2 ends the scan, which gives a 2 by 2 grid.
                    scanning = (row != 0);
                    if (row > maxVert) {
                        maxVert = row;
                    }
                    Log.d(TAG, "loadSlicedImageAtPath file: " + currentName + " does not exists");
                    break;
                }
            }
            // maxHor ends as the index of the first column without row 0, which equals the number
            // of columns found.
            if (col > maxHor) {
                maxHor = col;
            }
        }
        Log.d(TAG, "maxHor: " + maxHor + " maxVert: " + maxVert + " level: " + zoomLevel);
        SliceContainer container = new SliceContainer(maxHor, maxVert, zoomLevel);

        for (col = 0; col < maxHor; ++col) {
            for (row = 0; row < maxVert; ++row) {
                String currentName = slicePrefix + col + "_" + row + ".png";
                container.setSlicePath(currentName, col, row);
            }
        }
        return container;
    }

    public static MapLayer createLayer(String imagePath, int width, int height) {
        return new SingleImageLayer(imagePath, width, height);
    }

    public static SlicedMapContainer loadSlicedMap(String mapFolder, int width, int height) {
        SlicedMapContainer container = new SlicedMapContainer(width, height);
        int fullScaleCount = 0;
        List<SliceContainer> sliceContainerList = new LinkedList<SliceContainer>();
        File mapFile = new File(mapFolder);

        List<String> knownScales = new LinkedList<String>();
        // The known scales are the strings 1.0, 2.0, 4.0, 8.0 and 16.0, and folder names must
        // match them exactly to be counted.
        for (int i = 1; i <= 16; i *= 2) {

            knownScales.add(i + ".0");
        }

        if (mapFile.exists() && mapFile.isDirectory()) {
            File[] levels = mapFile.listFiles();

            for (File levelFolder : levels) {
                if (levelFolder.exists() && levelFolder.isDirectory()) {
                    Log.d(TAG, "loadSlicedMap, file " + levelFolder.getAbsolutePath() + " exists ");
                    // The folder name is parsed as the zoom level, and Float.valueOf throws
                    // NumberFormatException for a subfolder whose name is not a number.
                    SliceContainer sliceContainer = loadSlices(levelFolder.getAbsolutePath() + "/", Float.valueOf(levelFolder.getName()));
                    sliceContainerList.add(sliceContainer);
                    if (knownScales.contains(levelFolder.getName())) {
                        fullScaleCount++;
                    } else {
                        // The scales are ascending, so the last one assigned is the largest known
                        // scale below the level. A folder named 3.0 gets originalZoom 2.0, and one
                        // named 0.5 keeps 0.5.
                        for (String sScale : knownScales) {
                            float scale = Float.valueOf(sScale);
                            if (scale < sliceContainer.getZoomLevel()) {
                                sliceContainer.setOriginalZoom(scale);
                            }
                        }
                    }
                }
            }
        }

        Iterator<SliceContainer> isc = sliceContainerList.iterator();
        // With folders 1.0, 2.0 and 4.0, fullScaleCount is 3 and maxLevel is 4, so their zoom
        // levels become 4, 2 and 1.
        float maxLevel = (float) Math.pow(2.0f, fullScaleCount - 1);
        while (isc.hasNext()) {
            SliceContainer sc = isc.next();
            Log.d(TAG, "setting zoom level: " + (maxLevel / sc.getZoomLevel()));
            sc.setZoomLevel(maxLevel / sc.getZoomLevel());
            sc.setOriginalZoom(maxLevel / sc.getOriginalZoom());
            container.addSlices(sc);
        }

        // An empty result becomes null so that loadMapLayer can fall back to a single image.
        if (container.getZoomLevels().size() > 0) {
            return container;
        } else {
            return null;
        }
    }

    public static MapLayer loadMapLayer(String mapFolder, int width, int height) {
        MapLayer ret = loadSlicedMap(mapFolder, width, height);

        if (ret == null) {
            ret = createLayer(mapFolder, width, height);
        }

        return ret;
    }
}
