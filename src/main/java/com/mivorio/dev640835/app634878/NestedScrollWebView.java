/*
 * A WebView that takes part in nested scrolling, so a scrolling parent can consume part of each
 * vertical drag. The NestedScrollingChild methods forward to a NestedScrollingChildHelper created
 * in the constructors. onTouchEvent starts a nested scroll on touch-down, offers each move to the
 * parent before and after the view scrolls itself, and stops the nested scroll when the gesture
 * ends or the pointer count changes. nestedOffsetY and lastTouchY carry state between the events
 * of one gesture.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Web view that implements nested scrolling
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper nestedHelper;
    
    /**
     * These out arrays are reused by each move event. The pre-scroll call writes the parent's
     * consumed distance into scrollOffset and the view's window shift into scrollConsumed.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total distance the parent has moved this view during the current gesture, reset on each
     * touch-down.
     */
    private int nestedOffsetY;
    private int lastTouchY;

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedHelper();
    }

    private void initNestedHelper() {
        nestedHelper = new NestedScrollingChildHelper(this);
        // The helper must exist before this call, because the overridden setter forwards to it.
        this.setNestedScrollingEnabled(true);
    }

    // Nested scrolling methods

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The copy is taken before the incoming event is shifted in place by nestedOffsetY, and it
        // is recycled before returning.
        MotionEvent trackedEv = MotionEvent.obtain(ev);
        int action = MotionEventCompat.getActionMasked(ev);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int y = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);
        boolean returnValue = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                // tell parent views that we want to scroll and handle it ourselves
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // This is positive when the finger moves up; for example, moving from y 500 to y
                // 480 gives 20.
                int deltaY = lastTouchY - y;

                // Give the parent views the chance to handle movement
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    // The parent's share is removed from the move, so if the parent takes 8 of 20,
                    // the view has 12 left.
                    deltaY -= scrollOffset[1];
                    // track into new window coordinates
                    trackedEv.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                int oldY = getScrollY();
                // update the last touched position, accounting for scrolling by parents
                lastTouchY = y - scrollConsumed[1];

                // The view cannot scroll above 0, so the rest is passed to the parent as
                // unconsumed. At scrollY 5, a move of -12 scrolls the view by -5 and reports -7
                // unconsumed.
                int scrolledY = Math.max(0, oldY + deltaY);
                deltaY -= (scrolledY - oldY);

                // if the parent has not scrolled the distance required ourselves
                if (dispatchNestedScroll(0, scrolledY - oldY, 0, deltaY, scrollConsumed)) {
                    lastTouchY -= scrollConsumed[1];
                    trackedEv.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                // Moves pass the offset copy to WebView, while the other handled actions pass the
                // shifted original event.
                returnValue = super.onTouchEvent(trackedEv);
                break;

            // gesture ended or pointer count changed
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
            default:
                // Any other action is not passed to WebView and returns false.
                break;
        }

        trackedEv.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }
}
