/*
 * Turns a start MapPoint and a target MapPoint into an ordered list of MapPoints, using a graph
 * processor built once from the bundle. Without a helper it asks the processor for the direct
 * path. With a helper it limits the graph to the helper's points plus the start, routes greedily
 * through them, and ends at the exit nearest the last routed point.
 */
package com.lornelix.mapsdk.map;

import com.lornelix.mapsdk.map.DepracatedGraphProcessor.CVertex;
import com.lornelix.mapsdk.map.DepracatedGraphProcessor.CWayPoint;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class RouteFinder {
    private MapBundle bundle;
    private DepracatedGraphProcessor processor;

    public RouteFinder() {
    }

    public void setBundle(MapBundle bundle) {
        this.bundle = bundle;
    }

    public List<MapPoint> findRoute(MapPoint seed, MapPoint target, RouterHelper helper) {
        DepracatedGraphProcessor processor = getProcessor();
        processor.setRouter(helper);

        List<CWayPoint> wayPoints = helper != null ? findPathWithHelper(seed, target, helper, processor) : findPath(seed, target, processor);

        List<MapPoint> points = new ArrayList<MapPoint>(wayPoints.size());
        for (CWayPoint wayPoint : wayPoints) {
            points.add(bundle.findById(wayPoint.id));
        }

        return points;
    }

    private List<CWayPoint> findPath(MapPoint seed, MapPoint target, DepracatedGraphProcessor processor) {
        CWayPoint seedWayPoint = getWayPoint(seed.getId());
        CWayPoint targetWayPoint = getWayPoint(target.getId());

        List<Integer> ids = new LinkedList<Integer>();

        processor.appendSegmentIds(seedWayPoint.id, targetWayPoint.id, ids);

        List<CWayPoint> wayPoints = toWayPoints(ids);
        return wayPoints;
    }

    private List<CWayPoint> findPathWithHelper(MapPoint seed, MapPoint target, RouterHelper helper, DepracatedGraphProcessor processor) {
        Set<MapPoint> constraints = helper.getPointsCloud();
        // The seed joins the constraint set so that the subgraph contains the starting vertex.
        constraints.add(seed);

        List<Integer> ids = processor.createSubgraph(constraints).greedyRoute(seed.getId());

        int lastId = target.getId();

        // The target is replaced by the exit cheapest to reach from the last routed point. With
        // ids [5, 9, 12], target 30, and exits 40 (cost 7) and 41 (cost 3), the route ends [5, 9,
        // 12, 41]. With no routed ids, the target itself is appended.
        if (ids.size() > 0) {
            int headId = ids.get(ids.size() - 1);
            lastId = findNearestExit(headId, lastId);
        }

        ids.add(lastId);

        List<CWayPoint> wayPoints = processor.toWayPoints(ids);
        return wayPoints;
    }

    /**
     * Falls back to exitTarget when there are no exits or no cost is below infinity, and ties keep
     * the first exit seen. Reads the processor field, so a findRoute call must have built it
     * first.
     */
    public int findNearestExit(int id, int exitTarget) {

        int exitPoint = exitTarget;

        float nearestExitCost = Float.POSITIVE_INFINITY;

        for (MapPoint mapExit : bundle.getAllExits()) {

            CVertex vertexFrom = processor.findVertex(id);

            CVertex vertexTo = processor.findVertex(mapExit.getId());

            float pathCost = (float) processor.pathCost(vertexFrom, vertexTo);

            if (pathCost < nearestExitCost) {
                exitPoint = mapExit.getId();
                nearestExitCost = pathCost;
            }

        }

        return exitPoint;
    }

    public CWayPoint getWayPoint(int id) {
        CVertex vertex = processor.findVertex(id);
        CWayPoint point = null;

        if (vertex != null)
            point = processor.new CWayPoint(vertex);

        return point;
    }

    public List<CWayPoint> toWayPoints(List<Integer> ids) {
        List<CWayPoint> points = new LinkedList<CWayPoint>();
        for (Integer id : ids) {
            CVertex vertex = processor.findVertex(id);
            // Ids without a vertex are dropped, so the result can be shorter than ids.
            if (vertex != null)
                points.add(processor.new CWayPoint(vertex));
        }

        return points;
    }

    /**
     * Builds the graph on first use only, so a later setBundle does not rebuild it.
     */
    private DepracatedGraphProcessor getProcessor() {
        if (processor != null) {
            return processor;
        }

        processor = new DepracatedGraphProcessor();
        processor.buildGraph(bundle);
        return processor;
    }
}
