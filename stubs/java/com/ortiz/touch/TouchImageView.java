// Stand-in for TouchImageView, which isn't served: an ImageView that a double tap or a pinch zooms
// and a drag pans while zoomed, and that tells its listener when it leaves or returns to zoom 1.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3;
    private static final float DOUBLE_TAP_ZOOM = 2;

    public interface OnZoomStateChangedListener {
        void onZoomStateChanged(boolean isZoomEnabled);
    }

    private final Matrix matrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnZoomStateChangedListener listener;
    private float zoom = 1;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (zoom > 1)
                    resetZoom();
                else
                    zoomBy(DOUBLE_TAP_ZOOM, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
                if (zoom == 1)
                    return false;
                matrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(matrix);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnZoomStateChangedListener(OnZoomStateChangedListener listener) {
        this.listener = listener;
    }

    public void resetZoom() {
        boolean wasZoomed = zoom > 1;
        zoom = 1;
        setScaleType(ScaleType.FIT_CENTER);
        if (wasZoomed && listener != null)
            listener.onZoomStateChanged(false);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(1, Math.min(MAX_ZOOM, zoom * factor));
        if (newZoom == 1) {
            resetZoom();
            return;
        }
        if (zoom == 1) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        setImageMatrix(matrix);
        boolean wasZoomed = zoom > 1;
        zoom = newZoom;
        if (!wasZoomed && listener != null)
            listener.onZoomStateChanged(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
