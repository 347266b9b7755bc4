package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial: the handle runs clockwise round a circle from the top, the minimum value at the top and the maximum
 * one full turn later. Dragging the handle reports each new value; the handle does not pass the top, so a drag
 * across it stays at the end it came from. Setting the value from code reports nothing.
 */
public class CircleControlView extends View {
    public interface CircleControlViewListener {
        void onValueChange(int value);
    }

    private Bitmap mHandleImage;
    private Bitmap mBackgroundImage;
    private int mMinValue = 0;
    private int mMaxValue = 100;
    private int mCurrentValue = 0;
    private int mHandleRadius;
    private boolean mDragging;
    private Paint mPaint;
    private CircleControlViewListener mListener;

    public CircleControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public void setHandleImage(Bitmap bitmap) {
        this.mHandleImage = bitmap;
        invalidate();
    }

    public void setBackgroundImage(Bitmap bitmap) {
        this.mBackgroundImage = bitmap;
        invalidate();
    }

    public void setMinValue(int value) {
        this.mMinValue = value;
        setCurrentValue(this.mCurrentValue);
    }

    public void setMaxValue(int value) {
        this.mMaxValue = value;
        setCurrentValue(this.mCurrentValue);
    }

    public void setHandleRadius(int radius) {
        this.mHandleRadius = radius;
        invalidate();
    }

    public void setCurrentValue(int value) {
        this.mCurrentValue = Math.max(this.mMinValue, Math.min(this.mMaxValue, value));
        invalidate();
    }

    public void setCircleControlViewListener(CircleControlViewListener listener) {
        this.mListener = listener;
    }

    /** The handle's angle in radians, clockwise from the top. */
    private double handleAngle() {
        int range = this.mMaxValue - this.mMinValue;
        if (range <= 0) {
            return 0;
        }
        return 2 * Math.PI * (this.mCurrentValue - this.mMinValue) / range;
    }

    private float handleX() {
        return getWidth() / 2f + (float)(this.mHandleRadius * Math.sin(handleAngle()));
    }

    private float handleY() {
        return getHeight() / 2f - (float)(this.mHandleRadius * Math.cos(handleAngle()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.mBackgroundImage != null) {
            canvas.drawBitmap(this.mBackgroundImage, (getWidth() - this.mBackgroundImage.getWidth()) / 2f,
                    (getHeight() - this.mBackgroundImage.getHeight()) / 2f, this.mPaint);
        }

        if (this.mHandleImage != null) {
            canvas.drawBitmap(this.mHandleImage, handleX() - this.mHandleImage.getWidth() / 2f,
                    handleY() - this.mHandleImage.getHeight() / 2f, this.mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // only a touch on the handle starts a drag
                float grab = this.mHandleImage != null ? Math.max(this.mHandleImage.getWidth(), this.mHandleImage.getHeight()) : this.mHandleRadius / 2f;
                this.mDragging = Math.hypot(event.getX() - handleX(), event.getY() - handleY()) <= grab;
                if (this.mDragging && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return this.mDragging;

            case MotionEvent.ACTION_MOVE:
                if (this.mDragging) {
                    dragTo(event.getX(), event.getY());
                }
                return this.mDragging;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = this.mDragging;
                this.mDragging = false;
                return wasDragging;
        }
        return false;
    }

    private void dragTo(float x, float y) {
        double angle = Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }

        int range = this.mMaxValue - this.mMinValue;
        int value = this.mMinValue + (int)Math.round(range * angle / (2 * Math.PI));

        // a jump of more than half the range is the handle crossing the top: keep it at the end it came from
        if (Math.abs(value - this.mCurrentValue) > range / 2) {
            value = this.mCurrentValue - this.mMinValue > range / 2 ? this.mMaxValue : this.mMinValue;
        }

        if (value != this.mCurrentValue) {
            this.mCurrentValue = value;
            invalidate();
            if (this.mListener != null) {
                this.mListener.onValueChange(value);
            }
        }
    }
}
