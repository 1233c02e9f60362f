package com.lornelix.mapsdk.shopping;

import com.lornelix.mapsdk.map.MapPoint;

import java.util.Set;

/**
 * Struct that stores information about location at the particular shop.
 */
public class Section {

    private String title;

    /** Location to which this section is related. */
    private int location;

    /** Sublocation to which this store related. */
    private int sublocation;

    private int mapId;

    /** Store coordinates on the map. */
    private Set<MapPoint> points;

    public void setSublocation(int sublocation) {
        this.sublocation = sublocation;
    }

    public int getSublocation() {
        return sublocation;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getLocation() {
        return location;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the given set itself. It is part of hashCode, so changing it later changes the hash.
     */
    public void setPoints(Set<MapPoint> points) {
        this.points = points;
    }

    public Set<MapPoint> getPoints() {
        return points;
    }

    /**
     * All five fields feed the hash and equals, including mapId, which toString leaves out. A
     * section held in a hash set must not be changed, or lookups will miss it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + location;
        result = prime * result + mapId;
        result = prime * result + ((points == null) ? 0 : points.hashCode());
        result = prime * result + sublocation;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Section)) {
            return false;
        }
        Section other = (Section) o;
        return location == other.location && mapId == other.mapId
                && sublocation == other.sublocation
                && (points == null ? other.points == null : points.equals(other.points))
                && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public String toString() {
        // For example, title "Dairy" and sublocation 3 give "Dairy (subloc=3)".
        return String.format("%s (subloc=%s)", title, sublocation);
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }
}
