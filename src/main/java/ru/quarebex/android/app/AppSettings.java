package ru.quarebex.android.app;

import ru.quarebex.android.app.model.domain.LatLon;

/**
 * App-wide constants.
 */
public class AppSettings {
    /**
     * Where the maps open before the device location is known.
     */
    public static final LatLon DEFAULT_MAP_CENTER = new LatLon(44.948246, 34.100250);
}
