/*
 * Finds sublocation-entrance points in a bundle by the kind of id that the bundle version selects.
 * Version 2 or higher matches the point's map id, versions above 1 and below 2 match its location
 * ids, and version 1 or lower matches its sublocation ids. checkPointLocation applies that rule to
 * one point, and the lookup methods scan getAllPoints with it, either collecting every match or
 * stopping at the first.
 */
package com.lornelix.mapsdk.map;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MapUtils {
  private static final float VERSION_1 = 1f;
  private static final float VERSION_2 = 2f;

  public static Set<MapPoint> getPointsFromBundle(MapBundle bundle, Integer mapId, Integer locationId, Integer sublocationId) {
    Set<MapPoint> categoryPoints = new HashSet<MapPoint>();

    Collection<MapPoint> points = bundle.getAllPoints();
    for (Iterator<MapPoint> itr = points.iterator(); itr.hasNext();) {
      MapPoint point = itr.next();

      if (checkPointLocation(point, mapId, locationId, sublocationId)) {
        categoryPoints.add(point);
      }
    }

    return categoryPoints;
  }

  /**
   * Uses only the list that matches the bundle version, for example locationIds at version 1.5,
   * and adds at most the first matching point for each id; ids with no match add nothing.
   */
  public static Set<MapPoint> getPointsFromBundle(MapBundle bundle, List<Integer> mapIds, List<Integer> locationIds, List<Integer> sublocationIds) {
    Set<MapPoint> categoryPoints = new HashSet<MapPoint>();

    if (bundle.getVersion() >= VERSION_2) {
      for (Integer mapId : mapIds) {
        MapPoint point = getPointFromBundle(bundle, mapId, null, null);

        if (point != null) {
          categoryPoints.add(point);
        }
      }
    } else if (bundle.getVersion() > VERSION_1) {
      for (Integer locationId : locationIds) {
        MapPoint point = getPointFromBundle(bundle, null, locationId, null);

        if (point != null) {
          categoryPoints.add(point);
        }
      }
    } else {
      for (Integer sublocationId : sublocationIds) {
        MapPoint point = getPointFromBundle(bundle, null, null, sublocationId);

        if (point != null) {
          categoryPoints.add(point);
        }
      }
    }

    return categoryPoints;
  }

  public static MapPoint getPointFromBundle(MapBundle bundle, Integer mapId, Integer locationId, Integer sublocationId) {
    Collection<MapPoint> points = bundle.getAllPoints();
    for (Iterator<MapPoint> itr = points.iterator(); itr.hasNext();) {
      MapPoint point = itr.next();

      if (checkPointLocation(point, mapId, locationId, sublocationId)) {
        return point;
      }
    }

    return null;
  }

  public static boolean checkPointLocation(MapPoint point, Integer mapId, Integer locationId, Integer sublocationId) {
    // Points of any other type never match. The version is read from the point's own bundle, so
    // setMapBundle must have been called on the point first.
    if (point.getPointType() == MapPoint.PointType.SUBLOC_ENTRANCE) {
      if (point.getMapBundle().getVersion() >= VERSION_2) {
        if (point.getMapId().equals(mapId)) {
          return true;
        }
      } else if (point.getMapBundle().getVersion() > VERSION_1) {
        if (locationId != null && point.hasLocation(locationId)) {
          return true;
        }
      } else {
        if (sublocationId != null && point.hasSublocation(sublocationId)) {
          return true;
        }
      }
    }

    return false;
  }
}
