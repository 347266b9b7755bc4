/*
 * Draws a white filled triangle whose tip is the point passed to drawArrowAtPoint and whose base
 * lies along the view's bottom edge; until a point is given, nothing is drawn.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/** The strip above the sets editor: a notch pointing up at the selected exercise. */
public class WorkoutEditArrowView extends View {
    private Paint mPaint;
    private Path mPath;
    private Point mPoint;

    public WorkoutEditArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mPaint.setColor(Color.WHITE);
        this.mPaint.setStyle(Paint.Style.FILL);
        this.mPath = new Path();
    }

    /**
     * Keeps the given Point object itself, so later changes to it take effect at the next redraw.
     */
    public void drawArrowAtPoint(Point p) {
        this.mPoint = p;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.mPoint == null) {
            return;
        }

        int height = getHeight();
        this.mPath.reset();
        // The base is twice the view's height wide: with a height of 20 and the tip at (100, 0),
        // the corners are (120, 20) and (80, 20).
        this.mPath.moveTo(this.mPoint.x, this.mPoint.y);
        this.mPath.lineTo(this.mPoint.x + height, height);
        this.mPath.lineTo(this.mPoint.x - height, height);
        this.mPath.close();
        canvas.drawPath(this.mPath, this.mPaint);
    }
}
