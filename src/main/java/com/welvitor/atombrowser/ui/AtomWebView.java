/*
 * A WebView that takes part in nested scrolling as a child and reports its scroll and touch events
 * to one listener. Each touch event is offered to the listener first. Otherwise a copy is shifted
 * by how far the parent has moved this view and passed to the page, and its vertical motion is
 * shared with the parent before and after the page scrolls. Every scroll change is forwarded at
 * once and restarts a 100 ms timer; when the timer runs out, the listener is told that scrolling
 * has settled. Nested-scrolling calls go to NestedScrollingChildHelper, which keeps the parent and
 * the enabled state.
 */
package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class AtomWebView extends WebView implements NestedScrollingChild {

    /**
     * View-local y of the previous touch sample, in the frame the view has after any shift by the
     * parent, so MOVE deltas stay consistent.
     */
    private int lastTouchY;

    /**
     * Total vertical shift the parent has applied to this view during the current gesture. It is
     * added to each copied event so the page sees coordinates in the gesture's starting frame.
     */
    private int nestedScrollOffset;

    /**
     * Filled by the helper with how far this view moved in its window. It is reused for every MOVE
     * event.
     */
    private final int[] scrollOffset = new int[2];

    /**
     * Filled with the parent's consumed dx and dy during pre-scroll; index 1 is the vertical part.
     */
    private final int[] scrollConsumed = new int[2];

    private NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);

    private AtomWebViewScrollListener scrollListener;

    /**
     * Reports that no scroll change has arrived for a while.
     */
    private final Runnable scrollSettledTask = () -> {
        if (scrollListener != null) {
            scrollListener.onScrollSettled();
        }
    };

    /**
     * Scroll and touch events of the page, for the fragment that shows it.
     */
    public interface AtomWebViewScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);

        /**
         * Returning true consumes the event before the page sees it.
         */
        boolean onTouch(MotionEvent e);

        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);

        void onScrollSettled();
    }

    public AtomWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public AtomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    public void setOnScrollChangedListener(AtomWebViewScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
            // Settled once 100 ms pass with no further scroll change.
            removeCallbacks(scrollSettledTask);
            // Removing the task first keeps at most one pending. Changes at 0, 40 and 80 ms give a
            // single onScrollSettled at about 180 ms.
            postDelayed(scrollSettledTask, 100);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (scrollListener != null) {
            scrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollListener != null && scrollListener.onTouch(event)) {
            return true;
        }
        // A copy is used because offsetLocation below changes the event, and the caller's event
        // must stay as it was. The copy is recycled at the end.
        MotionEvent currentEvent = MotionEvent.obtain(event);
        final int actionMasked = MotionEventCompat.getActionMasked(currentEvent);
        boolean answer;

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no accumulated shift.
            nestedScrollOffset = 0;
        }

        final int y = (int) currentEvent.getY();
        currentEvent.offsetLocation(0, nestedScrollOffset);
        switch (actionMasked) {
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastTouchY - y;

                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Only what the parent left unconsumed goes on as deltaY.
                    deltaY -= scrollConsumed[1];
                    // If the parent moved this view by -20 px, scrollOffset[1] is -20 and
                    // lastTouchY becomes y + 20, the position a still finger now has in the moved
                    // view.
                    lastTouchY = y - scrollOffset[1];
                    currentEvent.offsetLocation(0, -scrollOffset[1]);
                    nestedScrollOffset += scrollOffset[1];
                }

                answer = super.onTouchEvent(currentEvent);

                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    currentEvent.offsetLocation(0, scrollOffset[1]);
                    nestedScrollOffset += scrollOffset[1];
                    lastTouchY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_DOWN:
                answer = super.onTouchEvent(currentEvent);
                lastTouchY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            default:
                answer = super.onTouchEvent(currentEvent);
                // Any action other than DOWN or MOVE, such as UP or CANCEL, ends the nested
                // scroll.
                stopNestedScroll();
                break;
        }

        currentEvent.recycle();
        return answer;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
