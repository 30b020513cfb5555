/*
 * Fits a drawable or bitmap inside the view, then lets the user zoom from 1x to 5x of that fitted
 * size by pinch, double tap or click, and pan while zoomed. Every change passes through zoomAt or
 * the scroll handler into updateImage, which clamps the shared offsets left and top and rebuilds
 * one matrix. fit needs both an image and a nonzero size, so it runs after every image change and
 * every size change.
 */
package sk.welvelio.test1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomImageView extends ImageView {
    private static final float MAX_ZOOM = 5f;
    private static final float TAP_ZOOM = 2.25f;
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    private final Matrix transform = new Matrix();
    /**
     * Relative to fittedScale, so 1 means the whole image fits the view.
     */
    private float zoom = 1f;
    private float fittedScale;
    /**
     * Together with top, this is the drawn image's top-left corner in view pixels.
     */
    private float left;
    private float top;
    /**
     * Set when a second finger lands and cleared on down, up or cancel, so a pinch never also
     * toggles zoom or pans.
     */
    private boolean multiTouch;

    ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setFocusable(true);
        // A click carries no touch point, so it zooms around the view centre.
        setOnClickListener(view -> toggleZoom(getWidth() / 2f, getHeight() / 2f));
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is incremental per event, so multiplying builds the
                // running zoom; zoomAt clamps it.
                zoomAt(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // With quick scale off, a double tap reaches only onDoubleTap instead of starting a
        // drag-zoom.
        pinch.setQuickScaleEnabled(false);
        pinch.setStylusScaleEnabled(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Claiming the down event keeps GestureDetector delivering scrolls and double taps
                // for the gesture.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (!multiTouch) {
                    toggleZoom(event.getX(), event.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
                if (zoom <= 1f || multiTouch) {
                    return false;
                }
                // dx is the previous position minus the current one, so subtracting moves the
                // image with the finger.
                left -= dx;
                top -= dy;
                updateImage();
                return true;
            }
        });
        gestures.setIsLongpressEnabled(false);
    }

    void displayPhoto(int resId, String contentDescription) {
        setImageResource(resId);
        setContentDescription(contentDescription);
        fit();
    }

    void displayDocument(Bitmap bitmap, String contentDescription) {
        setImageBitmap(bitmap);
        setContentDescription(contentDescription);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // A 1000x500 image in a 400x400 view gives min(0.4, 0.8) = 0.4, drawn 400x200.
        fittedScale = Math.min(
                getWidth() / (float) drawable.getIntrinsicWidth(),
                getHeight() / (float) drawable.getIntrinsicHeight()
        );
        zoom = 1f;
        updateImage();
    }

    private void toggleZoom(float focusX, float focusY) {
        zoomAt(zoom > 1f ? 1f : TAP_ZOOM, focusX, focusY);
    }

    private void zoomAt(float targetZoom, float focusX, float focusY) {
        float nextZoom = Math.max(1f, Math.min(MAX_ZOOM, targetZoom));
        float factor = nextZoom / zoom;
        // Scaling the offset about the focus keeps the image point under it fixed: with left 0,
        // focus 100 and factor 2, left becomes -100.
        left = focusX + (left - focusX) * factor;
        top = focusY + (top - focusY) * factor;
        zoom = nextZoom;
        updateImage();
    }

    private void updateImage() {
        Drawable drawable = getDrawable();
        // fittedScale stays 0 until fit has run with a real size.
        if (drawable == null || fittedScale <= 0f) {
            return;
        }
        float scale = fittedScale * zoom;
        left = limitOffset(left, getWidth(), drawable.getIntrinsicWidth() * scale);
        top = limitOffset(top, getHeight(), drawable.getIntrinsicHeight() * scale);
        transform.setScale(scale, scale);
        transform.postTranslate(left, top);
        setImageMatrix(transform);
    }

    // Centers content smaller than the view, otherwise keeps the view covered.
    private static float limitOffset(float offset, int viewSize, float scaledSize) {
        float space = viewSize - scaledSize;
        if (space >= 0f) {
            return space / 2f;
        }
        // With a 400 view and an 800 image, space is -400, so -500 clamps to -400 and 50 to 0,
        // leaving no gap.
        return Math.max(space, Math.min(0f, offset));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
            // While zoomed, drags belong to the image for panning.
            if (zoom > 1f) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            multiTouch = true;
            // Pinch always belongs to the image, even before Android reports it as a scale.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            multiTouch = false;
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Consuming every event keeps the rest of the gesture coming here, so both detectors see
        // it through to its end.
        return true;
    }
}
