/*
 * Draws one route as a line on the map. The overlay keeps the route's geo points; each prepareDraw
 * reprojects them into screenPoints, a list shared with its PathOverlayRenderer, which then
 * strokes them. A single OverlayItem anchored at the first point is what prepareDraw hands back,
 * and the renderer draws the whole line whichever item it gets.
 */
package ru.quarebex.android.app.model.maps;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class PathOverlay extends Overlay {
    private final MapController mapController;
    /**
     * Same list instance the renderer holds, so the renderer draws whatever prepareDraw last
     * stored here.
     */
    private final List<ScreenPoint> screenPoints = new ArrayList<ScreenPoint>();
    /**
     * Kept by reference, not copied.
     */
    private final List<GeoPoint> geoPoints;
    
    private final PathOverlayRenderer renderer;
    private final OverlayItem overlayItem;
    
	/**
	 * The constructor overwrites this before getDefaultBrush reads it.
	 */
	private float strokeWidth = 10f;

    public PathOverlay(MapController mapController, List<GeoPoint> geoPoints, float strokeWidth) {
        super(mapController);
            this.mapController = mapController;
            // Must be set before the renderer is built, because getDefaultBrush reads strokeWidth.
            this.strokeWidth = strokeWidth;
            this.geoPoints = geoPoints;
            // geoPoints must hold at least one point, or get(0) throws.
            this.overlayItem = new OverlayItem(this.geoPoints.get(0), null);
            this.renderer = new PathOverlayRenderer(screenPoints, getDefaultBrush());
            this.setIRender(renderer);
            addOverlayItem(overlayItem);
    
    }

    /**
     * Replaces the default brush; the change shows on the next draw.
     */
    public void setBrush(Paint brush) {
        this.renderer.setBrush(brush);
    }

    /**
     * Stroke style draws the line without filling the shape it encloses.
     */
    private Paint getDefaultBrush(){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setColor(Color.parseColor("#be0000"));
        // An alpha of 127 out of 255 makes the line about half transparent.
        paint.setAlpha(127);
        return paint;
    }

	@Override
	public List<OverlayItem> prepareDraw() {
	    // screenPoints is cleared before refilling so points from earlier frames do not stay. The
	    // projection is redone each time because panning and zooming change every screen position.
	    List<OverlayItem> result = new ArrayList<OverlayItem>();
        // project the route onto the screen for the renderer
        screenPoints.clear();
        for (GeoPoint g : geoPoints) {
            screenPoints.add(mapController.getScreenPoint(g));
        }
        result.add(overlayItem);
        return result;
	}
	
	@Override
	public int compareTo(Object other) {
		return super.a((Overlay) other);
	}
}
