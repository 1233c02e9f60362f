package com.lornelix.mapsdk.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph with weighted edges. Vertices and edges are told apart by their own equals, and
 * both sets keep insertion order. Two vertices may be joined by several edges.
 */
public class WeightedGraph<V, E extends GraphEdge> {

    private final Map<V, List<E>> outgoing = new LinkedHashMap<V, List<E>>();
    private final Map<E, V> targets = new HashMap<E, V>();
    private final Set<E> edges = new LinkedHashSet<E>();

    /**
     * @param edgeClass the class of the graph's edges
     */
    public WeightedGraph(Class<E> edgeClass) {
    }

    public Set<V> vertexSet() {
        return outgoing.keySet();
    }

    public boolean containsVertex(V v) {
        return outgoing.containsKey(v);
    }

    /**
     * Returns false when the vertex is already there.
     */
    public boolean addVertex(V v) {
        if (outgoing.containsKey(v)) {
            return false;
        }
        outgoing.put(v, new ArrayList<E>());
        return true;
    }

    /**
     * Adds the edge from source to target. Both vertices must already be in the graph.
     */
    public boolean addEdge(V source, V target, E e) {
        if (!outgoing.containsKey(source) || !outgoing.containsKey(target)) {
            throw new IllegalArgumentException("no such vertex");
        }
        if (!edges.add(e)) {
            return false;
        }
        outgoing.get(source).add(e);
        targets.put(e, target);
        return true;
    }

    public void setEdgeWeight(E e, double weight) {
        e.weight = weight;
    }

    public Set<E> edgeSet() {
        return edges;
    }

    List<E> outgoingEdgesOf(V v) {
        return outgoing.get(v);
    }

    V getEdgeTarget(E e) {
        return targets.get(e);
    }
}
