/*
 * Builds a weighted routing graph from a map bundle's points and computes routes over it.
 * buildGraph adds a vertex per point, links each point to its siblings with a cost equal to their
 * scaled distance, then links stairs to their counterparts on other levels at a fixed cost. Routes
 * come from shortest paths (pathCost, appendSegment, appendSegmentIds), from a nearest-neighbour
 * ordering in greedyRoute, and from createSubgraph, which builds a processor whose edges are
 * shortest-path costs between chosen points. Vertices are found by id with linear scans, so
 * buildGraph or createSubgraph must fill the graph and bundle before any routing call; greedyRoute
 * also needs setRouter.
 */
package com.lornelix.mapsdk.map;

import android.util.Pair;

import com.lornelix.mapsdk.graph.GraphEdge;
import com.lornelix.mapsdk.graph.ShortestPaths;
import com.lornelix.mapsdk.graph.WeightedGraph;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Deprecated
final class DepracatedGraphProcessor {

    /**
     * Cost of every stair-to-counterpart edge, whether the levels are one or several apart.
     */
    private static final float defaultCost = 100.0f;

    private WeightedGraph<CVertex, RouteEdge> graph;

    /**
     * Consulted only by greedyRoute to decide which chosen points are emitted.
     */
    private RouterHelper router;
    /**
     * Kept from buildGraph and shared with subgraphs; greedyRoute resolves ids to MapPoints
     * through it.
     */
    private MapBundle bundle;

    public enum CWayPointType {
        kWayPointTypeGenericPoint,
        kWayPointTypeControlPoint,
        kWayPointTypeEntrance,
        kWayPointTypeExit,
        kWayPointTypeStair,
        kWayPointTypeUnknown
    }

    /**
     * Copies the position, id and level of a vertex; appendSegment retypes it from the generic
     * default.
     */
    public final class CWayPoint extends CVertex {
        public CWayPointType type = CWayPointType.kWayPointTypeGenericPoint;
        public boolean flagged = false;

        public CWayPoint(CVertex v) {
            super(v.posX, v.posY, v.id, v.level);
        }

        @Override
        public String toString() {
            return "CWayPoint id: " + id + " type: " + type;
        }
    }

    /**
     * Non-static, so instances can only be created through a processor; lookups match vertices by
     * id alone through sameIdAs.
     */
    public class CVertex {
        public float posX;
        public float posY;
        public int level;
        public int id;

        boolean sameIdAs(CVertex v) {
            return v.id == id;
        }

        CVertex(float x, float y, int id, int level) {
            posX = x;
            posY = y;
            this.level = level;
            this.id = id;
        }
    }

    /**
     * The stored ids let findEdge and appendSegment map an edge back to its vertices; addEdge also
     * sets the graph weight to the same cost, so getCost and the weight agree.
     */
    private final class RouteEdge extends GraphEdge {
        public int fromId;
        public int toId;
        public float cost;

        @Override
        public double getCost() {
            return cost;
        }

        RouteEdge(int from, int to, float cost) {
            fromId = from;
            toId = to;
            this.cost = cost;
        }
    }

    public DepracatedGraphProcessor() {
        graph = new WeightedGraph<>(RouteEdge.class);
    }


    public void buildGraph(MapBundle bundle) {

        this.bundle = bundle;
        if (bundle != null) {

            // add all vertices
            for (int level = 0; level < bundle.getLevelCount(); ++level) {
                MapLevel mapLevel = bundle.getLevel(level);
                for (MapPoint mapPoint : mapLevel.getPoints()) {
                    // Points of this type get no vertex, so sibling links to them fail the null
                    // check below and are dropped.
                    if (mapPoint.getPointType() != MapPoint.PointType.SUBLOC_ENTRANCE) {
                        addVertex(mapPoint.getX(), mapPoint.getY(), mapPoint.getId(), mapPoint.getLevel());
                    }
                }
            }

            for (int level = 0; level < bundle.getLevelCount(); ++level) {
                MapLevel mapLevel = bundle.getLevel(level);
                // Shorter side of the level, used to stretch coordinates along the longer side.
                float minLevelSide = 1.0f;
                if (mapLevel.getWidth() < mapLevel.getHeight()) {
                    minLevelSide = mapLevel.getWidth();
                } else {
                    minLevelSide = mapLevel.getHeight();
                }

                for (MapPoint mapPoint : mapLevel.getPoints()) {
                    for (MapPoint siblingPoint : mapPoint.getSiblings()) {
                        CVertex fromVertex = findVertex(mapPoint.getId());
                        CVertex toVertex = findVertex(siblingPoint.getId());

                        // For a level 200 wide and 100 high, widthScale is 2 and heightScale is 1,
                        // so an x difference of 0.5 costs 1.0.
                        float widthScale = mapLevel.getWidth() / minLevelSide;
                        float heightScale = mapLevel.getHeight() / minLevelSide;

                        if (fromVertex != null && toVertex != null) {
                            addEdge(fromVertex, toVertex,
                                    distance(fromVertex.posX * widthScale, fromVertex.posY * heightScale,
                                            toVertex.posX * widthScale, toVertex.posY * heightScale));
                        }
                    }
                }
            }

            // Runs after all vertices exist, because it resolves stairs to vertices by id.
            connectCounterparts(bundle);
        }
    }

    // Looks for a vertex with a given ID.
    public CVertex findVertex(int id) {
        // The probe only carries the id for sameIdAs and is never added to the graph; the first
        // match wins and null means no vertex.
        CVertex v0 = new CVertex(0, 0, id, 0);
        CVertex ret = null;
        for (CVertex v : graph.vertexSet()) {
            if (v.sameIdAs(v0)) {
                ret = v;
                break;
            }
        }
        return ret;
    }

    /**
     * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
     */
    public static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.sqrt((float) Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    public void addVertex(float x, float y, int id, int level) {
        // Id 0 is skipped, so such a point never becomes a vertex and no edge can reach it.
        if (id != 0) {
            CVertex v = new CVertex(x, y, id, level);
            if (!graph.containsVertex(v)) {
                graph.addVertex(v);
            }
        }
    }

    public void addEdge(CVertex vertex0, CVertex vertex1, float cost) {
        // A null end is ignored without error, which is how stairs with no vertex are skipped.
        if (vertex0 != null && vertex1 != null) {
            RouteEdge e = new RouteEdge(vertex0.id, vertex1.id, cost);
            graph.addEdge(vertex0, vertex1, e);
            graph.setEdgeWeight(e, cost);
        }
    }

    /**
     * For each stair, walks up its counterpart chain and then down, linking the starting stair
     * directly to every stair reached at defaultCost. A stair on level 0 whose counterpart is on
     * level 1, which in turn has one on level 2, gets edges to both, each costing 100.
     */
    void connectCounterparts(MapBundle bundle) {

        for (int level = 0; level < bundle.getLevelCount(); ++level) {
            MapLevel mapLevel = bundle.getLevel(level);
            for (MapPoint mapPoint : mapLevel.getStairs()) {
                Integer currentLevel = mapLevel.getLevel();

                // Each step must land on a strictly higher level, so the walk ends after at most
                // as many steps as there are levels.
                MapPoint previous = mapPoint;
                while (previous != null) {
                    Pair<MapPoint, Integer> result = findCounterpartAbove(previous, bundle, currentLevel);
                    previous = result.first;
                    currentLevel = result.second;
                    if (previous != null) {

                        CVertex fromVertex = findVertex(mapPoint.getId());
                        CVertex toVertex = findVertex(previous.getId());

                        addEdge(fromVertex, toVertex, defaultCost);
                    }
                }

                // Resets to the starting stair's level before the downward walk.
                currentLevel = mapLevel.getLevel();
                previous = mapPoint;
                while (previous != null) {
                    Pair<MapPoint, Integer> result = findCounterpartBelow(previous, bundle, currentLevel);
                    previous = result.first;
                    currentLevel = result.second;
                    if (previous != null) {

                        CVertex fromVertex = findVertex(mapPoint.getId());
                        CVertex toVertex = findVertex(previous.getId());

                        addEdge(fromVertex, toVertex, defaultCost);
                    }
                }
            }
        }
    }

    /**
     * Returns the first stair matching a counterpart id on any level above currentLevel, searching
     * in counterpart order and then level index order, so it is not necessarily the nearest level.
     * With no match it returns null and the unchanged level.
     */
    private Pair<MapPoint, Integer> findCounterpartAbove(MapPoint stair, MapBundle bundle, Integer currentLevel) {
        for (Integer counterpartId : stair.getCounterparts()) {
            for (int levelNumber = 0; levelNumber < bundle.getLevelCount(); ++levelNumber) {
                MapLevel level = bundle.getLevel(levelNumber);
                for (MapPoint counterpart : level.getStairs()) {
                    if (counterpart.getId() == counterpartId && level.getLevel() > currentLevel) {
                        Integer aboveLevel = level.getLevel();
                        return new Pair<>(counterpart, aboveLevel);
                    }
                }
            }
        }
        return new Pair<>(null, currentLevel);
    }

    /**
     * Mirror of findCounterpartAbove for levels strictly below currentLevel.
     */
    private Pair<MapPoint, Integer> findCounterpartBelow(MapPoint stair, MapBundle bundle, Integer currentLevel) {
        for (Integer counterpartId : stair.getCounterparts()) {
            for (int levelNumber = 0; levelNumber < bundle.getLevelCount(); ++levelNumber) {
                MapLevel level = bundle.getLevel(levelNumber);

                for (MapPoint counterpart : level.getStairs()) {
                    if (counterpart.getId() == counterpartId && level.getLevel() < currentLevel) {
                        Integer belowLevel = level.getLevel();
                        return new Pair<>(counterpart, belowLevel);
                    }
                }
            }
        }
        return new Pair<>(null, currentLevel);
    }

    /**
     * Returns a processor holding only the given points, fully connected by the shortest-path cost
     * between each ordered pair in this graph, so both directions get an edge.
     */
    public DepracatedGraphProcessor createSubgraph(Set<MapPoint> platePoints) {
        DepracatedGraphProcessor sb = new DepracatedGraphProcessor();
        sb.router = this.router;
        sb.bundle = this.bundle;

        for (MapPoint point : platePoints) {
            // Each point must have a vertex in this graph.
            CVertex v = findVertex(point.getId());
            sb.addVertex(v.posX, v.posY, v.id, v.level);
        }

        Set<CVertex> vertices = sb.graph.vertexSet();
        for (CVertex v0 : vertices) {
            for (CVertex v1 : vertices) {
                if (v0 != v1) {
                    // Costs are measured on this full graph, so one subgraph edge stands for a
                    // multi-hop path.
                    double pcost = pathCost(findVertex(v0.id), findVertex(v1.id));
                    // pathCost returns 0 when no path exists, so unreachable pairs get no edge.
                    if (pcost != 0 && pcost != Double.POSITIVE_INFINITY) {
                        sb.addEdge(v0, v1, (float) pcost);
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Sums the edge costs along the shortest path; returns 0 when there is no path.
     */
    public double pathCost(CVertex vFrom, CVertex vTo) {
        double retval = 0.0;
        ShortestPaths<CVertex, RouteEdge> sp = new ShortestPaths<>(graph, vFrom, vTo);
        List<RouteEdge> edges = sp.getPathEdgeList();
        if (edges != null) {
            for (RouteEdge edge : edges) {
                retval += edge.cost;
            }
        }
        return retval;
    }

    /**
     * Orders all vertices by repeatedly moving to the cheapest edge from the current vertex to one
     * not yet visited. With A the start, A to B 5, A to C 3 and C to B 2, it visits C then B and
     * returns A, C, B if the router includes both.
     */
    public List<Integer> greedyRoute(int startPoint) {
        // We'll connect vertices so that the minimum edges are selected
        List<Integer> retval = new LinkedList<>();
        Set<CVertex> vertices = this.graph.vertexSet();
        float minCost = Float.POSITIVE_INFINITY;
        float cost = 0;

        int startVertex = startPoint;
        int currentVertex = startVertex;
        List<Integer> all = new LinkedList<>(); // The list of all vertices;
        all.add(startVertex);
        for (CVertex v : vertices) {
            if (v.id != startVertex) {
                all.add(v.id);
            }
        }

        currentVertex = all.get(0);

        // The start is emitted without the router check.
        retval.add(currentVertex);
        while (all.size() > 0) {
            int id = -1;
            minCost = Float.POSITIVE_INFINITY;
            for (CVertex v : vertices) {
                if (v.id != currentVertex && all.indexOf(v.id) != -1) {
                    // This prevents the first point from being visited in the end

                    cost = this.findEdge(currentVertex, v.id).cost;
                    if (cost < minCost) {
                        minCost = cost;
                        id = v.id;
                    }
                }
            }
            if (id != -1) {
                MapPoint mapPoint = bundle.findById(id);
                // The filter affects only the output; the chosen vertex still becomes the next
                // current one.
                if (router.includePointToRoute(mapPoint)) {
                    retval.add(id);
                }
            }

            // Boxing makes this remove by value; remove(int) would remove by position instead.
            all.remove(new Integer(currentVertex));
            int idx = all.indexOf(new Integer(id));
            // When no edge was found (id -1), continues from the first vertex still unvisited.
            if (idx == -1) {
                // If not found... select one from the list
                if (all.size() > 0) {
                    currentVertex = all.iterator().next();
                }
            } else {
                currentVertex = all.get(idx);
            }
        }

        return retval;
    }

    /**
     * Matches direction exactly, so an edge stored as 2 to 1 is not found for 1 to 2; returns null
     * when none matches.
     */
    public RouteEdge findEdge(int fromId, int toId) {
        RouteEdge ret = null;
        Set<RouteEdge> edges = this.graph.edgeSet();
        if (edges != null) {
            for (RouteEdge e : edges) {
                if (e.fromId == fromId && e.toId == toId) {
                    ret = e;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Ids 1, 5, 9 give the waypoint for 1, then the path 1 to 5, then the path 5 to 9.
     */
    public List<CWayPoint> toWayPoints(List<Integer> ids) {
        List<CWayPoint> wps = new LinkedList<>();

        if (ids != null && ids.size() > 0) {
            CVertex start = findVertex(ids.get(0));
            if (start != null) {
                wps.add(new CWayPoint(start));
            }
        }

        // A segment that fails returns false and adds nothing; later segments are still appended.
        for (int index = 0; index < ids.size() - 1; ++index) {
            Integer beg = ids.get(index);
            Integer end = ids.get(index + 1);

            appendSegment(beg, end, wps);
        }
        return wps;

    }

    // routes between two points using the known wayNodes locations
    public boolean appendSegment(int startId, int endId, List<CWayPoint> wps) {
        // Returns false and leaves wps unchanged when either id has no vertex or no path exists.
        boolean retval = true;

        CVertex source = findVertex(startId);
        CVertex dest = findVertex(endId);

        List<RouteEdge> myEdges = null;
        if (source == null || dest == null) {
            retval = false;
        } else {
            myEdges = ShortestPaths.findPathBetween(this.graph, source, dest);
        }


        if (myEdges == null) {
            retval = false;
        }

        if (retval) {
            // Splice the edge to the path
            Iterator<RouteEdge> iter = myEdges.iterator();

            // Expects wps to hold at least one waypoint; the segment start becomes a control
            // point, even if the previous segment marked it as a stair.
            wps.get(wps.size() - 1).type = CWayPointType.kWayPointTypeControlPoint;
            while (iter.hasNext()) {
                RouteEdge edge = iter.next();
                CVertex toVertex = findVertex(edge.toId);
                CVertex fromVertex = findVertex(edge.fromId);

                // An edge that changes level marks both of its ends as stairs.
                if (fromVertex.level != toVertex.level)
                    wps.get(wps.size() - 1).type = CWayPointType.kWayPointTypeStair;
                wps.add(new CWayPoint(toVertex));
                if (fromVertex.level != toVertex.level) {
                    wps.get(wps.size() - 1).type = CWayPointType.kWayPointTypeStair;
                }
            }
            CWayPoint lastWp = wps.get(wps.size() - 1);
            // The segment end becomes a control point unless it is a stair.
            if (lastWp.type != CWayPointType.kWayPointTypeStair) {
                lastWp.type = CWayPointType.kWayPointTypeControlPoint;
            }
        }
        return retval;
    }

    /**
     * Appends the vertex ids along the shortest path, including both ends: path 1 to 4 to 7
     * appends 1, 4, 7.
     */
    public boolean appendSegmentIds(int startId, int endId, List<Integer> wps) {
        boolean retval = true;

        CVertex source = findVertex(startId);
        CVertex dest = findVertex(endId);

        List<RouteEdge> myEdges = null;
        if (source == null || dest == null) {
            retval = false;
        } else {
            myEdges = ShortestPaths.findPathBetween(this.graph, source, dest);
        }

        if (myEdges == null) {
            retval = false;
        }

        if (retval) {
            // Splice the edge to the path
            Iterator<RouteEdge> iter = myEdges.iterator();

            while (iter.hasNext()) {
                RouteEdge edge = iter.next();
                wps.add(edge.fromId);
                // Only the last edge adds its target, so shared vertices are not listed twice.
                if (!iter.hasNext()) {
                    wps.add(edge.toId);
                }
            }
        }
        return retval;
    }

    /**
     * Must be called before greedyRoute, which uses the router.
     */
    public void setRouter(RouterHelper router) {
        this.router = router;
    }
}
