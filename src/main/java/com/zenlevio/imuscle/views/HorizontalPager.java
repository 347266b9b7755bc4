/*
 * Lays children one page width apart and changes page by scrolling the pager itself. A horizontal
 * drag past the touch slop is taken from the children in onInterceptTouchEvent and followed in
 * onTouchEvent. On release, a fast fling steps one page from the current one; otherwise the pager
 * picks the page whose middle is nearest. Snaps run a Scroller stepped by mScrollRunnable on each
 * animation frame. mNextScreen holds the target until settle commits it to mCurrentScreen and
 * calls the listener.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, one page as wide as the pager (a narrower child is centred in its page). A swipe moves to
 * the next or previous page, a slow drag to the page mostly shown; the listener hears the page it settles on
 * when that page is a new one. setCurrentScreen clamps to the pages there are.
 */
public class HorizontalPager extends ViewGroup {
    private static final int SNAP_DURATION = 400;

    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mFlingVelocity;
    private int mCurrentScreen;
    private int mNextScreen = -1;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;
    private OnScreenSwitchListener mListener;

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (HorizontalPager.this.mScroller.computeScrollOffset()) {
                scrollTo(HorizontalPager.this.mScroller.getCurrX(), 0);
                postOnAnimation(this);
            } else {
                settle();
            }
        }
    };

    public HorizontalPager(Context context) {
        super(context);

        this.mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.mTouchSlop = configuration.getScaledTouchSlop();
        // The threshold is four times the platform's minimum fling velocity, so only a clearly
        // fast swipe changes page regardless of distance.
        this.mFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        this.mListener = listener;
    }

    public void setCurrentScreen(int screen, boolean animate) {
        // With no children the upper bound is -1, and max then gives 0.
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));

        if (animate) {
            snapToScreen(screen);
        } else {
            // A jump cancels any running snap first, so that snap's runnable cannot scroll back or
            // settle on its old target later.
            this.mScroller.forceFinished(true);
            removeCallbacks(this.mScrollRunnable);
            scrollTo(screen * getWidth(), 0);
            // mNextScreen is set before settle so that a jump reports a new page just as a
            // finished snap would.
            this.mNextScreen = screen;
            settle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with the pager's own specs, so a child can come out narrower than
        // a page.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child gets a page-wide slot and is centred in it. For example, with width 400
            // and a child 300 wide, page 2 starts at 800 and the child at 850.
            int left = i * width + (width - child.getMeasuredWidth()) / 2;
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize while idle keeps the same page in view by recomputing the offset for the new
        // width. During a snap the scroller is left to finish its course.
        if (this.mScroller.isFinished()) {
            scrollTo(this.mCurrentScreen * w, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.mDownX = ev.getX();
                this.mLastX = ev.getX();
                // a touch during a snap catches the pages
                this.mDragging = !this.mScroller.isFinished();
                break;

            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel counts, so vertical gestures stay with the children.
                // mLastX is reset when the slop is crossed so the slop distance itself is not
                // scrolled.
                if (!this.mDragging && Math.abs(ev.getX() - this.mDownX) > this.mTouchSlop) {
                    this.mDragging = true;
                    this.mLastX = ev.getX();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.mDragging = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the children; it then arrives in
        // onTouchEvent.
        return this.mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is obtained here and released in endDrag, so each gesture collects its own
        // velocity samples.
        if (this.mVelocityTracker == null) {
            this.mVelocityTracker = VelocityTracker.obtain();
        }
        this.mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.mScroller.forceFinished(true);
                removeCallbacks(this.mScrollRunnable);
                this.mDownX = ev.getX();
                this.mLastX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!this.mDragging && Math.abs(ev.getX() - this.mDownX) > this.mTouchSlop) {
                    this.mDragging = true;
                    this.mLastX = ev.getX();
                }
                if (this.mDragging) {
                    int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                    // The scroll moves opposite to the finger and is clamped to the range 0 to
                    // (children - 1) * width, so a drag cannot go past the first or last page.
                    int x = getScrollX() + (int)(this.mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
                    this.mLastX = ev.getX();
                }
                break;

            case MotionEvent.ACTION_UP:
                this.mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = this.mVelocityTracker.getXVelocity();
                // The nearest page is found by the middle of the view. For example, with width
                // 400, scroll 620 gives (620 + 200) / 400 = 2, and scroll 590 gives 1.
                int page = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : this.mCurrentScreen;

                // Positive velocity means the finger moved right, which goes back one page. The
                // step counts from mCurrentScreen, not from the dragged position, and
                // setCurrentScreen clamps it at either end.
                if (velocity > this.mFlingVelocity) {
                    page = this.mCurrentScreen - 1;
                } else if (velocity < -this.mFlingVelocity) {
                    page = this.mCurrentScreen + 1;
                }

                setCurrentScreen(page, true);
                endDrag();
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back to the page it started on.
                setCurrentScreen(this.mCurrentScreen, true);
                endDrag();
                break;
        }
        return true;
    }

    private void endDrag() {
        this.mDragging = false;
        this.mVelocityTracker.recycle();
        this.mVelocityTracker = null;
    }

    private void snapToScreen(int screen) {
        this.mNextScreen = screen;
        this.mScroller.forceFinished(true);
        removeCallbacks(this.mScrollRunnable);
        // The scroll starts from the current offset, so a snap interrupted halfway heads to the
        // new target over the full 400 ms.
        this.mScroller.startScroll(getScrollX(), 0, screen * getWidth() - getScrollX(), 0, SNAP_DURATION);
        postOnAnimation(this.mScrollRunnable);
    }

    private void settle() {
        // -1 means no target is pending, so calling settle again after a snap reports nothing.
        if (this.mNextScreen == -1) {
            return;
        }

        int screen = this.mNextScreen;
        this.mNextScreen = -1;
        // Landing back on the current page clears the target without calling the listener.
        if (screen != this.mCurrentScreen) {
            this.mCurrentScreen = screen;
            if (this.mListener != null) {
                this.mListener.onScreenSwitched(screen);
            }
        }
    }
}
