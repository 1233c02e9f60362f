package com.lornelix.mapsdk.map;

import java.util.Observable;

/**
 * Class that contains zoom state.
 */
class ZoomState extends Observable {

    /** Zoom scale. */
    private float zoom;

    /** X of the level point at the view's centre, as a fraction of the level's width. */
    private float panX;

    /** Y of the level point at the view's centre, as a fraction of the level's height. */
    private float panY;

    /** Divisor for the computed x and y scales. */
    private  float scaleDivisor = 4.f;

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Compute the x scale of the image.
     * @param viewport the screen viewport.
     * @return X scale.
     */
    public float computeScaleX(MapViewport viewport) {
        // Keeps the smaller of zoom and zoom times the aspect ratio. For example, zoom 2, aspect
        // 1.5, fit ratio 0.5 and divisor 4 give min(2, 3) * 0.5 / 4 = 0.25.
        return Math.min(zoom, zoom * viewport.getAspectRatio()) * computeFitRatio(viewport) / scaleDivisor;
    }

    private float computeFitRatio(MapViewport viewport) {
        float fitRatio;
        // An aspect ratio of exactly 1 fits by height.
        if (viewport.getAspectRatio() > 1.0f) {
            fitRatio = viewport.getViewWidth() / viewport.getImageWidth();
        } else {
            fitRatio = viewport.getViewHeight() / viewport.getImageHeight();
        }
        return fitRatio;
    }

    /**
     * Compute the y scale of the image.
     * @param viewport The screen viewport.
     * @return Y scale.
     */
    public float computeScaleY(MapViewport viewport) {
        // Divides by the aspect ratio where the x scale multiplies, so the two bounds match only
        // at a ratio of 1. With zoom 2, aspect 1.5, fit ratio 0.5 and divisor 4 this gives 1.333 *
        // 0.5 / 4, about 0.167.
        return Math.min(zoom, zoom / viewport.getAspectRatio()) * computeFitRatio(viewport) / scaleDivisor;
    }

    /**
     * Set new panX.
     * @param panX New panX.
     */
    public void setPanX(float panX) {
        // This only marks the state changed. Observers hear of it when a caller invokes
        // notifyObservers.
        if (panX != this.panX) {
            this.panX = panX;
            setChanged();
        }
    }

    /**
     * Set new panY.
     * @param panY New panY.
     */
    public void setPanY(float panY) {
        if (panY != this.panY) {
            this.panY = panY;
            setChanged();
        }
    }

    /**
     * Set new zoom.
     * @param zoom New zoom.
     */
    public void setZoom(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            setChanged();
        }
    }

    /**
     * Set new scale divisor for the x and y scale calculation.
     * @param scaleDivisor New divisor.
     */
    public void setScaleDivisor(float scaleDivisor) {
        // This does not mark the state changed. In float arithmetic a zero divisor gives an
        // infinite or NaN scale, not an exception.
        this.scaleDivisor = scaleDivisor;
    }

    public float getScaleDivisor() {
        return scaleDivisor;
    }
}
