/*
 * Declares a Matrix-backed conversion between screen pixel coordinates and GeoPoint values, in
 * both directions.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Matrix;
import android.graphics.Point;

interface CoordinateTransform {
    public Matrix getMatrix();

    public void setMatrix(Matrix matrix);

    public GeoPoint screenToGeo(int x, int y);

    public Point geoToScreen(GeoPoint point, Point out);
}
