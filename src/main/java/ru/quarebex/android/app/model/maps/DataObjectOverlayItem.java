/*
 * Map marker that carries a string id and an arbitrary payload next to its position, plus its own
 * tap listener, which CustomOverlay reads when the marker is tapped. YandexMap stores a Station or
 * null as the payload, and matches the id in removeMarker to find the item again.
 */
package ru.quarebex.android.app.model.maps;

import android.graphics.drawable.Drawable;

import ru.quarebex.android.app.model.domain.LatLon;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class DataObjectOverlayItem extends OverlayItem {

	private final Object data;
	private final String id;
	private IMarkerTapListener listener;
	public Object getDataObject() {
		return data;
	}
	public String getId() {
		return this.id;
	}
	public void setOnSingleTapListener(IMarkerTapListener listener)
	{
		this.listener=listener;
	}
	public IMarkerTapListener getOnSingleTapListener()
	{
		return this.listener;
	}
	/**
	 * Converts the LatLon to the GeoPoint that OverlayItem needs.
	 */
	public DataObjectOverlayItem(String poiId, LatLon point, Object pObject,
			Drawable drawable) {
		super(new GeoPoint(point.getLatitude(), point.getLongitude()), drawable);
		this.data = pObject;
		this.id = poiId;
	}
	
	@Override
	public int compareTo(Object other) {
		return super.a((OverlayItem) other);
	}
}
