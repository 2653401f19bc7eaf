// Stand-in for Yandex MapKit 1.x, which can't be had here: keeps the centre and zoom of its MapView
// and projects between geographic and screen points (spherical Mercator, 256 px tiles at zoom 0).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    private static final float MIN_ZOOM = 0;
    private static final float MAX_ZOOM = 17;
    private static final double TILE_SIZE = 256;

    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final List<OnMapListener> listeners = new ArrayList<>();
    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = 10;

    MapController(MapView mapView) {
        this.mapView = mapView;
        this.overlayManager = new OverlayManager(this);
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void addMapListener(OnMapListener listener) {
        listeners.add(listener);
    }

    /** No tiles, so neither traffic nor the tile resolution applies. */
    public void setJamsVisible(boolean jamsVisible) {
    }

    public void setHDMode(boolean hdMode) {
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        center = point;
        onMapChanged();
    }

    /** The stand-in does not animate: the map moves at once. */
    public void setPositionAnimationTo(GeoPoint point) {
        setPositionNoAnimationTo(point);
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        onMapChanged();
    }

    /** Sets the largest zoom at which a box of the given spans, in degrees, fits in the view. */
    public void setZoomToSpan(double latitudeSpan, double longitudeSpan) {
        double density = mapView.getResources().getDisplayMetrics().density;
        double width = mapView.getMapWidth() / density;
        // A degree of latitude is longer on the map than one of longitude by 1 / cos(latitude).
        double height = mapView.getMapHeight() / density * Math.cos(Math.toRadians(center.getLat()));
        double zoomX = log2(width * 360 / (TILE_SIZE * Math.max(Math.abs(longitudeSpan), 1e-9)));
        double zoomY = log2(height * 360 / (TILE_SIZE * Math.max(Math.abs(latitudeSpan), 1e-9)));
        setZoomCurrent((float) Math.min(zoomX, zoomY));
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double scale = worldSize();
        double x = (mercatorX(point.getLon()) - mercatorX(center.getLon())) * scale + mapView.getMapWidth() / 2.0;
        double y = (mercatorY(point.getLat()) - mercatorY(center.getLat())) * scale + mapView.getMapHeight() / 2.0;
        return new ScreenPoint((float) x, (float) y);
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        double scale = worldSize();
        double x = mercatorX(center.getLon()) + (point.getX() - mapView.getMapWidth() / 2.0) / scale;
        double y = mercatorY(center.getLat()) + (point.getY() - mapView.getMapHeight() / 2.0) / scale;
        double lon = x * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new GeoPoint(lat, lon);
    }

    public void showBalloon(BalloonItem item) {
        overlayManager.getBalloon().show(item);
        invalidate();
    }

    public void hideBalloon() {
        overlayManager.getBalloon().show(null);
        invalidate();
    }

    public void invalidate() {
        mapView.invalidate();
    }

    private void onMapChanged() {
        for (OnMapListener listener : listeners)
            listener.onMapActionEvent(new MapEvent());
        invalidate();
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
    }

    private static double mercatorX(double lon) {
        return (lon + 180) / 360;
    }

    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
