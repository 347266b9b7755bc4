/*
 * Detects the end of a scroll by polling. startScrollerTask records the offset, and every 100 ms
 * the task compares the current offset with the last one. While they differ it re-posts itself;
 * once they match it calls the listener and stops.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/** A HorizontalScrollView that, once told the finger is up, reports when its scrolling has come to rest. */
public class EventHorizontalScrollView extends HorizontalScrollView {
    private static final int CHECK_DELAY = 100;

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    private OnScrollStoppedListener mListener;
    private int mLastScrollX;
    private Runnable mScrollerTask;

    public EventHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mScrollerTask = new Runnable() {
            @Override
            public void run() {
                // If nothing moved before the first check, the listener is still called, 100 ms
                // after the start.
                if (getScrollX() == EventHorizontalScrollView.this.mLastScrollX) {
                    if (EventHorizontalScrollView.this.mListener != null) {
                        EventHorizontalScrollView.this.mListener.onScrollStopped();
                    }
                } else {
                    EventHorizontalScrollView.this.mLastScrollX = getScrollX();
                    postDelayed(EventHorizontalScrollView.this.mScrollerTask, CHECK_DELAY);
                }
            }
        };
    }

    public void startScrollerTask() {
        this.mLastScrollX = getScrollX();
        // Removing any pending check first keeps a single polling chain, even when the start is
        // called on every finger lift.
        removeCallbacks(this.mScrollerTask);
        postDelayed(this.mScrollerTask, CHECK_DELAY);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        this.mListener = listener;
    }
}
