package com.lornelix.mapsdk.map;

import java.util.List;

/**
 * Routes over one bundle, as {@link MapView#getRouter()} hands it out.
 */
public class Router {

    private final MapBundle bundle;
    private final RouteFinder finder = new RouteFinder();

    Router(MapBundle bundle) {
        this.bundle = bundle;
        finder.setBundle(bundle);
    }

    /**
     * The route from start to finish as a list that the caller may change. With a helper the
     * route visits the control points linked to the helper's points and ends at the exit nearest
     * the last of them; without one it is the cheapest path, empty when finish can't be reached.
     */
    public List<MapPoint> calculate(MapPoint start, MapPoint finish, RouterHelper helper) {
        ConnectedRouterHelper connected = null;
        if (helper != null) {
            connected = new ConnectedRouterHelper();
            connected.setBundle(bundle);
            connected.setDelegate(helper);
        }
        return finder.findRoute(start, finish, connected);
    }
}
