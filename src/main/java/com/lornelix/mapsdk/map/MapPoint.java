/*
 * Holds one parsed map point: its coordinates through GeoPoint, its id, type, level, entrance and
 * exit flags, and the id lists read from the bundle. Sibling ids stay as integers until
 * resolveSiblings looks them up in a bundle and turns them into point objects, so getSiblings
 * returns null before that call. Equality and hashing use the id alone.
 */
package com.lornelix.mapsdk.map;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A point from a {@link MapBundle}. Each MapPoint exists on exactly one {@link MapLevel} in the MapBundle.
 */
public final class MapPoint extends GeoPoint {
  public enum PointType {
    SUBLOC_ENTRANCE, MID_POINT, MALL_ENTRANCE, STAIR, ONE_WAY, UNKNOWN
  };

  private List<Integer> locations;
  private List<Integer> sublocations;
  private Integer mapId;
  private List<Integer>   siblingIds;
  /**
   * Null until resolveSiblings runs; after that it holds the looked-up points, and duplicates
   * collapse because equality is by id.
   */
  private Set<MapPoint>   siblings;
  private List<Integer>   counterpartIds;
  private int             id;
  private int             level;
  private boolean         entrance;
  private boolean         exit;
  private PointType       pointType;
  /**
   * Set through setMapBundle; MapUtils.checkPointLocation reads the bundle's version from it.
   */
  private MapBundle       mapBundle;

  MapPoint() {
    super(0.0f, 0.0f);
  }

  MapPoint(float x, float y, int id, PointType pointType, List<Integer> sublocations, List<Integer> locations, Integer mapId,
           List<Integer> siblings, List<Integer> counterparts, boolean entrance, boolean exit, int level) {
    super(x, y);
    this.id = id;
    this.pointType = pointType;
    this.sublocations = sublocations;
    this.locations = locations;
    this.mapId = mapId;
    this.siblingIds = siblings;
    this.counterpartIds = counterparts;
    this.entrance = entrance;
    this.exit = exit;
    this.level = level;
  }

  public int getId() {
    return id;
  }

  public boolean hasSublocation(int id) {
    return sublocations.contains(id);
  }

  public boolean hasLocation(int locationId) {
    return locations.contains(locationId);
  }

  public PointType getPointType() {
    return pointType;
  }

  public boolean isEntrance() {
    return entrance;
  }

  public boolean isExit() {
    return exit;
  }

  public int getLevel() {
    return level;
  }

  public List<Integer> getCounterparts() {
    return counterpartIds;
  }

  public List<Integer> getSublocations() {
    return sublocations;
  }

  public List<Integer> getLocations() {
    return locations;
  }

  public Integer getMapId() {
    return mapId;
  }

  /**
   * Fills in the Sibling list that was produced from a parse of the map.
   * @param mapBundle the bundle in which the sibling ids are looked up
   */
  void resolveSiblings(MapBundle mapBundle) {
    // Replaces any earlier set, so calling this again rebuilds the links from siblingIds.
    siblings = new HashSet<MapPoint>(siblingIds.size());

    for ( int siblingId : siblingIds ) {
      siblings.add(mapBundle.findById(siblingId));
    }
  }

  public Set<MapPoint> getSiblings() {
    return siblings;
  }

  @Override
  public String toString() {
    return id + " " + super.toString();
  }

  @Override
  public int hashCode() {
    // Hashes by id alone to match equals, so two points that share an id count as one in a
    // HashSet, even with different coordinates or levels.
    return id;
  }

  @Override
  public boolean equals(Object another) {
    return another instanceof MapPoint && ((MapPoint) another).id == id;
  }

  public MapBundle getMapBundle() {
    return mapBundle;
  }

  void setMapBundle(MapBundle mapbundle) {
    this.mapBundle = mapbundle;
  }
}
