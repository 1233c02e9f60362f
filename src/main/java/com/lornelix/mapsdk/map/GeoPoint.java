/*
 * Mutable pair of float coordinates; set overwrites both and returns the same instance so calls
 * can chain.
 */
package com.lornelix.mapsdk.map;

@Deprecated
public class GeoPoint {
    private float posX;
    private float posY;

    @Deprecated
    public GeoPoint() {
    }

    public GeoPoint(float x, float y) {
        set(x, y);
    }

    public GeoPoint set(float x, float y) {
        this.posX = x;
        this.posY = y;
        return this;
    }

    public float getX() {
        return posX;
    }

    public float getY() {
        return posY;
    }

    @Override
    public String toString() {
        return ("(" + posX + ", " + posY + ")");
    }
}
