/*
 * Holds one floor of a map: its points in insertion order, pre-sorted lists of stairs, entrances
 * and exits, its drawable layer, its size and its north orientation. addPoint is the only path
 * that fills the sorted lists. Points must therefore be added through it for getStairs,
 * getEntrances and getExits to stay in step with getPoints.
 */
package com.lornelix.mapsdk.map;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class MapLevel implements Iterable<MapPoint> {

    private List<MapPoint> points;
    private List<MapPoint> stairs;
    private List<MapPoint> entrances;
    private List<MapPoint> exits;
    private int level;
    private String name;
    private MapLayer layer;
    private float width;
    private float height;
    private float northOrientation;

    public MapLevel() {
        this.points = new LinkedList<MapPoint>();
        // Stays -1 until setLevel is called.
        this.level = -1;
        this.stairs = new LinkedList<MapPoint>();
        entrances = new LinkedList<MapPoint>();
        exits = new LinkedList<MapPoint>();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public MapLayer getLayer() {
        return layer;
    }

    public void setLayer(MapLayer layer) {
        this.layer = layer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void addPoint(MapPoint point) {
        this.points.add(point);

        if (point.getPointType() == MapPoint.PointType.STAIR) {
            this.stairs.add(point);
        }

        // A mall entrance point can land in entrances, in exits, in both or in neither, depending
        // on its two flags.
        if (point.getPointType() == MapPoint.PointType.MALL_ENTRANCE) {
            if (point.isEntrance()) {
                entrances.add(point);
            }

            if (point.isExit()) {
                exits.add(point);
            }
        }
    }

    public Iterator<MapPoint> iterator() {
        return this.points.iterator();
    }

    /**
     * Returns the live list, not a copy, so adding to it directly skips the stair, entrance and
     * exit sorting that addPoint does.
     */
    public List<MapPoint> getPoints() {
        return this.points;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public List<MapPoint> getStairs() {
        return stairs;
    }

    public List<MapPoint> getEntrances() {
        return entrances;
    }

    public List<MapPoint> getExits() {
        return exits;
    }

    public float getNorthOrientation() {
        return northOrientation;
    }

    public void setNorthOrientation(float northOrientation) {
        this.northOrientation = northOrientation;
    }

}
