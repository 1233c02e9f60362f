/*
 * Checks Router results on the two-floor bundle and the generic shortest-path classes on a small
 * hand-built graph. setUp parses a fresh bundle into a temporary folder and takes the router from
 * a MapView given that bundle, with no Activity or layout. Routes are compared as lists of point
 * ids.
 */
package com.lornelix.mapsdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelix.mapsdk.graph.GraphEdge;
import com.lornelix.mapsdk.graph.ShortestPaths;
import com.lornelix.mapsdk.graph.WeightedGraph;
import com.lornelix.mapsdk.shopping.Product;
import com.lornelix.mapsdk.shopping.Section;
import com.lornelix.mapsdk.shopping.ShoppingList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapBundle bundle;
    private Router router;

    @Before
    public void setUp() throws Exception {
        bundle = Bundles.parse(tmp.newFolder(), Bundles.twoFloors());
        MapView view = new MapView(RuntimeEnvironment.getApplication());
        view.setBundle(bundle);
        // Taken after setBundle, so the router works on this bundle.
        router = view.getRouter();
    }

    /**
     * Both ways across the stairs 4 and 6; 9 only links out, so nothing reaches it.
     */
    @Test
    public void calculatesTheCheapestChainAcrossFloors() {
        // A null third argument asks for a plain route between the two points, with no shopping
        // tour.
        List<MapPoint> route = router.calculate(point(1), point(7), null);

        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 7), ids(route));
        // From 7 to 5 the route crosses back down the stairs and passes through 1 before it
        // reaches 5.
        assertEquals(Arrays.asList(7, 6, 4, 3, 2, 1, 5), ids(router.calculate(point(7), point(5), null)));
        assertTrue(router.calculate(point(1), point(9), null).isEmpty());
        // Removing an element must succeed, so calculate returns a modifiable list: 6 points
        // become 5.
        route.remove(route.size() - 1);
        assertEquals(5, route.size());
    }

    /**
     * The shops' entrances 10 and 11 are reached through their control points 2 and 7; the tour
     * then ends at the exit 5, not at the finish passed in.
     */
    @Test
    public void toursTheShoppingListAndEndsAtTheNearestExit() {
        ShoppingList list = new ShoppingList();
        list.add(product(7));
        list.add(product(8));

        List<MapPoint> route = router.calculate(point(1), point(3), list.getCurrentRouterHelper());

        // The tour reaches 7 and then retraces 6, 4, 3, 2 back to 1 before the exit at 5.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 7, 6, 4, 3, 2, 1, 5), ids(route));
    }

    /**
     * Dijkstra by weight over directed edges: three light hops beat one heavy edge, nothing leads
     * back, and a vertex to itself is an empty path.
     */
    @Test
    public void shortestPathsFollowWeightAndDirection() {
        WeightedGraph<String, GraphEdge> graph = new WeightedGraph<String, GraphEdge>(GraphEdge.class);
        for (String v : new String[] {"a", "b", "c", "d"}) {
            graph.addVertex(v);
        }
        // The chain a-b-c-d weighs 1 + 1 + 1 = 3, less than the direct a-d edge's 5.
        GraphEdge ab = edge(graph, "a", "b", 1);
        GraphEdge bc = edge(graph, "b", "c", 1);
        GraphEdge cd = edge(graph, "c", "d", 1);
        edge(graph, "a", "d", 5);

        assertEquals(Arrays.asList(ab, bc, cd), ShortestPaths.findPathBetween(graph, "a", "d"));
        // Nothing leads into a, so the edge list is null when there is no path, while from b to b
        // the path is an empty list.
        assertNull(new ShortestPaths<String, GraphEdge>(graph, "d", "a").getPathEdgeList());
        assertEquals(Collections.emptyList(), ShortestPaths.findPathBetween(graph, "b", "b"));
    }

    /**
     * Returns the new edge, so the expected path can list these very edge objects.
     */
    private static GraphEdge edge(WeightedGraph<String, GraphEdge> graph, String from, String to, double weight) {
        GraphEdge e = new GraphEdge();
        graph.addEdge(from, to, e);
        graph.setEdgeWeight(e, weight);
        return e;
    }

    /**
     * The product's single section holds the one point the bundle finds for that sublocation id.
     */
    private Product product(int sublocation) {
        Section section = new Section();
        section.setSublocation(sublocation);
        section.setPoints(Collections.singleton(bundle.findBySublocationId(sublocation)));
        Product product = new Product();
        product.addSection(section);
        return product;
    }

    private MapPoint point(int id) {
        return bundle.findById(id);
    }

    private static List<Integer> ids(List<MapPoint> route) {
        List<Integer> ids = new ArrayList<Integer>();
        for (MapPoint p : route) {
            ids.add(p.getId());
        }
        return ids;
    }
}
