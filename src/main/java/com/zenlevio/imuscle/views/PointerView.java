/*
 * Draws a white 1dp line diagonally across the view to a blue dot with a 5dp radius near the right
 * edge. draw(direction) chooses the diagonal, either from top-left down or from bottom-left up,
 * and asks for a redraw.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.zenlevio.imuscle.helpers.Utils;

public class PointerView extends View {
	
	public enum Direction {
		LEFT_TOP_RIGHT_BOTTOM,
		LEFT_BOTTOM_RIGHT_TOP
	};

	
	private Paint mLinePaint;
	private Paint mCirclePaint;
	
	private int mCircleRadius;
	
	private Direction mDirection = Direction.LEFT_TOP_RIGHT_BOTTOM;

	public PointerView(Context context) {
		super(context, null);
		
		mCircleRadius = Utils.convertDpToPixels(context, 5);
		
		mCirclePaint = new Paint();
		mCirclePaint.setColor(Color.parseColor("#6aa1cf"));
		mCirclePaint.setStyle(Paint.Style.FILL);
		mCirclePaint.setAntiAlias(true);
		
		mLinePaint = new Paint();
		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(Utils.convertDpToPixels(context, 1));
		mLinePaint.setAntiAlias(true);
		
	}
	
	public void draw(Direction direction) {
		mDirection = direction;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Point p0 = new Point(0, 0);
		// The dot's centre is inset by its radius from the right edge and from the far top or
		// bottom edge, so the whole dot stays inside the canvas.
		Point p1 = new Point(canvas.getWidth() - mCircleRadius, canvas.getHeight() - mCircleRadius);
		
		if (mDirection == Direction.LEFT_BOTTOM_RIGHT_TOP) {
			p0 = new Point(0, canvas.getHeight());
			p1 = new Point(canvas.getWidth() - mCircleRadius, mCircleRadius);
		}
		
		canvas.drawColor(Color.TRANSPARENT);
		
		canvas.drawLine(p0.x, p0.y, p1.x, p1.y, mLinePaint);
		canvas.drawCircle(p1.x, p1.y, mCircleRadius, mCirclePaint);
    }
}
