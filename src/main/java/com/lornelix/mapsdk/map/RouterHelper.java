package com.lornelix.mapsdk.map;

import java.util.Set;

/**
 * Steers a route through a set of points, such as the sections of a shopping list.
 */
public interface RouterHelper {

    /**
     * The points that the route should visit.
     */
    Set<MapPoint> getPointsCloud();

    /**
     * Whether the route keeps this point of the cloud as a stop.
     */
    boolean includePointToRoute(MapPoint point);
}
