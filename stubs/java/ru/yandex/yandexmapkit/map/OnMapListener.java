// Stand-in for Yandex MapKit 1.x, which can't be had here: told of each change of the map's position.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
