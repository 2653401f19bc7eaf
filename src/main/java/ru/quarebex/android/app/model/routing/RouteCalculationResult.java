/*
 * Holds one computed route: its start and end points, the ordered list of points along the path,
 * and the total distance, all set once in the constructor and exposed through getters.
 */
package ru.quarebex.android.app.model.routing;

import java.util.ArrayList;
import java.util.List;

import ru.quarebex.android.app.model.domain.LatLon;

public class RouteCalculationResult
{
    private final List<LatLon> routePath;
    private final double distance;
    private final LatLon fromPoint;
    private final LatLon toPoint;


    public RouteCalculationResult(LatLon fromPoint, LatLon toPoint, List<LatLon> routePath, double distance)
    {
        this.fromPoint = fromPoint;
        this.toPoint = toPoint;
        // A null path becomes an empty list, so getRoutePath never returns null. A non-null list
        // is stored as given, not copied.
        this.routePath = routePath != null ? routePath : new ArrayList<LatLon>();
        this.distance = distance;
    }


    public List<LatLon> getRoutePath()
    {
        return routePath;
    }


    public double getDistance()
    {
        return distance;
    }


    public LatLon getFromPoint()
    {
        return fromPoint;
    }


    public LatLon getToPoint()
    {
        return toPoint;
    }
}
