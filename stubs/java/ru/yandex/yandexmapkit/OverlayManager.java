// Stand-in for Yandex MapKit 1.x, which can't be had here: keeps the map's overlays in priority order.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.BalloonItem;
import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {
    private final MapController mapController;
    private final List<Overlay> overlays = new ArrayList<>();
    private final MyLocation myLocation = new MyLocation();
    private final Balloon balloon = new Balloon();

    OverlayManager(MapController mapController) {
        this.mapController = mapController;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
        mapController.invalidate();
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        mapController.invalidate();
    }

    /** The overlays, lowest priority first; overlays of one priority keep their order of adding. */
    public List<Overlay> getOverlays() {
        List<Overlay> result = new ArrayList<>(overlays);
        Collections.sort(result);
        return result;
    }

    public MyLocation getMyLocation() {
        return myLocation;
    }

    public Balloon getBalloon() {
        return balloon;
    }

    /** The map kit's own location layer; the app draws its own location marker instead. */
    public static class MyLocation {
        public void setEnabled(boolean enabled) {
        }
    }

    /** The pop-up shown for an item's balloon. */
    public static class Balloon {
        private BalloonItem balloonItem;

        public BalloonItem getBalloonItem() {
            return balloonItem;
        }

        public boolean isVisible() {
            return balloonItem != null && balloonItem.isVisible();
        }

        void show(BalloonItem item) {
            if (balloonItem != null)
                balloonItem.setVisible(false);
            balloonItem = item;
            if (item != null)
                item.setVisible(true);
        }
    }
}
