package com.lornelix.mapsdk.graph;

/**
 * An edge of a {@link WeightedGraph}. Its weight starts at 1 and is set by
 * {@link WeightedGraph#setEdgeWeight}; subclasses may answer getCost from their own data.
 */
public class GraphEdge {

    double weight = 1.0;

    /**
     * The weight that shortest paths add up along a path.
     */
    public double getCost() {
        return weight;
    }
}
