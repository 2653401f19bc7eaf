/*
 * Map operations for showing stations: zoom and center control, markers addressed by string ids,
 * one my-location marker, route lines, and fitting the view to markers. YandexMap is the
 * implementation of these methods.
 */
package ru.quarebex.android.app.model.maps;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

import ru.quarebex.android.app.model.domain.LatLon;
import ru.quarebex.android.app.model.domain.Station;

public interface IStationsMap {
    public void setZoom(float zoom);
    public float getCurrentZoom();
    public void setCenter(LatLon center);
    public LatLon getCenter();
    public void setCenterSmooth(LatLon center);
    public void addStationMarker(Station station, Drawable drawable, int xOffset, int yOffset);
    /**
     * Returns the id that removeMarker accepts later.
     */
    public String addMarker(LatLon position, Drawable drawable, int xOffset, int yOffset);
    public void removeMarker(String id);
    /**
     * A null drawable removes the my-location marker.
     */
    public void updateMyLocationMarker(LatLon point, Drawable drawable);
	public void drawRoutePath(List<LatLon> latLonList); 
	public void clearRoutes();
	public void clearAllMarkers();
    public void zoomToFitAllMarkers();
    /**
     * An empty list leaves the view unchanged.
     */
    public void zoomToFitSelectedLocations(List<LatLon> locationsList);
    public void setOnMarkerTapListener(IMarkerTapListener markerTapListener);
	public void clear();
	public View getView();
}
