package ru.quarebex.android.app.model.domain;

import java.io.Serializable;
import java.util.Locale;

/**
 * Geographic point in degrees; compared by value, so it can serve as a map key.
 */
public class LatLon implements Serializable {
    private final double latitude;
    private final double longitude;

    public LatLon(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLon))
            return false;
        LatLon point = (LatLon) other;
        return Double.compare(latitude, point.latitude) == 0 && Double.compare(longitude, point.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    /**
     * "lat,lon" with a dot separator, as navigator URIs expect.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%s,%s", latitude, longitude);
    }
}
