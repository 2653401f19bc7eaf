/*
 * Settings YandexMap reads when it builds the map, refreshes the zoom buttons and draws routes; a
 * null center or brush falls back to defaults.
 */
package ru.quarebex.android.app.model.maps;

import android.graphics.Paint;

import ru.quarebex.android.app.model.domain.LatLon;

public class MapOptions {
    public boolean showZoomButtons;
    public boolean showScaleLine;
    public boolean showFindMeButton;
    public boolean showMyLocation;
    public float zoom;
    public LatLon center;
    public Paint routePathBrush;
}
