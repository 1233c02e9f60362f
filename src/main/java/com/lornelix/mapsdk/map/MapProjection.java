package com.lornelix.mapsdk.map;

import android.graphics.Matrix;
import android.graphics.Point;

/**
 * Level points to view pixels and back, as ImageZoomView.onDraw places the level and the compass
 * turns it. The matrix takes a view pixel in a y-up frame (x, -y) to where it lies on the level
 * before turning; the identity when the map is not turned.
 */
class MapProjection implements CoordinateTransform {

    private final ImageZoomView view;
    private Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();

    MapProjection(ImageZoomView view) {
        this.view = view;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        matrix.invert(inverse);
    }

    /**
     * The view pixel where onDraw draws the level point.
     */
    public Point geoToScreen(GeoPoint point, Point out) {
        float[] p = { originX() + (point.getX() - sourceLeft()) * scaleX(),
                -(originY() + (point.getY() - sourceTop()) * scaleY()) };
        inverse.mapPoints(p);
        if (out == null) {
            out = new Point();
        }
        out.set(Math.round(p[0]), Math.round(-p[1]));
        return out;
    }

    /**
     * The level point drawn at the view pixel.
     */
    public GeoPoint screenToGeo(int x, int y) {
        float[] p = { x, -y };
        matrix.mapPoints(p);
        return new GeoPoint(sourceLeft() + (p[0] - originX()) / scaleX(),
                sourceTop() + (-p[1] - originY()) / scaleY());
    }

    // The terms below are onDraw's, before it trims the source rect to the level: it draws a source
    // rect of twice the view's size in level units, centred on the ZoomState's point, into a dest
    // rect of twice the view's size, centred on the view.

    private float scaleX() {
        return 0.5f * (view.getPosition().computeScaleX(view.getViewport()) * 2 * view.getWidth()
                / view.getViewport().getImageWidth());
    }

    private float scaleY() {
        return 0.5f * (view.getPosition().computeScaleY(view.getViewport()) * 2 * view.getHeight()
                / view.getViewport().getImageHeight());
    }

    private float sourceLeft() {
        return view.getPosition().getPanX() * view.getViewport().getImageWidth()
                - 2 * view.getWidth() / (scaleX() * 2);
    }

    private float sourceTop() {
        return view.getPosition().getPanY() * view.getViewport().getImageHeight()
                - 2 * view.getHeight() / (scaleY() * 2);
    }

    private int originX() {
        return -2 * view.getWidth() / 4;
    }

    private int originY() {
        return -2 * view.getHeight() / 4;
    }
}
