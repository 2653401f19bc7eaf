/*
 * Receives the geographic points of map taps and long presses from CustomOverlay.
 */
package ru.quarebex.android.app.model.maps;

import ru.quarebex.android.app.model.domain.LatLon;

public interface IOnMapTouchListener {
	void onSingleTapUp(LatLon point);
	void onLongPress (LatLon point);
}
