/*
 * Extends ViewPager with a flag that, when false, makes it refuse both to intercept and to handle
 * touch events, so swipes neither start nor continue.
 */
package com.lorledex.vkdrive.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class CustomViewPager extends ViewPager {
    /**
     * Read on every touch event, so a change takes effect at the next event.
     */
    private boolean _scrollEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        _scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return _scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return _scrollEnabled && super.onTouchEvent(ev);
    }
}
