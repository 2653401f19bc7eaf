// Stand-in for Yandex MapKit 1.x, which can't be had here: a drawable placed at a geographic point.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem implements Comparable<Object> {
    private final GeoPoint geoPoint;
    private final Drawable drawable;
    private int offsetX;
    private int offsetY;
    private byte priority;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    /** No item of this stand-in carries a balloon. */
    public BalloonItem getBalloonItem() {
        return null;
    }

    /** Orders items by priority, lowest first. */
    public int a(OverlayItem other) {
        return priority - other.priority;
    }

    @Override
    public int compareTo(Object other) {
        return a((OverlayItem) other);
    }
}
