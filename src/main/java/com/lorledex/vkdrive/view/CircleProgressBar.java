/*
 * Draws a circular progress indicator as a custom View. onDraw fits a ring inside the padding,
 * then strokes an arc whose sweep comes from _progress or, when indeterminate, a fixed quarter arc
 * whose start comes from _rotation. Two ValueAnimators feed those fields and call invalidate on
 * each frame. The rotation animator repeats endlessly, so it is started and stopped with
 * indeterminate mode and with attaching to and detaching from the window.
 */
package com.lorledex.vkdrive.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lorledex.vkdrive.R;

/**
 * Round progress indicator in the accent colour: a faint ring with an arc over it growing
 * clockwise from the top for progress 0 to 100. When indeterminate, a quarter arc turns round
 * instead.
 */
public class CircleProgressBar extends View {
    /**
     * The progress value that fills the whole circle.
     */
    private static final int MAX = 100;

    private final Paint _paintTrack;
    private final Paint _paintProgress;
    private final RectF _rect = new RectF();

    private float _progress = 0;
    private boolean _indeterminate = false;
    private float _rotation = 0;

    private ValueAnimator _progressAnimator;
    private ValueAnimator _rotationAnimator;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        _paintTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintTrack.setStyle(Paint.Style.STROKE);
        _paintTrack.setStrokeWidth(stroke);
        // Keeps the accent's RGB and replaces its alpha with 0x40 of 0xFF, a roughly
        // quarter-opaque track.
        _paintTrack.setColor(color & 0x00FFFFFF | 0x40000000);

        _paintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintProgress.setStyle(Paint.Style.STROKE);
        _paintProgress.setStrokeWidth(stroke);
        _paintProgress.setStrokeCap(Paint.Cap.ROUND);
        _paintProgress.setColor(color);
    }

    public void setProgress(int progress) {
        if (_progressAnimator != null) {
            // A running animation would otherwise overwrite the value set here on its next frame.
            _progressAnimator.cancel();
        }
        _progress = progress;
        invalidate();
    }

    /**
     * Moves the arc smoothly from the shown progress to the new one.
     */
    public void setProgressAnimate(int progress) {
        if (_progressAnimator != null) {
            _progressAnimator.cancel();
        }
        // Starts from the value currently drawn, even mid-animation, so a new target moves on
        // without a jump over 300 ms.
        _progressAnimator = ValueAnimator.ofFloat(_progress, progress);
        _progressAnimator.setDuration(300);
        _progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        _progressAnimator.start();
    }

    public void setIndeterminate(boolean indeterminate) {
        _indeterminate = indeterminate;
        if (indeterminate) {
            startRotation();
        } else {
            stopRotation();
        }
        invalidate();
    }

    private void startRotation() {
        if (_rotationAnimator != null) {
            // If the animator is already running, a second call does not stack another one.
            return;
        }
        // One full turn per second, linear, repeated without end.
        _rotationAnimator = ValueAnimator.ofFloat(0, 360);
        _rotationAnimator.setDuration(1000);
        _rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        _rotationAnimator.setInterpolator(new LinearInterpolator());
        _rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _rotation = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        _rotationAnimator.start();
    }

    private void stopRotation() {
        if (_rotationAnimator != null) {
            _rotationAnimator.cancel();
            _rotationAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the rotation that onDetachedFromWindow stopped, once the view is attached
        // again.
        if (_indeterminate) {
            startRotation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The endless rotation would otherwise keep running for a view no longer shown.
        stopRotation();
        if (_progressAnimator != null) {
            _progressAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = _paintProgress.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius shrinks by half the stroke so the stroke stays inside: a 48-pixel square with
        // a 6-pixel stroke gives radius 21, with the outer edge at 24.
        float radius = Math.min(width, height) / 2 - half;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        _rect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawOval(_rect, _paintTrack);
        if (_indeterminate) {
            // drawArc measures angles from 3 o'clock, so -90 is 12 o'clock. The 90-degree arc
            // starts there and moves round with _rotation.
            canvas.drawArc(_rect, _rotation - 90, 90, false, _paintProgress);
        } else {
            // Progress 25 gives a sweep of 360 * 25 / 100 = 90 degrees, a quarter circle clockwise
            // from the top.
            canvas.drawArc(_rect, -90, 360 * _progress / MAX, false, _paintProgress);
        }
    }
}
