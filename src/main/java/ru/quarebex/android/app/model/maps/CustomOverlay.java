/*
 * Turns screen touches into geographic callbacks and marker taps. Long presses and single taps are
 * converted to LatLon through the map controller and passed to the optional IOnMapTouchListener. A
 * single tap that lands on an item also fires that item's own tap listener and then shows or hides
 * the item's balloon.
 */
package ru.quarebex.android.app.model.maps;

import ru.quarebex.android.app.model.domain.LatLon;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class CustomOverlay extends Overlay{
	private IOnMapTouchListener onMapTouchListener;
	
	public void setOnMapTouchListener(IOnMapTouchListener listener) {
		this.onMapTouchListener = listener;
	}
	
	public CustomOverlay(MapController controller) {
		super(controller);
	}
	
	/**
	 * The touch listener is told first, and the superclass result is returned unchanged.
	 */
	@Override
	public boolean onLongPress(float x, float y) {
		if(this.onMapTouchListener != null)
		{
			GeoPoint point = this.getMapController().getGeoPoint(new ScreenPoint(x, y));
			onMapTouchListener.onLongPress(new LatLon(point.getLat(), point.getLon()));
		}
		return super.onLongPress(x, y);
	}
	
	/**
	 * The touch listener fires for every tap, including taps that hit a marker, before the item
	 * lookup below.
	 */
	@Override
	public boolean onSingleTapUp(float x, float y) {
		if(this.onMapTouchListener != null)
		{
			GeoPoint point = this.getMapController().getGeoPoint(new ScreenPoint(x, y));
			onMapTouchListener.onSingleTapUp(new LatLon(point.getLat(), point.getLon()));
		}

		// item under the tapped screen point, if any
		OverlayItem item = a(x, y);
		// A miss returns false; a tap that hits an item is handled here and returns true.
		if (item == null) {
			return false;
		}
		
		IMarkerTapListener markerTapListener = null;
		// Only DataObjectOverlayItem carries a tap listener; a plain OverlayItem, such as the
		// my-location marker, only gets the balloon handling.
		if (item instanceof DataObjectOverlayItem)
		{
			DataObjectOverlayItem dataItem=(DataObjectOverlayItem)item;
			 markerTapListener = dataItem.getOnSingleTapListener();
			 if (markerTapListener!=null)
				 markerTapListener.onSingleTap(dataItem);
		}
		
		// toggle the item's balloon
		if (item.getBalloonItem() != null) {
			// The balloon is hidden only when the overlay manager's balloon already holds this
			// item's balloon and both are visible; in every other case this item's balloon is
			// shown.
			if (e.getOverlayManager().getBalloon().getBalloonItem().equals(item.getBalloonItem())
					&& e.getOverlayManager().getBalloon().isVisible()
					&& item.getBalloonItem().isVisible() ){
				e.hideBalloon();
			}else{
				e.showBalloon(item.getBalloonItem());
			}	
		}
		return true;
	}
	
	@Override
	public int compareTo(Object other) {
		return super.a((Overlay) other);
	}

}
