/*
 * Implements IStationsMap on a MapKit MapView. The constructor builds the view from MapOptions,
 * limits the starting zoom and registers two CustomOverlay layers: mapOverlay for station and
 * plain markers, which are DataObjectOverlayItem instances with random UUID ids, and meOverlay for
 * the single my-location marker. Each route is its own PathOverlay and is tracked in routeOverlays
 * so that clearRoutes can remove it. LatLon and GeoPoint are converted at every call. The marker
 * tap listener is copied into each item when the item is added.
 */
package ru.quarebex.android.app.model.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import ru.quarebex.android.app.R;
import ru.quarebex.android.app.model.domain.LatLon;
import ru.quarebex.android.app.model.domain.Station;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexMap
        implements IStationsMap, OnMapListener
{

    /**
     * Starting center, used when MapOptions.center is null.
     */
    private static final GeoPoint defaultMapCenter =new GeoPoint(44.948246, 34.100250);

    /**
     * Every PathOverlay that drawRoutePath added, so clearRoutes removes exactly those from the
     * overlay manager.
     */
    private final Set<Overlay> routeOverlays = new HashSet<>();
    private Context context;
    private final MapController mapController;
    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final CustomOverlay mapOverlay, meOverlay; // Overlay для маркеров и "Моего местоположения" соответственно
    /**
     * Copied into each marker when it is created; changing it later leaves existing markers with
     * their old listener.
     */
    private IMarkerTapListener onSingleTapListener;
    private final MapOptions mapOptions;
    /**
     * The constructor overwrites this with density * 5, so a density of 2.0 gives 10 pixels.
     */
    private float routeStrokeWidth = 10f;
    /**
     * Upper limit applied through Math.min: a requested 19 becomes 17, while 12 stays 12.
     */
    private static float MAX_ZOOM = 17;
    public YandexMap(Context context, MapOptions currentMapOptions)
    {
        // context must be set before createMapView, which reads this.context to load the API key
        // string.
        this.context = context;
        this.mapView = createMapView(currentMapOptions);
        this.mapOptions = currentMapOptions;
        this.mapView.showZoomButtons(currentMapOptions.showZoomButtons);
        this.mapView.showFindMeButton(currentMapOptions.showFindMeButton);
        this.mapView.showScaleView(currentMapOptions.showScaleLine);
        this.mapView.showJamsButton(false); //disabling traffic jams button
        this.mapController = this.mapView.getMapController();
        this.mapController.setJamsVisible(false);
        this.mapController.setHDMode(true);
        // Registers this object, so the map's events reach onMapActionEvent.
        this.mapController.addMapListener(this);
        this.mapController.setPositionNoAnimationTo(currentMapOptions.center != null ? toGeoPoint(currentMapOptions.center) : defaultMapCenter);
        // Same limit as setZoom, so an option zoom of 18 starts the map at 17.
        this.mapController.setZoomCurrent(Math.min(currentMapOptions.zoom, MAX_ZOOM));

        this.overlayManager = mapController.getOverlayManager();
        this.overlayManager.getMyLocation().setEnabled(currentMapOptions.showMyLocation);

        // Both layers share the same controller; only mapOverlay ever gets a touch listener.
        mapOverlay = new CustomOverlay(this.mapController);
        meOverlay = new CustomOverlay(this.mapController);
        this.overlayManager.addOverlay(this.mapOverlay);
        this.overlayManager.addOverlay(this.meOverlay);
        // Route width scales with screen density, so lines look about equally thick on every
        // screen.
        this.routeStrokeWidth = context.getResources().getDisplayMetrics().density * 5;
    }

    /**
     * Only the marker layer reports touches; meOverlay has no listener.
     */
    public void setOnMapTouchListener(IOnMapTouchListener listener) {
        this.mapOverlay.setOnMapTouchListener(listener);
    }

    /**
     * Reads its parameter rather than the mapOptions field, which the constructor has not assigned
     * yet when this runs. The view fills its parent in both directions.
     */
    private MapView createMapView(MapOptions currentMapOptions) {
        String yandexMapAPIKey = this.context.getString(R.string.yandex_api_key);
        MapView mapView = new MapView(this.context,  yandexMapAPIKey);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(params);
        mapView.showJamsButton(false);
        mapView.showZoomButtons(currentMapOptions.showZoomButtons);

        return mapView;
    }
	
	/**
	 * Only markers added after this call get the new listener.
	 */
	@Override
	public void setOnMarkerTapListener(IMarkerTapListener markerTapListener) {
		this.onSingleTapListener = markerTapListener;
	}

	@Override
    public void setZoom(float zoom) {
        this.mapController.setZoomCurrent(Math.min(zoom, MAX_ZOOM));
    }

    @Override
    public float getCurrentZoom() {
        return this.mapController.getZoomCurrent();
    }

    @Override
    public void setCenter(LatLon center) {
        this.mapController.setPositionNoAnimationTo(toGeoPoint(center));
    }
    
    @Override
    public LatLon getCenter() {
    	return toLatLon(this.mapController.getMapCenter());
    }

    @Override
    public void setCenterSmooth(LatLon center) {
        this.mapController.setPositionAnimationTo(toGeoPoint(center));
    }

    @Override
    public void addStationMarker(Station station, Drawable drawable, int xOffset, int yOffset){
        addMarkerOverlay(station, drawable, xOffset, yOffset);
    }
    
    /**
     * LatLon values cross into the map's GeoPoint here; toLatLon below is the reverse.
     */
    private static GeoPoint toGeoPoint(LatLon p) {
        return new GeoPoint(p.getLatitude(), p.getLongitude());
    }
    
    /**
     * Builds a new list that keeps the input order.
     */
    private static List<GeoPoint> toYandexGeoPoints(List<LatLon> ps) {
    	List<GeoPoint> result = new ArrayList<GeoPoint>();
    	for (LatLon p : ps) {
    		result.add(toGeoPoint(p));
    	}
        return result;
    }

    private static LatLon toLatLon(GeoPoint geopoint) {
        return new LatLon(geopoint.getLat(), geopoint.getLon());
    }

    @Override
    public String addMarker(LatLon position, Drawable drawable, int xOffset, int yOffset) {
        return addMarkerOverlay(position, drawable, xOffset, yOffset);
    }

    /**
     * Linear scan of mapOverlay that removes only the first item with a matching id; an unknown id
     * changes nothing. Comparing with == first lets a null markerId match an item whose id is also
     * null.
     */
    @Override
    public void removeMarker(String markerId) {
        OverlayItem itemToRemove = null;
        for(Object item : this.mapOverlay.getOverlayItems()) {
            if (item instanceof DataObjectOverlayItem) {
                String itemId = ((DataObjectOverlayItem) item).getId();
                if (itemId == markerId || (itemId != null && itemId.equals(markerId))) {
                    itemToRemove = (OverlayItem) item;
                    break;
                }
            }
        }
        if (itemToRemove != null)
            this.mapOverlay.removeOverlayItem(itemToRemove);
    }


    /**
     * Keeps at most one my-location item by clearing meOverlay before adding. A null drawable only
     * clears it, and pos is then ignored.
     */
    @Override
    public void updateMyLocationMarker(LatLon pos, Drawable drawable) {
        if (drawable == null) {
            this.meOverlay.clearOverlayItems();
            return;
        }
        OverlayItem markerOverlayItem =
                new OverlayItem(toGeoPoint(pos), drawable);
        // 127 is the largest value a byte holds, higher than the 10 and 15 given to the other
        // markers.
        markerOverlayItem.setPriority((byte)127);
        this.meOverlay.clearOverlayItems();
        this.meOverlay.addOverlayItem(markerOverlayItem);
    }
    
    /**
     * points must not be empty, because PathOverlay reads its first element. Routes pile up with
     * every call until clearRoutes runs.
     */
    @Override
	public void drawRoutePath(List<LatLon> points) {
        PathOverlay routeOverlay = new PathOverlay(this.mapController, toYandexGeoPoints(points), this.routeStrokeWidth);
        // A brush from the options replaces PathOverlay's default brush.
        if (this.mapOptions.routePathBrush != null) {
            routeOverlay.setBrush(this.mapOptions.routePathBrush);
        }
        this.overlayManager.addOverlay(routeOverlay);
        this.routeOverlays.add(routeOverlay);
        // keep the route below the markers
        routeOverlay.setPriority((byte)5);
        this.mapOverlay.setPriority((byte)10);
        // Requests a redraw so the new route appears at once.
        this.mapView.invalidate();
    }
    
	/**
	 * The set is emptied after the overlays are removed, so a second call does nothing.
	 */
	@Override
    public void clearRoutes() {
        for (Overlay o : this.routeOverlays) {
            this.overlayManager.removeOverlay(o);
        }
        this.routeOverlays.clear();
    }

    /**
     * The Station itself is the payload, so tap listeners can read it through getDataObject.
     * Station markers get priority 10, below the 15 of plain markers.
     */
    private DataObjectOverlayItem addMarkerOverlay( Station station, Drawable drawable, final int xOffset, final int yOffset ) {
        String id = UUID.randomUUID().toString();
        LatLon geopoint = new LatLon(station.getLatitude(), station.getLongitude());
        DataObjectOverlayItem markerOverlayItem =
                new DataObjectOverlayItem(id, geopoint, station, drawable);
        markerOverlayItem.setOnSingleTapListener(onSingleTapListener);
        markerOverlayItem.setOffsetX(xOffset);
        markerOverlayItem.setOffsetY(yOffset);
        markerOverlayItem.setPriority((byte)10);

        this.mapOverlay.addOverlayItem(markerOverlayItem);
        return markerOverlayItem;
    }

    /**
     * Plain marker with a null payload; the returned UUID string is the id removeMarker matches.
     */
    private String addMarkerOverlay( LatLon location, Drawable drawable, final int xOffset, final int yOffset ) {
        String id = UUID.randomUUID().toString();

        DataObjectOverlayItem markerOverlayItem =
        new DataObjectOverlayItem(id, location, null, drawable);
        markerOverlayItem.setOnSingleTapListener(onSingleTapListener);
        markerOverlayItem.setOffsetX(xOffset);
        markerOverlayItem.setOffsetY(yOffset);
        markerOverlayItem.setPriority((byte)15);

        this.mapOverlay.addOverlayItem(markerOverlayItem);
        return id;
    }

	/**
	 * Empties only mapOverlay; the my-location marker and any routes stay.
	 */
	@Override
    public void clearAllMarkers() {
        this.mapOverlay.clearOverlayItems();
    }
    
    @Override
	public void onMapActionEvent(MapEvent event) {
	}
	
	/**
	 * Uses mapOverlay items only, so the my-location marker does not widen the view; with no
	 * markers nothing changes.
	 */
	@Override
    public void zoomToFitAllMarkers() {
        List<LatLon> locations = new ArrayList<LatLon>();
        for (OverlayItem item : (List<OverlayItem>) mapOverlay.getOverlayItems()) {
            locations.add(toLatLon(item.getGeoPoint()));
        }
        zoomToFitSelectedLocations(locations);
    }
    
    /**
     * Fits a bounding box: it finds the lowest and highest latitude and longitude, zooms to that
     * span, zooms out by 0.5, and then centers on the box midpoint.
     */
    @Override
    public void zoomToFitSelectedLocations(List<LatLon> locationsList) {
        // With nothing to fit, the map stays as it is.
        if (locationsList.isEmpty()) {
            return;
        }
        // These extremes let the first point set all four bounds.
        double maxLat = -Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE,
                minLon = Double.MAX_VALUE;
        for (int i = 0; i < locationsList.size(); i++) {
            GeoPoint geoPoint = toGeoPoint(locationsList.get(i));

            double currentLat = geoPoint.getLat(), currentLon = geoPoint.getLon();

            maxLat = Math.max(currentLat, maxLat);
            minLat = Math.min(currentLat, minLat);
            maxLon = Math.max(currentLon, maxLon);
            minLon = Math.min(currentLon, minLon);
        }

        // Points at (44.0, 34.0) and (46.0, 36.0) give the center (45.0, 35.0) and a span of 2.0
        // by 2.0.
        final GeoPoint center = new GeoPoint((maxLat + minLat) / 2,
                (maxLon + minLon) / 2);
        
        // The zoom is set before the position, so centering happens at the final zoom, for example
        // 10.0 after the span, then 9.5.
        mapController.setZoomToSpan(maxLat - minLat, maxLon - minLon);

        // zoom out slightly so markers at the edges stay visible
        mapController.setZoomCurrent(mapController.getZoomCurrent() - 0.5f);
        ensureZoomButtonsUpdated();

        mapController.setPositionNoAnimationTo(center);
    }

    /**
     * Has the same effect as clearAllMarkers: only mapOverlay is emptied.
     */
    @Override
    public void clear() {
        this.mapOverlay.clearOverlayItems();
    }

    @Override
    public View getView() {
        return this.mapView;
    }

    // toggles the zoom buttons so they reflect the new zoom level
    private void ensureZoomButtonsUpdated() {
        // Hiding and showing the buttons again refreshes them after a zoom change made in code; a
        // map made without them keeps them hidden.
        this.mapView.showZoomButtons(false);
        this.mapView.showZoomButtons(mapOptions.showZoomButtons);
    }

}
