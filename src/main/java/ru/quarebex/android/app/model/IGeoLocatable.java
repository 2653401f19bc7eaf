/*
 * Supplies the position that GpsHelper.findClosestPlace measures against.
 */
package ru.quarebex.android.app.model;

import ru.quarebex.android.app.model.domain.LatLon;

public interface IGeoLocatable {
    LatLon getGpsLocation();
}
