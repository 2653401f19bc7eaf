/*
 * Strokes one connected line through a list of screen points that it shares with PathOverlay and
 * that PathOverlay.prepareDraw refills. The brush can be swapped at any time and is used from the
 * next draw.
 */
package ru.quarebex.android.app.model.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class PathOverlayRenderer implements IRender {
    private final List<ScreenPoint> screenPoints;
    private Paint brush;

    public PathOverlayRenderer(List<ScreenPoint> pScreenPoints, Paint pPaint) {
        this.screenPoints = pScreenPoints;
        this.brush = pPaint;
    }

    public void setBrush(Paint brush) {
        this.brush = brush;
    }

    @Override
	public void draw(Canvas tmpCanvas, OverlayItem item) {
		Path path = new Path();
		// A null or empty list draws nothing. A single point gives a path with only a start and no
		// segments.
		if (screenPoints != null && screenPoints.size() > 0) {
			ScreenPoint point = screenPoints.get(0);
			path.moveTo(point.getX(), point.getY());
			for (int i = 1; i < screenPoints.size(); i++) {
				point = screenPoints.get(i);
                path.lineTo(point.getX(), point.getY());
			}
			tmpCanvas.drawPath(path, brush);
		}
	}
}
