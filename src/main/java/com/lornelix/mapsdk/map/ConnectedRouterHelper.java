/*
 * Wraps another RouterHelper so routing works on the points linked to the delegate's choices
 * rather than on the choices themselves. getPointsCloud replaces each delegate point with every
 * bundle point that lists it as a sibling. It also records which delegate points led to each
 * replacement. includePointToRoute answers for a point by asking the delegate about those
 * originating points, so getPointsCloud must run first and the bundle and delegate must be set
 * before either.
 */
package com.lornelix.mapsdk.map;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ConnectedRouterHelper implements RouterHelper {
    private RouterHelper delegate;
    private Map<MapPoint, Set<MapPoint>> reverseLinks;
    private MapBundle bundle;

    public ConnectedRouterHelper() {
        reverseLinks = new HashMap<MapPoint, Set<MapPoint>>();
    }

    public void setBundle(MapBundle bundle) {
        this.bundle = bundle;
    }

    public void setDelegate(RouterHelper delegate) {
        this.delegate = delegate;
    }

    @Override
    public Set<MapPoint> getPointsCloud() {

        reverseLinks.clear();

        Set<MapPoint> partialCloud = delegate.getPointsCloud();
        Set<MapPoint> ret = new HashSet<MapPoint>();

        for (MapPoint point : partialCloud) {
            Set<MapPoint> siblings = findSiblings(point);
            for (MapPoint sibling : siblings) {
                Set<MapPoint> parents;
                if (reverseLinks.containsKey(sibling)) {
                    parents = reverseLinks.get(sibling);
                } else {
                    parents = new HashSet<MapPoint>();
                    reverseLinks.put(sibling, parents);
                }
                parents.add(point);
            }
            ret.addAll(siblings);
        }

        return ret;
    }

    private Set<MapPoint> findSiblings(MapPoint point) {
        Set<MapPoint> siblings = new HashSet<MapPoint>();

        // Scans every bundle point for each cloud point, so a cloud of n points costs n passes
        // over the bundle.
        for (MapPoint current : bundle.getAllPoints()) {
            if (current.getSiblings().contains(point)) {
                siblings.add(current);
            }
        }

        return siblings;
    }

    @Override
    public boolean includePointToRoute(MapPoint point) {
        boolean includingRelatedPoint = false;

        // The point must come from the most recent getPointsCloud result, since only those points
        // have an entry in reverseLinks.
        Set<MapPoint> parents = getReverseLinks(point);

        for (MapPoint parent : parents) {
            // Non-short-circuit OR: the delegate is asked about every parent even after one
            // answers true.
            includingRelatedPoint |= delegate.includePointToRoute(parent);
        }

        return includingRelatedPoint;
    }

    private Set<MapPoint> getReverseLinks(MapPoint key) {
        return reverseLinks.get(key);
    }
}
