// Stand-in for Yandex MapKit 1.x, which can't be had here: draws an overlay's items in its own way.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

public interface IRender {
    void draw(Canvas canvas, OverlayItem item);
}
