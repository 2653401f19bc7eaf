/*
 * A callback that receives the user's new position as a LatLon.
 */
package ru.quarebex.android.app.model;

import ru.quarebex.android.app.model.domain.LatLon;

public interface IUserLocationChangedListener {
    void onUserLocationChanged(LatLon location);
}
