/*
 * Draws a map from several tile grids, one per zoom level, picking the grid for the current zoom
 * and painting only the tiles that overlap the destination. draw scales that grid's 256-pixel
 * tiles by the ratio of destination size to source size. It then shifts them so the source
 * rectangle's origin lands on the destination's and loads each visible tile's bitmap on demand.
 * recycle clears every grid's cached bitmaps and also serves to recover from running out of memory
 * during a draw.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lornelix.mapsdk.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SlicedMapContainer implements MapLayer {

    static final String TAG = "SlicedMapContainer";

    int width;
    int height;

    /**
     * Grids in the order they were added, one for each level folder the loader found.
     */
    List<SliceContainer> slices = new ArrayList<SliceContainer>();

    static final int TILE_WIDTH = 256;
    static final int TILE_HEIGHT = 256;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    class TileInfo {
        public Rect bounds;
        public boolean loaded;
        public Bitmap bitmap;

        public TileInfo(Rect bounds, boolean loaded, Bitmap bitmap) {

        }
    }

    private Paint fillPaint;
    private Paint strokePaint;

    public SlicedMapContainer(int width, int height) {
        this.width = width;
        this.height = height;
        fillPaint = new Paint();
        fillPaint.setARGB(100, 0, 100, 0);
        strokePaint = new Paint();
        strokePaint.setARGB(100, 0, 0, 0);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public List<Float> getZoomLevels() {
        List<Float> ret = new ArrayList<Float>();
        for (Iterator<SliceContainer> it = slices.iterator(); it.hasNext(); ) {
            ret.add(it.next().getZoomLevel());
        }

        Log.d(TAG, "returning " + ret);

        return ret;
    }

    /**
     * Largest zoom level across the grids, never below 1.0, which draw uses to size the full
     * image.
     */
    public float getMaxScale() {
        float ret = 1.0f;
        for (Iterator<SliceContainer> it = slices.iterator(); it.hasNext(); ) {
            SliceContainer slice = it.next();
            if (slice.getZoomLevel() > ret) {
                ret = slice.getZoomLevel();
            }
        }
        return ret;
    }


    public void addSlices(SliceContainer slice) {
        slices.add(slice);
    }

    private static String rectToString(Rect rect) {
        if (rect == null) {
            return "null";
        }
        return "(" + rect.left + ":" + rect.top + "," + rect.right + ":" + rect.bottom + ")";
    }

    /**
     * Picks the grid with the smallest zoom level strictly above zoom, or else the grid with the
     * largest level. With levels 1, 2 and 4, zoom 1.5 picks 2 and zoom 4 picks 4. Returns null
     * when no grid is present.
     */
    private SliceContainer findSliceForZoom(float zoom) {
        SliceContainer ret = null;
        float largestZoom = 0.0f;
        SliceContainer largest = null;
        for (SliceContainer it : slices) {
            if (zoom < it.getZoomLevel()) {
                if (ret == null) {
                    ret = it;
                } else if (it.getZoomLevel() < ret.getZoomLevel()) {
                    ret = it;
                }
            }
            if (largestZoom < Math.abs(it.getZoomLevel())) {
                largestZoom = it.getZoomLevel();
                largest = it;
            }
        }
        if (ret == null) {
            ret = largest;
        }
        return ret;
    }

    /**
     * Drops the cached bitmaps in every grid, then requests a garbage collection so the memory can
     * be reused before a retry.
     */
    public void recycle() {
        if (slices != null) {
            for (SliceContainer sc : slices) {
                sc.recycleAll();
            }
        }
        // call System.gc
        System.gc();
    }

    public Rect getBitmapBounds(Bitmap bitmap) {
        Rect ret = null;
        if (bitmap != null) {
            ret = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return ret;
    }

    /**
     * Scales a normalized rectangle by dRect's size and offsets it by dRect's origin: (0.5, 0, 1,
     * 1) in a 200 by 100 dRect at (10, 20) gives (110, 20, 210, 120).
     */
    public Rect mapToScreen(RectF rect, Rect dRect) {
        Rect ret = null;
        Log.d(TAG, "mapRect entered, iRect: " + rect + " dRect: " + rectToString(dRect));

        int width = Math.abs(dRect.left - dRect.right);
        int height = Math.abs(dRect.top - dRect.bottom);

        if (rect != null && dRect != null) {
            ret = new Rect(
                    ((int) (rect.left * width)) + dRect.left,
                    ((int) (rect.top * height)) + dRect.top,
                    ((int) (rect.right * width + dRect.left)),
                    ((int) (rect.bottom * height)) + dRect.top);
        }
        Log.d(TAG, "mapRect entered, retRect: " + rectToString(ret));
        return ret;
    }

    /**
     * Divides each coordinate by mainRect's width or height, and returns null when either is zero.
     */
    public RectF toNormalizedRect(Rect rect, Rect mainRect) {
        RectF ret = null;
        float width = mainRect.right - mainRect.left;
        float height = mainRect.bottom - mainRect.top;

        if (width != 0.0f && height != 0.0f) {
            ret = new RectF((rect.left / width),
                    (rect.top / height),
                    (rect.right / width),
                    (rect.bottom / height));
        }
        return ret;
    }

    public void draw(Canvas canvas, RectF iRect, RectF dRect, float zoom, Paint p) {

        SliceContainer bestFitSlice = findSliceForZoom(zoom);
        Log.d(TAG, "slices for zoom: " + bestFitSlice.getZoomLevel());
        float slicesZoom = bestFitSlice.getOriginalZoom();

        if (bestFitSlice != null) {

            float tileWidth = TILE_WIDTH;
            float tileHeight = TILE_HEIGHT;

            float totalWidth = tileWidth * bestFitSlice.getColumns();
            float totalHeight = tileHeight * bestFitSlice.getRows();

            float destWidth = dRect.right - dRect.left;
            float destHeight = dRect.bottom - dRect.top;

            float iWidth = iRect.right - iRect.left;
            float iHeight = iRect.bottom - iRect.top;

            // realWidth becomes the on-screen width of the whole grid. With max scale 4,
            // slicesZoom 4 and 2 columns, the grid spans 4 * 512 / 4 = 512 image units. An iRect
            // 256 wide drawn into a dRect 1024 wide scales that by 4, to 2048 pixels.
            float realWidth = getMaxScale() * totalWidth;
            float realHeight = getMaxScale() * totalHeight;

            realWidth /= slicesZoom;
            realHeight /= slicesZoom;

            realWidth *= (destWidth / iWidth);
            realHeight *= (destHeight / iHeight);

            // Fraction of the grid's width that lies left of iRect. With iRect.left 128 over 512
            // units it is 0.25, so the grid shifts left by 0.25 * 2048 = 512 pixels and iRect's
            // left edge meets dRect's.
            float normalizedH = iRect.left / ((getMaxScale() * totalWidth) / slicesZoom);
            float normalizedV = iRect.top / ((getMaxScale() * totalHeight) / slicesZoom);

            for (int sCol = 0; sCol < bestFitSlice.getColumns(); ++sCol) {
                // Fractions of the grid: 4 columns and sCol 1 give a left of 0.25 and a width of
                // 0.25. Rows use the same pattern.
                float colLeft = (float) sCol / bestFitSlice.getColumns();
                float colWidth = 1.0f / bestFitSlice.getColumns();
                for (int sRow = 0; sRow < bestFitSlice.getRows(); ++sRow) {
                    float rowTop = (float) sRow / bestFitSlice.getRows();
                    float rowHeight = 1.0f / bestFitSlice.getRows();

                    RectF tileRect = new RectF(colLeft, rowTop,
                            colLeft + colWidth, rowTop + rowHeight);

                    tileRect = new RectF(tileRect.left * realWidth + dRect.left - normalizedH * realWidth,
                            tileRect.top * realHeight + dRect.top - normalizedV * realHeight,
                            tileRect.right * realWidth + dRect.left - normalizedH * realWidth,
                            tileRect.bottom * realHeight + dRect.top - normalizedV * realHeight);

                    // Tiles outside the destination are skipped, so their files are never decoded.
                    if (RectF.intersects(tileRect, dRect)) {

                        Bitmap bitmap = null;
                        try {
                            bitmap = bestFitSlice.getSliceBitmap(sCol, sRow);
                        } catch (OutOfMemoryError memEx) {
                            // On OutOfMemoryError every grid's bitmaps are dropped and the tile is
                            // tried once more. A second failure is not caught here.
                            recycle();
                            bitmap = bestFitSlice.getSliceBitmap(sCol, sRow);
                        }

                        if (bitmap != null) {
                            // The whole bitmap is the source rectangle, stretched to fill
                            // tileRect.
                            Rect toRect = getBitmapBounds(bitmap);

                            canvas.drawBitmap(bitmap, toRect, tileRect, p);
                        }
                    }
                }
            }
        }
    }


    /**
     * Largest zoom level across the grids, or 0 when there are none. Unlike getMaxScale it has no
     * floor of 1.0.
     */
    public float getMaxZoom() {
        float ret = 0.0f;
        for (Iterator<SliceContainer> it = slices.iterator(); it.hasNext(); ) {
            SliceContainer slice = it.next();
            if (ret < Math.abs(slice.getZoomLevel())) {
                ret = slice.getZoomLevel();
            }
        }
        return ret;
    }
}
