// Stand-in for Yandex MapKit 1.x, which can't be had here: a change of the map's position.
package ru.yandex.yandexmapkit.map;

public class MapEvent {
}
