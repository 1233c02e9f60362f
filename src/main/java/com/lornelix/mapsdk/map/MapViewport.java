package com.lornelix.mapsdk.map;

import java.util.Observable;

/**
 * The sizes of the view and of the level it shows, in view pixels and level units. Observers hear
 * of a change of size when a caller invokes notifyObservers.
 */
class MapViewport extends Observable {

    private float viewWidth;
    private float viewHeight;
    private float imageWidth;
    private float imageHeight;
    private float aspectRatio = 1.0f;

    public void setDimensions(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
        if (viewWidth != this.viewWidth || viewHeight != this.viewHeight
                || imageWidth != this.imageWidth || imageHeight != this.imageHeight) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            setChanged();
        }
        refresh();
    }

    /**
     * Recomputes the aspect ratio: the level's proportions over the view's. A 1000 x 500 level in
     * a 400 x 400 view gives 2 / 1 = 2. It stays 1 while a size is zero.
     */
    public void refresh() {
        if (viewWidth > 0 && viewHeight > 0 && imageWidth > 0 && imageHeight > 0) {
            aspectRatio = (imageWidth / imageHeight) / (viewWidth / viewHeight);
        } else {
            aspectRatio = 1.0f;
        }
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public float getImageWidth() {
        return imageWidth;
    }

    public float getImageHeight() {
        return imageHeight;
    }
}
