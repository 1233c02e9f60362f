package com.lornelix.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A level drawn from its one background image, stretched to width x height level units. The image
 * is decoded on first draw and again after recycle.
 */
class SingleImageLayer implements MapLayer {

    /**
     * The image has no finer detail to switch to, so it may be magnified up to four times the
     * fitted view.
     */
    private static final float MAX_ZOOM = 4.0f;

    private final String path;
    private final int width;
    private final int height;
    private Bitmap bitmap;

    public SingleImageLayer(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Draws the part of the image under iRect (in level units) into dRect. A file that can't be
     * decoded draws nothing.
     */
    public void draw(Canvas canvas, RectF iRect, RectF dRect, float zoom, Paint p) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null || iRect.width() <= 0 || iRect.height() <= 0) {
            return;
        }

        // Image pixels to level units, then iRect onto dRect. A 307 px wide image of a 614 unit
        // level is scaled by 2 first.
        Matrix m = new Matrix();
        m.setScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        m.postTranslate(-iRect.left, -iRect.top);
        m.postScale(dRect.width() / iRect.width(), dRect.height() / iRect.height());
        m.postTranslate(dRect.left, dRect.top);

        canvas.save();
        canvas.clipRect(dRect);
        canvas.drawBitmap(bitmap, m, p);
        canvas.restore();
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }
}
