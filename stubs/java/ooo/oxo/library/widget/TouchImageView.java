// Stand-in for the TouchImageView widget (ooo.oxo.library.widget), which no Maven registry serves.
// Written from this app's caller only (ImageViewFragment, where Glide loads into it and a click
// toggles full screen): an ImageView that fits its image, zooms by pinch or double tap, pans
// while zoomed, and still reports single taps as clicks.
package ooo.oxo.library.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private Matrix _zoom;
    private Matrix _drawMatrix;
    private float _scale = 1f;
    private ScaleGestureDetector _scaleDetector;
    private GestureDetector _gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _zoom = new Matrix();
        _drawMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = Math.max(1f, Math.min(MAX_SCALE, _scale * factor));
                factor = scale / _scale;
                _scale = scale;
                _zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                updateMatrix();
                return true;
            }
        });
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (_scale > 1f) {
                    _zoom.reset();
                    _scale = 1f;
                } else {
                    _zoom.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    _scale = DOUBLE_TAP_SCALE;
                }
                updateMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (_scale <= 1f)
                    return false;
                _zoom.postTranslate(-distanceX, -distanceY);
                updateMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the ImageView constructor before the fields are set.
        if (_zoom == null)
            return;
        _zoom.reset();
        _scale = 1f;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed or pinching, the parents (pager, pull-back layout) must not take the gesture.
        if ((_scale > 1f || event.getPointerCount() > 1) && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Fits the drawable into the view, applies the zoom on top and keeps the image over the
     * view's edges (centred along an axis where it is smaller than the view).
     */
    private void updateMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw <= 0 || vh <= 0)
            return;
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, vw, vh);
        _drawMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        _drawMatrix.postConcat(_zoom);

        RectF r = new RectF(src);
        _drawMatrix.mapRect(r);
        float dx = 0;
        float dy = 0;
        if (r.width() <= vw)
            dx = (vw - r.width()) / 2 - r.left;
        else if (r.left > 0)
            dx = -r.left;
        else if (r.right < vw)
            dx = vw - r.right;
        if (r.height() <= vh)
            dy = (vh - r.height()) / 2 - r.top;
        else if (r.top > 0)
            dy = -r.top;
        else if (r.bottom < vh)
            dy = vh - r.bottom;
        _zoom.postTranslate(dx, dy);
        _drawMatrix.postTranslate(dx, dy);
        setImageMatrix(_drawMatrix);
    }
}
