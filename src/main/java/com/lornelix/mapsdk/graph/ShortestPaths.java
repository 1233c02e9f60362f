package com.lornelix.mapsdk.graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The cheapest path between two vertices of a {@link WeightedGraph}, by Dijkstra's algorithm over
 * the edges' getCost. Costs must not be negative.
 */
public class ShortestPaths<V, E extends GraphEdge> {

    private List<E> path;

    /**
     * Searches at once. A missing vertex or an unreachable target leaves no path; from equal to
     * to gives an empty one.
     */
    public ShortestPaths(WeightedGraph<V, E> graph, V from, V to) {
        if (graph.containsVertex(from) && graph.containsVertex(to)) {
            path = search(graph, from, to);
        }
    }

    /**
     * The path's edges from the start to the end, or null when there is none.
     */
    public List<E> getPathEdgeList() {
        return path;
    }

    public static <V, E extends GraphEdge> List<E> findPathBetween(WeightedGraph<V, E> graph, V from, V to) {
        return new ShortestPaths<V, E>(graph, from, to).getPathEdgeList();
    }

    private static final class Entry<V> implements Comparable<Entry<V>> {
        final V vertex;
        final double cost;

        Entry(V vertex, double cost) {
            this.vertex = vertex;
            this.cost = cost;
        }

        public int compareTo(Entry<V> other) {
            return Double.compare(cost, other.cost);
        }
    }

    /**
     * Settles vertices cheapest first and keeps, for each one reached, the edge and the vertex it
     * was reached from; the path is read back from the target along those edges.
     */
    private List<E> search(WeightedGraph<V, E> graph, V from, V to) {
        Map<V, Double> cost = new HashMap<V, Double>();
        Map<V, E> reachedBy = new HashMap<V, E>();
        Map<V, V> previous = new HashMap<V, V>();
        Set<V> settled = new HashSet<V>();
        PriorityQueue<Entry<V>> queue = new PriorityQueue<Entry<V>>();

        cost.put(from, 0.0);
        queue.add(new Entry<V>(from, 0.0));
        while (!queue.isEmpty()) {
            Entry<V> head = queue.poll();
            if (!settled.add(head.vertex)) {
                continue;
            }
            if (head.vertex.equals(to)) {
                break;
            }
            for (E e : graph.outgoingEdgesOf(head.vertex)) {
                V next = graph.getEdgeTarget(e);
                double c = head.cost + e.getCost();
                Double known = cost.get(next);
                if (!settled.contains(next) && (known == null || c < known)) {
                    cost.put(next, c);
                    reachedBy.put(next, e);
                    previous.put(next, head.vertex);
                    queue.add(new Entry<V>(next, c));
                }
            }
        }

        if (!settled.contains(to)) {
            return null;
        }
        LinkedList<E> edges = new LinkedList<E>();
        for (V v = to; !v.equals(from); v = previous.get(v)) {
            edges.addFirst(reachedBy.get(v));
        }
        return edges;
    }
}
