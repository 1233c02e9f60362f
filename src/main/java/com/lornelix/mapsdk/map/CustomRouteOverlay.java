/*
 * Lets the user pick a route between two control points and draws it. While enabled, a tap snaps
 * to the nearest control point of the level. The first tap sets the start; a later tap on a
 * different point sets the finish, which turns taps off and has the map view's router calculate
 * the route on an AsyncTask. Back on the UI thread, the last path point becomes finish, the one
 * before it becomes penultimatePoint, and the rest becomes the drawn path. draw adds a start dot
 * and a rotated arrowhead at the finish.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.AsyncTask;

import com.lornelix.mapsdk.Log;

import java.util.List;

public class CustomRouteOverlay extends PathOverlay
{

    private MapPoint start;
    private MapPoint finish;
    /**
     * Finish picked by a tap or by setRoute; finish itself is set only from the last point of a
     * calculated path.
     */
    private MapPoint selectedFinish;
    /**
     * Point before finish on the path, or start for a one-point path; it gives the arrow its
     * direction.
     */
    private MapPoint penultimatePoint;
    /**
     * Taps are handled only while true; it is false from a finish choice until the result arrives.
     */
    private boolean enabled;

    /**
     * Arrowhead shape in pixels, in a frame whose x axis runs along the last segment: the tip is 7
     * behind the finish, and the base is 17 behind and 24 wide.
     */
    private static final int ARROW_BASE = -17;
    private static final int ARROW_INSET = 7;
    private static final int ARROW_HALF_WIDTH = 12;
    private static final float STROKE_GAP = 5f;
    private static final int START_COLOR = 0xFFFF0000;
    private static final int ROUTE_COLOR = 0xFFB3B3B3;
    private static final int ROUTE_STROKE_WIDTH = 10;
    private static final String TAG = "CustomRouteOverlay";
    private final Paint markerHaloPaint;
    private final Paint markerPaint;
    private MapView mapView;

    public CustomRouteOverlay()
    {
        CornerPathEffect pathEffect = new CornerPathEffect(ARROW_INSET);
        Paint linePaint = new Paint();
        linePaint.setColor(START_COLOR);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ROUTE_STROKE_WIDTH);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setPathEffect(pathEffect);
        setLinePaint(linePaint);

        Paint outlinePaint = new Paint();
        outlinePaint.setColor(ROUTE_COLOR);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(ROUTE_STROKE_WIDTH + 4);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setPathEffect(pathEffect);
        setOutlinePaint(outlinePaint);

        markerPaint = new Paint();
        markerPaint.setColor(0xFF808080);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setStrokeWidth(ROUTE_STROKE_WIDTH + 6);
        markerPaint.setAntiAlias(true);

        markerHaloPaint = new Paint();
        markerHaloPaint.setColor(ROUTE_COLOR);
        markerHaloPaint.setStyle(Paint.Style.STROKE);
        markerHaloPaint.setStrokeCap(Paint.Cap.ROUND);
        markerHaloPaint.setStrokeWidth(ROUTE_STROKE_WIDTH + 8);
        markerHaloPaint.setAntiAlias(true);
    }

    public MapPoint getStart()
    {
        return start;
    }

    public MapPoint getFinish()
    {
        return finish;
    }

    /**
     * Snaps both ends to the nearest control points of the current level; when no candidate exists
     * the end is null and nothing changes.
     */
    public void setRoute(GeoPoint start, GeoPoint end, MapView mapView)
    {
        int level = mapView.getMapContoller().getCurrentLevel();
        MapPoint startPoint = nearestControlPoint(start, level, mapView);
        MapPoint endPoint = nearestControlPoint(end, level, mapView);
        setRoute(startPoint, endPoint, mapView);
    }

    public void setRoute(MapPoint startPoint, MapPoint endPoint, MapView mapView)
    {
        if (startPoint == null || endPoint == null || startPoint.equals(endPoint))
        {
            return;
        }

        // The old route is dropped first; taps stay off until the new calculation ends.
        clearRoute();
        start = startPoint;
        selectedFinish = endPoint;
        this.enabled = false;

        calculateRoute(mapView);
    }

    public void setEnabled(boolean enabled)
    {
        // Turning on keeps an existing start, so the next tap picks a finish; turning off drops
        // the whole route.
        this.enabled = enabled;
        Log.trace(TAG, "cro setEnabled enabled=" + enabled);
        if (!enabled)
        {
            clearRoute();
        }
    }

    private void clearRoute()
    {
        // The one-argument setRoute is the inherited path setter, not the overloads here.
        selectedFinish = penultimatePoint = finish = start = null;
        setRoute(null);

        if (mapView != null)
        {
            mapView.invalidate();
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    protected void onStartPointSelected(MapPoint start)
    {
    }

    protected void onFinishPointSelected(MapPoint finish)
    {
    }

    protected void onRouteCalculated(List<MapPoint> path)
    {
    }

    @Override
    boolean hitTest(GeoPoint geoPoint, int level, MapView mapView)
    {
        if (this.enabled)
        {
            MapPoint nearest = nearestControlPoint(geoPoint, level, mapView);
            if (null != nearest)
            {
                // The tap counts as handled only when it sets a start or a finish.
                return onPointTapped(nearest, level, mapView);
            }
        }
        return false;
    }

    private boolean onPointTapped(MapPoint mapPoint, int level, MapView mapView)
    {
        if (start == null)
        {
            start = mapPoint;
            onStartPointSelected(start);
            mapView.invalidate();
        }
        else if (mapPoint.getId() == start.getId())
        {
            Log.trace(TAG, "cro finish==start return");
            return false;
        }
        else
        {
            // Taps go off before the calculation, so no second finish can be picked while it runs.
            enabled = false;
            Log.trace(TAG, "cro onTap enabled=false");
            selectedFinish = mapPoint;
            onFinishPointSelected(selectedFinish);
            calculateRoute(mapView);
        }
        return true;
    }

    private void calculateRoute(final MapView view)
    {
        // The endpoints are read here, on the UI thread, and the route is stored on it too.
        final MapPoint from = start;
        final MapPoint to = selectedFinish;
        new AsyncTask<Void, Void, List<MapPoint>>()
        {
            @Override
            protected List<MapPoint> doInBackground(Void... none)
            {
                try
                {
                    // This runs off the UI thread, and so does onRouteCalculated, so an override
                    // must not touch views. Any exception gives a null path.
                    List<MapPoint> path = view.getRouter().calculate(from, to, null);
                    onRouteCalculated(path);
                    return path;
                }
                catch (Exception ex)
                {
                    Log.d(TAG, ex.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<MapPoint> path)
            {
                // A route cleared or replaced during the calculation is not brought back.
                if (start != from || selectedFinish != to)
                {
                    return;
                }
                // A failed calculation or an empty path only turns taps back on. start and
                // selectedFinish are kept.
                if (path != null && !path.isEmpty())
                {
                    // For path A, B, C, penultimatePoint is B, finish is C, and A, B is drawn. For
                    // path A alone, penultimatePoint is start, finish is A, and setRoute gets an
                    // empty list.
                    penultimatePoint = path.size() > 1 ? path.get(path.size() - 2) : start;
                    finish = path.remove(path.size() - 1);
                    setRoute(path);
                }
                enabled = true;
                Log.trace(TAG, "cro routeCalculated enabled=true");
                invalidateMapView();
            }

            private void invalidateMapView()
            {
                view.invalidate();
            }

        }.execute();
    }

    @Override
    void draw(Canvas canvas, int level, MapView mapView)
    {
        super.draw(canvas, level, mapView);

        this.mapView = mapView;

        CoordinateTransform projection = mapView.getProjection();
        Point point = new Point();
        if (start != null && start.getLevel() == level)
        {
            projection.geoToScreen(start, point);
            // The halo is drawn first and is 2 pixels wider (18 vs 16), so a 1-pixel rim shows
            // around the round start dot.
            canvas.drawPoint(point.x, point.y, markerHaloPaint);
            canvas.drawPoint(point.x, point.y, markerPaint);
        }

        if (finish != null && finish.getLevel() == level && penultimatePoint != null)
        {
            projection.geoToScreen(finish, point);
            Point penultimate = new Point();
            projection.geoToScreen(penultimatePoint, penultimate);
            // Slope of the last segment in screen pixels. For penultimate (100,100) and finish
            // (100,150), the float division by 0 gives infinity and atan gives 90 degrees.
            double t = (point.y - penultimate.y) / (float) (point.x - penultimate.x);
            float angle = (float) (Math.atan(t) * 180 / Math.PI);
            canvas.save();
            canvas.translate(point.x, point.y);
            // atan covers only -90 to 90 degrees, so segments heading left get 180 more:
            // penultimate (200,100) to finish (100,100) gives 180, pointing left.
            canvas.rotate(point.x - penultimate.x >= 0 ? angle : 180.0f + angle);

            // Round dot at the finish: the 14-pixel outline under the 10-pixel line leaves a
            // 2-pixel rim.
            canvas.drawPoint(0f, 0f, getOutlinePaint());
            canvas.drawPoint(0f, 0f, getLinePaint());

            Path arrow = new Path();
            arrow.moveTo(-ARROW_INSET, 0);
            arrow.lineTo(ARROW_BASE, ARROW_HALF_WIDTH);
            arrow.lineTo(ARROW_BASE, -ARROW_HALF_WIDTH);
            // The fill copy has no corner effect, so the triangle keeps sharp corners; its tip
            // points at the finish.
            canvas.drawPath(arrow, makeFillPaint(getLinePaint()));

            Paint outlineFill = makeFillPaint(getOutlinePaint());
            outlineFill.setStyle(Paint.Style.STROKE);
            outlineFill.setStrokeWidth(2);

            // The 2-pixel border runs along both slanted sides and the base, but skips the base
            // from y -7 to 7, where the route comes in.
            Path arrowOutline = new Path();
            arrowOutline.moveTo(-ARROW_INSET, 0);
            arrowOutline.lineTo(ARROW_BASE, ARROW_HALF_WIDTH);
            arrowOutline.lineTo(ARROW_BASE, ARROW_INSET);
            arrowOutline.moveTo(ARROW_BASE, -ARROW_INSET);
            arrowOutline.lineTo(ARROW_BASE, -ARROW_HALF_WIDTH);
            arrowOutline.lineTo(-ARROW_INSET, 0);
            canvas.drawPath(arrowOutline, outlineFill);

            canvas.restore();
        }
    }

    // Extends the path toward the finish point, stopping short of it by the route stroke width.
    @Override
    void drawSegmentDecoration(int level, CoordinateTransform projection, Path outlinePath)
    {
        if (finish.getLevel() == level)
        {
            Point finish = projection.geoToScreen(this.finish, null);
            Point pre = projection.geoToScreen(penultimatePoint, null);
            float dx = finish.x - pre.x;
            float dy = finish.y - pre.y;
            // Same left-heading correction as in draw, in radians.
            double angle = Math.atan(dy / dx);
            if (dx < 0.0f)
            {
                angle = angle + Math.PI;
            }

            // For pre (0,0) and finish (30,40), the length is 50 - 10 = 40, so the line ends at
            // (24, 32).
            float length = (float) Math.sqrt(dx * dx + dy * dy) - ROUTE_STROKE_WIDTH;
            outlinePath.lineTo(pre.x + (float) Math.cos(angle) * length,
                    pre.y + (float) Math.sin(angle) * length);
        }
    }

    private Paint makeFillPaint(Paint stroke)
    {
        Paint p = new Paint(stroke);
        p.setPathEffect(null);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    /**
     * Linear scan comparing squared distances, which rank the same as distances without a square
     * root. Sublocation entrances are skipped, ties keep the earlier point, and null comes back
     * when no point is left.
     */
    private MapPoint nearestControlPoint(GeoPoint geoPoint, int level, MapView mapView)
    {
        MapPoint nearest = null;
        double nearestSq = Double.POSITIVE_INFINITY;
        float x = geoPoint.getX();
        float y = geoPoint.getY();
        MapBundle bundle = mapView.getBundle();
        List<MapPoint> controlPoints = bundle.getControlPoints(level);
        for (MapPoint controlPoint : controlPoints)
        {
            if (controlPoint.getPointType() == MapPoint.PointType.SUBLOC_ENTRANCE)
            {
                continue;
            }

            double dSq = squaredDistance(controlPoint.getX(), controlPoint.getY(), x, y);
            if (dSq < nearestSq)
            {
                nearest = controlPoint;
                nearestSq = dSq;
            }
        }
        return nearest;
    }

    private static double squaredDistance(double xa, double ya, double xb, double yb)
    {
        return Math.pow(xa - xb, 2) + Math.pow(ya - yb, 2);
    }

}
