/*
 * Holds a map's levels in the order added, plus an id, a version and a routable flag. addLevel
 * stamps each point with this bundle before storing the level. Lookups scan the levels in order
 * and return the first match, so duplicate ids or codes resolve to the earliest level. The
 * aggregate getters build fresh collections on each call, so changing one does not change the
 * levels.
 */
package com.lornelix.mapsdk.map;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MapBundle {
    /**
     * A LinkedList, so positional access walks the list.
     */
    private List<MapLevel> levels;
    private int bundleId;
    private float version;
    private boolean routable;

    MapBundle() {
        levels = new LinkedList<MapLevel>();
    }

    public int getId() {
        return bundleId;
    }

    void setId(int value) {
        bundleId = value;
    }

    /**
     * Indexed by position in the list, not by level number; see findLevel.
     */
    MapLevel getLevel(int position) {
        return levels.get(position);
    }

    /**
     * Matches the level number: levels added as -1, 0, 1 give getLevel(0) as level -1 but
     * findLevel(0) as the second one. Returns null when none matches.
     */
    MapLevel findLevel(int level) {
        MapLevel result = null;
        for (MapLevel mapLevel : levels) {
            if (mapLevel.getLevel() == level) {
                result = mapLevel;
                break;
            }
        }
        return result;
    }

    void addLevel(MapLevel level) {
        // Points learn their owning bundle here, before the level becomes visible.
        for (MapPoint point : level.getPoints()) {
            point.setMapBundle(this);
        }

        levels.add(level);
    }

    public int getLevelCount() {
        return levels.size();
    }

    public void recycle() {
    }

    /**
     * Finds map point by identifier
     *
     * @param id MapPoint identifier
     * @return MapPoint by identifier finally, null otherwise
     */
    public MapPoint findById(int id) {

        // Levels in order added, then points in level iteration order; null when no point has the
        // id.
        for (MapLevel mapLevel : levels) {
            for (MapPoint mapPoint : mapLevel) {
                if (mapPoint.getId() == id) {
                    return mapPoint;
                }
            }
        }

        return null;
    }

    /**
     * Gets MapPoint associated with sub location ID
     * @param sublocationId sub location surface code
     * @return MapPoint object according to sublocation identifier
     */
    public MapPoint findBySublocationId(int sublocationId) {
        for (MapLevel mapLevel : levels) {
            for(MapPoint mapPoint: mapLevel) {
                // The int is boxed for contains; the first point listing the code wins.
                if(mapPoint.getSublocations().contains(sublocationId)) {
                    return mapPoint;
                }
            }
        }

        return null;
    }

    /**
     * Gets MapPoint associated with location ID
     * @param locationId location surface code
     * @return MapPoint object according to location identifier
     */
    public MapPoint findByLocationId(int locationId) {
        for (MapLevel mapLevel : levels) {
            for(MapPoint mapPoint: mapLevel) {
                if(mapPoint.getLocations().contains(locationId)) {
                    return mapPoint;
                }
            }
        }

        return null;
    }

    public List<MapPoint> getControlPoints(int level) {
        MapLevel mapLevel = findLevel(level);
        // A new list over the same points, so callers can reorder or trim it safely.
        List<MapPoint> controlPoints = new ArrayList<MapPoint>(mapLevel.getPoints());
        return controlPoints;
    }

    public Set<MapPoint> getAllPoints() {
        // A set, so order is lost and equal points appear once.
        Set<MapPoint> allPoints = new HashSet<MapPoint>();
        for (int l = 0; l < getLevelCount(); ++l) {
            MapLevel level = getLevel(l);
            allPoints.addAll(level.getPoints());
        }
        return allPoints;
    }

    public List<MapPoint> getAllEntrances() {
        List<MapPoint> allEntrances = new LinkedList<MapPoint>();
        // Entrances are concatenated in level order.
        for (MapLevel level : levels) {
            allEntrances.addAll(level.getEntrances());
        }
        return allEntrances;
    }

    public List<MapPoint> getAllExits() {
        List<MapPoint> allExits = new LinkedList<MapPoint>();
        // Exits are concatenated in level order.
        for (MapLevel level : levels) {
            allExits.addAll(level.getExits());
        }
        return allExits;
    }

    public float getVersion() {
        return this.version;
    }

    void setVersion(float version) {
        this.version = version;
    }

    void setRoutable(boolean routable) {
        this.routable = routable;
    }

    public boolean isRoutable() {
        return routable;
    }
}
