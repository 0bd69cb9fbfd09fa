// Stand-in for the PullBackLayout widget (ooo.oxo.library.widget), which no Maven registry serves.
// Written from this app's callers only (PhotoViewActivity, ImageViewFragment and the subclass
// com.lorledex.vkdrive.view.PullBackLayoutVertical): the single child can be dragged down; the
// callback hears the drag's start, its progress (0 at rest, 1 at the layout's full height), and
// whether the release closes (far or fast enough down) or cancels (the child slides back).
package ooo.oxo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullBackLayout extends FrameLayout {

    public interface Callback {
        void onPullStart();

        void onPull(float progress);

        void onPullCancel();

        void onPullComplete();
    }

    private final ViewDragHelper _dragger;
    private final int _minimumFlingVelocity;
    private Callback _callback;

    public PullBackLayout(Context context) {
        this(context, null);
    }

    public PullBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _dragger = ViewDragHelper.create(this, new DragCallback());
        _minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setCallback(Callback callback) {
        _callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return _dragger.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _dragger.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (_dragger.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return true;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(0, top);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (_callback != null)
                _callback.onPullStart();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (_callback != null && getHeight() > 0)
                _callback.onPull(Math.min(1f, (float) top / getHeight()));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean close = releasedChild.getTop() > getHeight() / 6 || yvel > _minimumFlingVelocity;
            if (close) {
                if (_callback != null)
                    _callback.onPullComplete();
            } else {
                if (_callback != null)
                    _callback.onPullCancel();
                _dragger.settleCapturedViewAt(0, 0);
                invalidate();
            }
        }
    }
}
