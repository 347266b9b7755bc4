/*
 * Draws a filled circle with a short title centred on it. setTitle, setTextColor and setBadgeColor
 * each change the text or a paint and call invalidate, so onDraw repaints with the new values.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import com.zenlevio.imuscle.helpers.Utils;

public class BadgeView extends View
{
    private String mTitle;

    private Paint mCirclePaint;
    private Paint mTextPaint;

    public BadgeView(Context context)
    {
        super(context, null);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(Color.GREEN);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);

        mTextPaint = new Paint();
        // The text size is 10dp converted to pixels, so it scales with screen density.
        mTextPaint.setTextSize(Utils.convertDpToPixels(context, 10));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
    }

    public void setTitle(String title)
    {
        mTitle = title;
        invalidate();
    }

    public void setTextColor(int color)
    {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setBadgeColor(int color)
    {
        mCirclePaint.setColor(color);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.TRANSPARENT);
        // The radius is half the width, so the circle fills a square view; if the view is wider
        // than it is tall, the top and bottom of the circle are cut off.
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, mCirclePaint);

        Rect rect = new Rect();
        mTextPaint.getTextBounds(mTitle, 0, mTitle.length(), rect);
        // The baseline sits one text-bounds height above the bottom edge. For a 40px-tall view and
        // a title 10px high, the text is drawn with its baseline at y=30.
        canvas.drawText(mTitle, canvas.getWidth()/2, canvas.getHeight()-rect.height(), mTextPaint);
    }
}
