/*
 * Keeps a ViewPager from paging whenever a registered listener says scrolling is off, and
 * otherwise claims a drag only when one move jumps more than 20 pixels sideways. Each move within
 * the threshold resets the reference x, so a slow drag never reaches 20.
 */
package com.talvifen.doorapp.view.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {

    private float lastX;

    private NoScrollListener mNoScrollListener;

    public void setOnNoScrollListener(NoScrollListener mNoScrollListener) {
        this.mNoScrollListener = mNoScrollListener;
    }

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When the listener reports no-scroll, the method returns before any x tracking or super
        // call, so no touch is intercepted.
        if (mNoScrollListener != null) {
            if (mNoScrollListener.isNoScroll()) {
                return false;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The threshold compares against the last recorded x, not the down point. For
                // example, down at 100, then moves to 115 and 130, updates lastX each time and
                // never intercepts. A single jump from 130 to 155 (25 px) does intercept.
                // Returning true here skips the super call.
                if (event.getX() - lastX > 20) {
                    return true;
                } else if (event.getX() - lastX < -20) {
                    return true;
                } else {
                    lastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // The super call keeps ViewPager's own touch state current. Any IllegalArgumentException
        // is printed, and the method still returns false, so interception comes only from the
        // 20-pixel rule.
        try {
            super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return false;
    }

    public interface NoScrollListener {
        boolean isNoScroll();
    }
}
