/*
 * Drag-to-reorder runs on top of ListView's own touch handling. While in edit mode,
 * onInterceptTouchEvent and onTouchEvent both pass each event to handleDrag and fall back to
 * ListView only when it declines. ACTION_DOWN records the row under the finger. A move past the
 * touch slop calls startDrag, which snapshots that row into a bitmap and cancels the list's own
 * gesture. dragTo then tracks the finger and scrolls near the edges, and dispatchDraw paints the
 * bitmap under the finger. UP or CANCEL runs stopDrag, which picks the target row and informs the
 * listeners. mDragView is non-null only while a drag is under way.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place while it is in edit mode: a vertical drag that starts on a
 * row lifts it (a copy of it follows the finger) and releasing it over another row reports
 * drop(from, to); the listener hears the drag start and finish with the row's view. Outside edit mode it is a
 * plain ListView.
 */
public class TouchListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    public interface TouchListViewListener {
        void onDragStarted(View view);
        void onDragFinished(View view);
    }

    private DropListener mDropListener;
    private TouchListViewListener mListener;
    private boolean mEditMode;
    /**
     * The scaled touch slop is used twice: as the vertical distance a press must move to become a
     * drag, and as the pixels scrolled per move event near an edge.
     */
    private int mTouchSlop;

    /**
     * Holds the Y of the ACTION_DOWN, with mDownPosition as the adapter position under it. That
     * position is INVALID_POSITION when the press missed every row or a drag has already taken it
     * over.
     */
    private int mDownY;
    private int mDownPosition = INVALID_POSITION;
    private View mDragView;
    private Bitmap mDragBitmap;
    private int mDragPosition;
    private int mDragY;
    /**
     * The distance from the lifted row's top to the press point, so the copy keeps the same spot
     * under the finger. Example: a press at y=130 on a row whose top is at 100 gives 30; with the
     * finger at 200, the copy's top is drawn at 170.
     */
    private int mDragOffset;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        this.mDropListener = listener;
    }

    public void setTouchListViewListener(TouchListViewListener listener) {
        this.mListener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.mEditMode = editMode;
        // Leaving edit mode mid-drag ends the drag without a drop, so no drop(from, to) is
        // reported.
        if (!editMode && this.mDragView != null) {
            stopDrag(false, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here takes the gesture away from the row views, so the list itself
        // receives the remaining moves.
        if (this.mEditMode && handleDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.mEditMode && handleDrag(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Returns true when the event belongs to a drag. */
    private boolean handleDrag(MotionEvent ev) {
        int y = (int)ev.getY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a fresh press is recorded; a DOWN during a drag leaves the drag's state
                // alone.
                if (this.mDragView == null) {
                    this.mDownY = y;
                    this.mDownPosition = pointToPosition((int)ev.getX(), y);
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (this.mDragView == null) {
                    // Example: with a slop of 16 px and a press at y=100, nothing happens until a
                    // move reaches y=117 or y=83.
                    if (this.mDownPosition == INVALID_POSITION || Math.abs(y - this.mDownY) <= this.mTouchSlop) {
                        return false;
                    }
                    startDrag();

                    // the list forgets the touch it had begun
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    // obtain makes a copy, so the caller's event is untouched; the copy is
                    // recycled right after ListView has seen the cancel.
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                dragTo(y);
                return true;

            case MotionEvent.ACTION_UP:
                if (this.mDragView == null) {
                    return false;
                }
                stopDrag(true, y);
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (this.mDragView == null) {
                    return false;
                }
                stopDrag(false, y);
                return true;
        }
        return false;
    }

    private void startDrag() {
        this.mDragPosition = this.mDownPosition;
        this.mDownPosition = INVALID_POSITION;
        // The child index is the adapter position minus the first visible position: position 12
        // with 10 at the top is child 2.
        this.mDragView = getChildAt(this.mDragPosition - getFirstVisiblePosition());
        this.mDragOffset = this.mDownY - this.mDragView.getTop();

        if (this.mListener != null) {
            this.mListener.onDragStarted(this.mDragView);
        }

        // The row is drawn into an ARGB_8888 bitmap, 4 bytes per pixel, which stopDrag recycles.
        this.mDragBitmap = Bitmap.createBitmap(this.mDragView.getWidth(), this.mDragView.getHeight(), Bitmap.Config.ARGB_8888);
        this.mDragView.draw(new Canvas(this.mDragBitmap));

        // Stops parents, such as a scrolling container, from taking the gesture while the row is
        // lifted.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void dragTo(int y) {
        this.mDragY = y;

        // near the top or bottom edge the list scrolls on under the row
        int edge = getHeight() / 6;
        // The edge zones are a sixth of the height. On a 600 px list, y below 100 or above 500
        // scrolls by one slop per move event, so scrolling stops when the finger stops moving.
        if (y < edge) {
            scrollListBy(-this.mTouchSlop);
        } else if (y > getHeight() - edge) {
            scrollListBy(this.mTouchSlop);
        }

        // Redraws so that dispatchDraw paints the copy at the new mDragY.
        invalidate();
    }

    private void stopDrag(boolean drop, int y) {
        View view = this.mDragView;
        int from = this.mDragPosition;
        // The target is the row under the list's horizontal centre at the release y. Off the rows,
        // a y above the top gives the first visible position, and anything else (below the last
        // row or in a gap) gives the last visible one.
        int to = pointToPosition(getWidth() / 2, y);
        if (to == INVALID_POSITION) {
            to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }

        this.mDragView = null;
        // The bitmap is freed before the listeners run; invalidate then redraws without the copy,
        // because mDragBitmap is null.
        this.mDragBitmap.recycle();
        this.mDragBitmap = null;
        invalidate();

        if (this.mListener != null) {
            this.mListener.onDragFinished(view);
        }

        // A release on the original row, a cancel, or a missing listener reports nothing.
        if (drop && from != to && this.mDropListener != null) {
            this.mDropListener.drop(from, to);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (this.mDragBitmap != null) {
            // Drawn after the children so the copy floats over them, at x 0 with its top at mDragY
            // - mDragOffset.
            canvas.drawBitmap(this.mDragBitmap, 0, this.mDragY - this.mDragOffset, null);
        }
    }
}
