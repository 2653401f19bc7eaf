/*
 * Computes routes offline with GraphHopper over a graph folder that is loaded once in the
 * constructor and shared by every later call. calculateRoutePath is the single routing step. It
 * converts LatLon endpoints to GHPoint, asks for the best path, and wraps the points and distance
 * in a RouteCalculationResult, or returns null on any exception. calculateRouteFromSelected and
 * calculateRouteDistance call it once per target point, then either keep the shortest route or map
 * each target to its distance.
 */
package ru.quarebex.android.app.model.routing;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.quarebex.android.app.model.domain.LatLon;

public class RouteCalculator
{
    private GraphHopper graphHopper;
    private IOnRouteCalculatorReadyListener listener;


    /**
     * Fails fast with the absolute path when the folder is absent. Otherwise GraphHopper loads the
     * graph with its mobile settings before any route is requested.
     */
    public RouteCalculator(File offlinePath) throws FileNotFoundException
    {
        if (!offlinePath.exists())
        {
            throw new FileNotFoundException(offlinePath.getAbsolutePath());
        }

        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.load(offlinePath.getAbsolutePath());
        this.graphHopper = hopper;
    }


    public RouteCalculationResult calculateRoutePath(LatLon from, LatLon to)
    {
        RouteCalculationResult result;

        GHRequest req = new GHRequest(toGHPoint(from), toGHPoint(to));
        // Uses bidirectional Dijkstra. Instructions are turned off because only the points and the
        // distance are read from the response.
        req.setAlgorithm("dijkstrabi");
        req.getHints().put("instructions", "false");

        try
        {
            GHResponse resp = graphHopper.route(req);
            PathWrapper path = resp.getBest();
            result = new RouteCalculationResult(from, to, toLatLonList(path.getPoints()), path.getDistance());
        } catch (Exception ex)
        {
            ex.printStackTrace();
            result = null;      // route calculation error
        }

        return result;
    }


    public RouteCalculationResult calculateRouteFromSelected(LatLon selectedPoint, List<LatLon> pointsArray) {
        RouteCalculationResult minDistanceResult = null;
        // Routes longer than this ceiling are never selected, so the result is null if every route
        // is longer, if every route fails, or if the list is empty.
        double minDistance = 10000000;  // min distance


        for (LatLon p : pointsArray)
        {
            RouteCalculationResult result;
            result = calculateRoutePath(selectedPoint, p);
            if (result != null)
            {
                double distance = result.getDistance();
                // Because the test is <=, the later point wins a tie. For example, distances 500,
                // 300, 300 select the route to the third point.
                if (distance <= minDistance)
                {
                    minDistance = Math.min(minDistance, distance);
                    minDistanceResult = result;
                }
            }
        }

        return minDistanceResult;
    }


    /**
     * Maps each target to its route distance, or to -1 when routing failed. Points that are equal
     * under LatLon's equals and hashCode share one key, and the last computed value is kept.
     */
    public HashMap<LatLon, Double> calculateRouteDistance(LatLon centerPoint, LatLon[] pointsArray)
    {
        HashMap<LatLon, Double> result = new HashMap<>();

        for (LatLon p : pointsArray)
        {
            RouteCalculationResult res = calculateRoutePath(centerPoint, p);
            double distance;
            if (res != null)
                distance = res.getDistance();
            else
                distance = -1;  // graphhopper error
            result.put(p, distance);
        }

        return result;
    }


    private static List<LatLon> toLatLonList(PointList points)
    {
        List<LatLon> path = new ArrayList<>();
        // Copies the GraphHopper points into LatLon objects in path order, from start to end.
        for (GHPoint p : points)
        {
            path.add(new LatLon(p.getLat(), p.getLon()));
        }
        return path;
    }


    private static GHPoint toGHPoint(LatLon latLon)
    {
        return new GHPoint(latLon.getLatitude(), latLon.getLongitude());
    }

}
