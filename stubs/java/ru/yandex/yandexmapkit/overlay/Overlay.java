// Stand-in for Yandex MapKit 1.x, which can't be had here: a layer of items drawn over the map,
// which is also handed the touches on the map.
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay implements Comparable<Object> {
    /** The controller of the map this overlay is on (the name is the library's own). */
    protected MapController e;
    private final List<OverlayItem> items = new ArrayList<>();
    private IRender render;
    private byte priority;

    public Overlay(MapController mapController) {
        this.e = mapController;
    }

    public MapController getMapController() {
        return e;
    }

    public void setIRender(IRender render) {
        this.render = render;
    }

    public IRender getIRender() {
        return render;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        e.invalidate();
    }

    public void removeOverlayItem(OverlayItem item) {
        items.remove(item);
        e.invalidate();
    }

    public void clearOverlayItems() {
        items.clear();
        e.invalidate();
    }

    public List getOverlayItems() {
        return new ArrayList<>(items);
    }

    /** The items to draw now, lowest priority first. */
    public List<OverlayItem> prepareDraw() {
        List<OverlayItem> result = new ArrayList<>(items);
        Collections.sort(result);
        return result;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
        e.invalidate();
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }

    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    /** The topmost item whose drawable covers the screen point, or null. */
    public OverlayItem a(float x, float y) {
        List<OverlayItem> drawn = prepareDraw();
        for (int i = drawn.size() - 1; i >= 0; i--) {
            OverlayItem item = drawn.get(i);
            if (item.getDrawable() != null && getBounds(item).contains(Math.round(x), Math.round(y)))
                return item;
        }
        return null;
    }

    /** Where the item's drawable is drawn: centred on its point, moved by its offsets. */
    public Rect getBounds(OverlayItem item) {
        ScreenPoint point = e.getScreenPoint(item.getGeoPoint());
        Drawable drawable = item.getDrawable();
        int halfWidth = Math.max(drawable.getIntrinsicWidth(), 1) / 2;
        int halfHeight = Math.max(drawable.getIntrinsicHeight(), 1) / 2;
        int x = Math.round(point.getX()) + item.getOffsetX();
        int y = Math.round(point.getY()) + item.getOffsetY();
        return new Rect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
    }

    /** Orders overlays by priority, lowest first. */
    public int a(Overlay other) {
        return priority - other.priority;
    }

    @Override
    public int compareTo(Object other) {
        return a((Overlay) other);
    }
}
