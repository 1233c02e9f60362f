/*
 * Keeps a columns-by-rows grid of image tiles for one zoom level, each tile holding a file path
 * and a lazily decoded Bitmap. getSliceBitmap decodes a tile on its first request and caches it.
 * recycleSlice and recycleAll drop cached bitmaps so that later requests decode again. zoomLevel
 * and originalZoom are plain values that the loader rewrites after construction.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lornelix.mapsdk.Log;

class SliceContainer {

    private static String TAG = "SliceContainer";

    private class Slice {
        public String path;
        public Bitmap bitmap;
    }

    /**
     * Indexed [column][row]. The constructor creates every cell, so a path or bitmap may be null
     * but a cell never is.
     */
    private Slice[][] slices;
    private int columns;
    private int rows;
    private float originalZoom;
    private float zoomLevel;

    BitmapFactory.Options decodeOptions;

    public SliceContainer(int columns, int rows, float zoomLevel) {
        this.zoomLevel = zoomLevel;
        originalZoom = zoomLevel;

        this.columns = columns;
        this.rows = rows;

        slices = new Slice[this.columns][this.rows];

        for (int c = 0; c < this.columns; ++c) {
            for (int r = 0; r < this.rows; ++r) {
                slices[c][r] = new Slice();
            }
        }

        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inDither = false;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        // One options object, including this 32 KiB scratch buffer, is reused for every decode in
        // this grid.
        decodeOptions.inTempStorage = new byte[32 * 1024];
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public float getZoomLevel() {
        return this.zoomLevel;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public boolean setSlicePath(String path, int col, int row) {
        if ((col < columns) && (row < rows)) {
            slices[col][row].path = path;
            return true;
        }
        return false;
    }

    public boolean setSliceBitmap(Bitmap bitmap, int col, int row) {
        if ((col < columns) && (row < rows)) {
            slices[col][row].bitmap = bitmap;
            return true;
        }
        return false;
    }

    public void recycleSlice(int col, int row) {
        if ((col < columns) && (row < rows)) {
            if (slices[col][row].bitmap != null) {
                Log.d(TAG, "zoom level: " + zoomLevel + " recycling bitmap: " + slices[col][row].bitmap);
                // Clearing the reference makes the next getSliceBitmap call for this cell decode
                // the file again.
                slices[col][row].bitmap = null;
            }
        }
    }

    public Bitmap getSliceBitmap(int col, int row) {
        Bitmap ret = null;
        try {
            if ((col < columns) && (row < rows)) {
                if (slices[col][row].bitmap == null) {
                    // decodeFile returns null when the file cannot be decoded, which leaves the
                    // cell empty so the next call tries again.
                    slices[col][row].bitmap = BitmapFactory.decodeFile(slices[col][row].path, decodeOptions);
                }
                ret = slices[col][row].bitmap;
            }
        } catch (Exception ex) {
            recycleAll();
            ret = null;
        }
        return ret;
    }

    public void recycleAll() {
        for (int col = 0; col < columns; ++col)
            for (int row = 0; row < rows; ++row) {
                recycleSlice(col, row);
            }
    }

    @Override
    public String toString() {
        return "SliceContainer, zoomLevel: " + zoomLevel;
    }

    public float getOriginalZoom() {
        return originalZoom;
    }

    public void setOriginalZoom(float originalZoom) {
        this.originalZoom = originalZoom;
    }
}
