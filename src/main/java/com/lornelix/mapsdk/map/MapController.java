package com.lornelix.mapsdk.map;

import android.graphics.Matrix;
import android.graphics.Point;

public class MapController {
  private int     currentLevel;

  private MapBundle bundle;

  private MapView   mapView;

  private MapCamera scroller;

  /**
   * setMapView must come first, since setCurrentLevel calls into mapView. Any non-empty bundle
   * starts on level number 1.
   */
  void setBundle(MapBundle b) {
    bundle = b;
    if (b.getLevelCount() > 0) {
      setCurrentLevel(1);
    }
  }

  void setScroller(MapCamera scroller) {
    this.scroller = scroller;
  }

  void setMapView(MapView mapView) {
    this.mapView = mapView;
  }

  /**
   * Sets the center of the map to the specified point.
   */
  public void setCenter(MapPoint pt) {
    CoordinateTransform t = mapView.getProjection();

    Point screenlocation = t.geoToScreen(pt, null);

    float width = mapView.getWidth();
    float height = mapView.getHeight();

    // Offsets are fractions of the view size. For example, with width 800 and the point at x 600,
    // (600 - 400) / 800 = 0.25.
    float fx = (screenlocation.x - width / 2.0f) / width;
    float fy = (screenlocation.y - height / 2.0f) / height;

    scroller.scrollTo(fx, fy);
  }

  /**
   * Sets the current zoom level of the map.
   */
  public void setZoom(float level) {
    // Zooms about the centre by the factor that leads from the current zoom to level; the camera
    // keeps it within its limits. From zoom 2, level 3 is a factor of 1.5.
    scroller.zoom(level / mapView.getPosition().getZoom(), 0.5f, 0.5f);
  }

  /**
   * Enables the compass display
   */
  public void setCompassEnabled(boolean enable) {
    mapView.setTrackingEnabled(enable);
  }

  public boolean isCompassEnabled() {
    return mapView.isRotationEnabled();
  }

  /**
   * Scrolls the map with animation to the specified point, which is shown horizontally centered at 70% of the
   * main map view's height.
   */
  public void animateTo(MapPoint pt) {
    CoordinateTransform t = mapView.getProjection();

    Point screenPoint = t.geoToScreen(pt, null);

    float width = mapView.getWidth();
    float height = mapView.getHeight();

    Matrix m = t.getMatrix();

    float[] pointOnScreen = { screenPoint.x, -screenPoint.y };
    m.mapPoints(pointOnScreen);

    // The target spot is the horizontal centre at 70% of the height, e.g. y 700 in a
    // 1000-pixel-high view. The y values are negated before mapping, and dy is negated back.
    float[] screenCenter = { width * 0.5f, -0.7f * height };
    m.mapPoints(screenCenter);

    float dx = (pointOnScreen[0] - screenCenter[0]);
    float dy = -(pointOnScreen[1] - screenCenter[1]);

    // animate
    scroller.scrollToAnimated(dx / width, dy / height);
  }

  public int getCurrentLevel() {
    return currentLevel;
  }

  /**
   * Sets the current map level
   * 
   * @param level the new map level
   */
  public void setCurrentLevel(int level) {
    mapView.setCurrentLevel(level);

    int old = currentLevel;
    currentLevel = level;

    // Zoom resets only on an actual level change. The view is redrawn every time.
    if (level != old) {
      mapView.resetZoomState();
    }
    mapView.invalidate();
  }

  public int getLevelCount() {
    return bundle.getLevelCount();
  }

  public boolean hasCompass() {
    return mapView.isTrackingActive();
  }
}
