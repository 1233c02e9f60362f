package com.lornelix.mapsdk.map;

import java.util.Observable;

/**
 * Class that contains zoom state.
 */
class ZoomState extends Observable {

    /** Zoom scale. */
    private float zoom;

    /** Maximum allowed zoom scale. */
    private float maxZoom;

    /** Minimum allowed zoom scale. */
    private float minZoom;

    /** Divisor for the computed min and max scales. */
    private  float scaleDivisor = 4.f;

    public float getMaxZoom() {
        return maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Compute max allowed scale for the image.
     * @param viewport the screen viewport.
     * @return Max allowed scale.
     */
    public float computeMaxScale(MapViewport viewport) {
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
     * Compute minimal allowed scale for the image.
     * @param viewport The screen viewport.
     * @return Minimal allowed scale.
     */
    public float computeMinScale(MapViewport viewport) {
        // Divides by the aspect ratio where the max scale multiplies, so the two bounds match only
        // at a ratio of 1. With zoom 2, aspect 1.5, fit ratio 0.5 and divisor 4 this gives 1.333 *
        // 0.5 / 4, about 0.167.
        return Math.min(zoom, zoom / viewport.getAspectRatio()) * computeFitRatio(viewport) / scaleDivisor;
    }

    /**
     * Set new maxZoom.
     * @param maxZoom New maxZoom.
     */
    public void setMaxZoom(float maxZoom) {
        // This only marks the state changed. Observers hear of it when a caller invokes
        // notifyObservers.
        if (maxZoom != this.maxZoom) {
            this.maxZoom = maxZoom;
            setChanged();
        }
    }

    /**
     * Set new minzoom.
     * @param minZoom New minZoom.
     */
    public void setMinZoom(float minZoom) {
        if (minZoom != this.minZoom) {
            this.minZoom = minZoom;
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
     * Set new scale divisor for the min and max scale calculation.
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
