/*
 * Receives the DataObjectOverlayItem that a single tap hit, from CustomOverlay.
 */
package ru.quarebex.android.app.model.maps;

public interface IMarkerTapListener {
	void onSingleTap(DataObjectOverlayItem item);
}
