/*
 * View that draws a MapLayer level image, cropped and scaled by the pan and zoom in a ZoomState.
 * It observes the ZoomState and redraws on each notification through update. The image, bitmap and
 * layout calls resize a shared MapViewport from the view and image sizes and notify its observers.
 * onDraw refreshes the viewport, derives the image region around the pan point and the screen
 * region to fill, clips both to the image edges, then asks the layer to draw.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

class ImageZoomView extends View implements Observer {

    protected Bitmap bitmap;
    protected MapLayer levelImage;
    /**
     * Observed while set; each change triggers invalidate through update.
     */
    protected ZoomState position;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF sourceRect = new RectF();
    private final RectF destRect = new RectF();

    private MapBundle bundle;

    /**
     * Sized from the view and image in setBitmap, setLevelImage and onLayout, refreshed on every
     * draw, and passed to the ZoomState to compute scale.
     */
    protected final MapViewport viewport = new MapViewport();

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageZoomView(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.viewport.setDimensions(getWidth(), getHeight(), this.bitmap.getWidth(), this.bitmap.getHeight());
        this.viewport.notifyObservers();
        invalidate();
    }

    public void releaseImage() {
        if(levelImage!= null){
            levelImage.recycle();
        }
    }

    /**
     * Recycles the previous layer before replacing it, so the view owns the layer it holds.
     */
    public void setLevelImage(MapLayer levelImage) {
        if (this.levelImage != null) {
            this.levelImage.recycle();
        }

        this.levelImage = levelImage;
        this.viewport.setDimensions(getWidth(), getHeight(), this.levelImage.getWidth(), this.levelImage.getHeight());
        this.viewport.notifyObservers();
        invalidate();
    }

    public void setPosition(ZoomState position) {
        // Detaches from the old state so it no longer triggers redraws.
        if (this.position != null) this.position.deleteObserver(this);
        this.position = position;
        this.position.addObserver(this);
        invalidate();
    }

    public ZoomState getPosition() {
        return position;
    }

    public MapViewport getViewport() {
        return viewport;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (levelImage != null && position != null) {

            viewport.refresh();

            // Doubled size: the drawn area reaches half a view past each edge.
            int vw = 2 * getWidth();
            int vh = 2 * getHeight();

            int iw = levelImage.getWidth();
            int ih = levelImage.getHeight();

            float panX = position.getPanX();
            float panY = position.getPanY();
            float scaleX = position.computeScaleX(viewport);
            float scaleY = position.computeScaleY(viewport);

            // sx and sy are screen pixels per image pixel. With scaleX 1, vw 800 and iw 400, sx
            // is 1, so the source is 800 image pixels wide.
            float sx = 0.5f * (scaleX * vw / iw);
            float sy = 0.5f * (scaleY * vh / ih);

            // The source rect is centered on (panX * iw, panY * ih).
            sourceRect.left = panX * iw - vw / (sx * 2);
            sourceRect.top = panY * ih - vh / (sy * 2);
            sourceRect.right = sourceRect.left + vw / sx;
            sourceRect.bottom = sourceRect.top + vh / sy;

            // Destination spans from minus half the view to one and a half views on each axis,
            // centred on the view.
            destRect.left = -vw / 4;
            destRect.top = -vh / 4;
            destRect.right = getWidth() + vw / 4;
            destRect.bottom = getHeight() + vh / 4;

            // Clipping moves the destination by the same amount in screen pixels. With panX 0, iw
            // 400, view width 400 and sx 1, the source left is -400, so the destination left moves
            // from -200 to 200 and the image's left edge lands at the view centre.
            if (sourceRect.left < 0) {
                destRect.left += -sourceRect.left * sx;
                sourceRect.left = 0;
            }
            if (sourceRect.right > iw) {
                destRect.right -= (sourceRect.right - iw) * sx;
                sourceRect.right = iw;
            }
            if (sourceRect.top < 0) {
                destRect.top += -sourceRect.top * sy;
                sourceRect.top = 0;
            }
            if (sourceRect.bottom > ih) {
                destRect.bottom -= (sourceRect.bottom - ih) * sy;
                sourceRect.bottom = ih;
            }

            canvas.drawARGB(0, 255, 255, 255);

            // The zoom is passed so the layer can choose how to render at this scale.
            levelImage.draw(canvas, sourceRect, destRect, position.getZoom(), paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (viewport != null) {
            if (levelImage != null) {
                int w = levelImage.getWidth();
                int h = levelImage.getHeight();
                viewport.setDimensions(right - left, bottom - top, w, h);
                viewport.notifyObservers();
            }
            viewport.notifyObservers();
        }
    }

    public void update(Observable o, Object arg) {
        invalidate();
    }

    public void setBundle(MapBundle bundle) {
        this.bundle = bundle;
        invalidate();
    }
    public MapBundle getBundle() {
        return this.bundle;
    }

}
