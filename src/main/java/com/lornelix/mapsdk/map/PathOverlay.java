package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a route as a line over a wider outline.
 */
public class PathOverlay extends Overlay {

    private Paint linePaint = new Paint();
    private Paint outlinePaint = new Paint();
    private List<MapPoint> route;

    public Paint getLinePaint() {
        return linePaint;
    }

    public void setLinePaint(Paint linePaint) {
        this.linePaint = linePaint;
    }

    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    public void setOutlinePaint(Paint outlinePaint) {
        this.outlinePaint = outlinePaint;
    }

    /**
     * Keeps a copy of the points, so the caller may reuse its list. Null clears the route.
     */
    public void setRoute(List<MapPoint> route) {
        this.route = route == null ? null : new ArrayList<MapPoint>(route);
    }

    /**
     * Joins the route's points on this level into one path, starting anew after each stretch on
     * another level, and strokes the outline, then the line over it. Once the path reaches the
     * route's last point, drawSegmentDecoration may extend it.
     */
    @Override
    void draw(Canvas canvas, int level, MapView mapView) {
        List<MapPoint> points = route;
        if (points == null || points.isEmpty()) {
            return;
        }

        CoordinateTransform projection = mapView.getProjection();
        Path path = new Path();
        Point p = new Point();
        boolean joined = false;
        for (MapPoint point : points) {
            if (point.getLevel() != level) {
                joined = false;
                continue;
            }
            projection.geoToScreen(point, p);
            if (joined) {
                path.lineTo(p.x, p.y);
            } else {
                path.moveTo(p.x, p.y);
                joined = true;
            }
        }
        if (joined) {
            drawSegmentDecoration(level, projection, path);
        }

        canvas.drawPath(path, outlinePaint);
        canvas.drawPath(path, linePaint);
    }

    /**
     * Called with the path once it ends at the route's last point, to add to its end. Adds
     * nothing by default.
     */
    void drawSegmentDecoration(int level, CoordinateTransform projection, Path path) {
    }
}
