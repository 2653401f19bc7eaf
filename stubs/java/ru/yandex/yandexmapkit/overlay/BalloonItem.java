// Stand-in for Yandex MapKit 1.x, which can't be had here: the pop-up of an item; no item has one.
package ru.yandex.yandexmapkit.overlay;

public class BalloonItem {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
