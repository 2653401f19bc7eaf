// Stand-in for Yandex MapKit 1.x, which can't be had here (a map renderer): a plain view with no
// tiles that draws its overlays' items at their projected points over a plain background, and hands
// single taps and long presses to the overlays, topmost first.
package ru.yandex.yandexmapkit;

import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

public class MapView extends View {
    private final MapController mapController;
    private final GestureDetector gestureDetector;

    public MapView(Context context, String apiKey) {
        super(context);
        mapController = new MapController(this);
        setBackgroundColor(Color.parseColor("#e6e4dc"));
        setLongClickable(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onSingleTapUp(event.getX(), event.getY()))
                        return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onLongPress(event.getX(), event.getY()))
                        return;
                }
            }
        });
    }

    public MapController getMapController() {
        return mapController;
    }

    /** The stand-in draws no controls of its own, so these only take the app's choice. */
    public void showZoomButtons(boolean show) {
    }

    public void showFindMeButton(boolean show) {
    }

    public void showScaleView(boolean show) {
    }

    public void showJamsButton(boolean show) {
    }

    /** The view's width, or the screen's before the view is laid out. */
    int getMapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int getMapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : mapController.getOverlayManager().getOverlays()) {
            IRender render = overlay.getIRender();
            for (OverlayItem item : overlay.prepareDraw()) {
                if (render != null) {
                    render.draw(canvas, item);
                } else if (item.getDrawable() != null) {
                    Drawable drawable = item.getDrawable();
                    drawable.setBounds(overlay.getBounds(item));
                    drawable.draw(canvas);
                }
            }
        }
    }
}
