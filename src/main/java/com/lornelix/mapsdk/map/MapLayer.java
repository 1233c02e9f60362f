/*
 * Contract for drawable map content: pixel size, maximum zoom, drawing a region at a zoom onto a
 * canvas, and recycle.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

interface MapLayer {
    public int getWidth();

    public int getHeight();

    public void draw(Canvas canvas, RectF iRect, RectF dRect, float zoom, Paint p);

    public void recycle();

    public float getMaxZoom();
}
