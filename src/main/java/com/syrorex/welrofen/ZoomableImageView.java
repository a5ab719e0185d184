/*
 * Displays an image that can be pinch-zoomed, double-tap zoomed and dragged, with every gesture
 * editing one Matrix that is then set as the image matrix. Each touch event goes to the double-tap
 * and pinch detectors, then to a one-finger drag handler. Every path calls fixTranslation to
 * centre or clamp the image before reapplying the matrix. Zoom stays between minScale and
 * maxScale, which fitToCenter resets from the view and drawable sizes.
 */
package com.syrorex.welrofen;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {

    /**
     * Holds only uniform scale plus translation, so the X scale entry read by getCurrentScale is
     * the whole zoom level.
     */
    private final Matrix matrix = new Matrix();
    private final float[] mValues = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private float minScale = 1f;
    private float maxScale = 4f;

    private final PointF lastTouch = new PointF();
    private boolean isDragging = false;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                toggleZoom(e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and the method returns true so the view keeps receiving
        // the rest of the gesture.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                isDragging = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // The pointer-count check keeps a pinch from also panning. Because pointer-up ends
                // dragging, the finger left after a pinch does not pan until a new down.
                if (isDragging && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastTouch.x;
                    float dy = event.getY() - lastTouch.y;
                    matrix.postTranslate(dx, dy);
                    fixTranslation();
                    setImageMatrix(matrix);
                    lastTouch.set(event.getX(), event.getY());
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
        }

        return true;
    }

    private void toggleZoom(float focusX, float focusY) {
        float currentScale = getCurrentScale();
        // Jumps to the far end of the range. With limits 1 and 4 the midpoint is 2.5, so scale 1
        // goes to 4 (factor 4) and scale 3 goes to 1 (factor 1/3).
        float targetScale = (currentScale < (minScale + maxScale) / 2)
                ? maxScale
                : minScale;

        float scaleFactor = targetScale / currentScale;
        matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        fixTranslation();
        setImageMatrix(matrix);
    }

    private float getCurrentScale() {
        matrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * An axis smaller than the view is centred, and a larger axis is pulled back so no gap shows
     * at an edge. In a 1000 px view, an image 600 wide at left 100 gets dx 100; one 1500 wide at
     * left 50 gets dx -50.
     */
    private void fixTranslation() {
        RectF rect = getMatrixRect();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float dx = 0, dy = 0;

        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else {
            if (rect.left > 0) dx = -rect.left;
            if (rect.right < viewWidth) dx = viewWidth - rect.right;
        }

        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else {
            if (rect.top > 0) dy = -rect.top;
            if (rect.bottom < viewHeight) dy = viewHeight - rect.bottom;
        }

        matrix.postTranslate(dx, dy);
    }

    private RectF getMatrixRect() {
        RectF rect = new RectF();
        if (getDrawable() == null) return rect;
        rect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Returns early on any zero size, so it must run after layout. A 2000x1000 image in a
     * 1080x1920 view gets scale min(0.54, 1.92) = 0.54 and is shifted 690 px down.
     */
    public void fitToCenter() {
        if (getDrawable() == null) return;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();
        if (drawableWidth == 0 || drawableHeight == 0 || viewWidth == 0 || viewHeight == 0) return;

        float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
        setImageMatrix(matrix);
        minScale = scale; // đảm bảo scale min = fit toàn bộ ảnh
        if (maxScale < scale) maxScale = scale * 4; // a small image keeps room to zoom past its fit
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float currentScale = getCurrentScale();
            float newScale = currentScale * scaleFactor;

            // Clamps the step rather than the result. At scale 3.5, a pinch factor of 1.5 would
            // give 5.25, so the factor becomes 4/3.5 and the zoom lands exactly on maxScale.
            if (newScale < minScale) scaleFactor = minScale / currentScale;
            if (newScale > maxScale) scaleFactor = maxScale / currentScale;

            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            setImageMatrix(matrix);
            return true;
        }
    }
}
