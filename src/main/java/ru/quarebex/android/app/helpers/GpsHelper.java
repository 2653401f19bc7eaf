/*
 * Geographic arithmetic on LatLon values. It finds the great-circle distance in whole metres using
 * the haversine formula on an equatorial radius. It picks the nearest IGeoLocatable by comparing
 * those distances. It also produces a random point inside a circle around a location.
 */
package ru.quarebex.android.app.helpers;

import java.util.List;

import ru.quarebex.android.app.model.IGeoLocatable;
import ru.quarebex.android.app.model.domain.LatLon;

public class GpsHelper {

    private final static double DEGREES_TO_RADIANS = Math.PI / 180;
    private final static double EQUATORIAL_EARTH_RADIUS = 6378.137;

    /**
     * Returns the distance from this point to the supplied point, in meters
     */
    public static int calculateDistance(LatLon point1, LatLon point2) {
        // Coordinate differences are converted to radians because Math.sin and Math.cos expect
        // radians.
        double dlon = (point2.getLongitude() - point1.getLongitude()) * DEGREES_TO_RADIANS;
        double dlat = (point2.getLatitude() - point1.getLatitude()) * DEGREES_TO_RADIANS;

        double a = Math.pow(Math.sin(dlat / 2), 2) +
                Math.cos(point1.getLatitude() * DEGREES_TO_RADIANS) * Math.cos(point2.getLatitude() * DEGREES_TO_RADIANS)
                        * Math.pow(Math.sin(dlon / 2), 2);

        // Worked example: one degree of longitude along the equator gives a of about 7.615e-5 and
        // c of about 0.017453 rad. That makes d about 111.319 km, which is returned as 111319.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EQUATORIAL_EARTH_RADIUS * c;

        // returns the distance in meter
        return (int) Math.round(d * 1000);
    }

    public static IGeoLocatable findClosestPlace(LatLon userLocation, List<IGeoLocatable> places) {
        // An empty list gives null, and a null list throws NullPointerException.
        if (places.size() == 0)
            return null;

        // The starting bound is the Earth's circumference, 40,009 km, in metres like the distances.
        int minimumDistance = 40009 * 1000; // max distance

        // get nearest place
        IGeoLocatable closestPlace = null;
        for (IGeoLocatable place : places) {
            int distance = GpsHelper.calculateDistance(userLocation, place.getGpsLocation());
            // A place whose rounded distance is 0 m is never chosen here. Because the comparison
            // is strict, the first of several equally near places wins.
            if (distance != 0 && distance < minimumDistance) {
                minimumDistance = distance;
                closestPlace = place;
            }
        }

        // This is reached when every place was skipped for being at distance 0. The first element
        // is returned then.
        if (closestPlace == null)
            return places.get(0);

        return closestPlace;
    }

    public static LatLon getRandomLocation(LatLon location, int distance, boolean correctLongDistortion) {
        double latitude = location.getLatitude(); // y0
        double longitude = location.getLongitude(); // x0

        // meters to degrees
        double radius = distance / 111300d;

        // Taking the square root of a uniform random number spreads the points evenly over the
        // disc's area instead of bunching them near the centre.
        double rd = radius * Math.sqrt(Math.random());

        double alpha = 2 * Math.PI * Math.random();
        double y = latitude + rd * Math.sin(alpha);
        double x = longitude + rd * Math.cos(alpha);
        // Dividing by cos(latitude) widens the longitude offset, because a degree of longitude
        // shrinks away from the equator. At 60 degrees the offset doubles.
        if (correctLongDistortion)
            x = longitude + (rd * Math.cos(alpha) / Math.cos(latitude * DEGREES_TO_RADIANS));

        return new LatLon(y, x);
    }

}
