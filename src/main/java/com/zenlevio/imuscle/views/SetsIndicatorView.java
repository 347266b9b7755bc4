/*
 * Draws a row of mCount dot bitmaps from the left edge, centred vertically, with the dot at
 * mCurrentIndex drawn using the active bitmap; each setter invalidates to force a redraw.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zenlevio.imuscle.helpers.Utils;

public class SetsIndicatorView extends View {
	private int mCount = 0;
	private int mCurrentIndex = 0;
	private Bitmap mDot;
	private Bitmap mDotActive;
	private Context mContext;

	public SetsIndicatorView(Context context) {
		super(context, null);
		mContext = context;
	}

	public SetsIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public void setCount(int count) {
		mCount = count;
		invalidate();
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
		invalidate();
	}

	public void setBitmaps(Bitmap dot, Bitmap dotActive) {
		mDot = dot;
		mDotActive = dotActive;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until setBitmaps has supplied both bitmaps.
		if (mDot == null || mDotActive == null) return;
		
		int top = (canvas.getHeight() - mDot.getHeight()) / 2;
		int left = 0;
		
		for (int i = 0; i < mCount; i++) {
			if (i == mCurrentIndex) {
				canvas.drawBitmap(mDotActive, left, top, null);
			} else {
				canvas.drawBitmap(mDot, left, top, null);
			}
			// Each slot is the normal dot's width plus 5 dp; an index outside 0..mCount-1 leaves
			// every dot plain.
			left += mDot.getWidth() + Utils.convertDpToPixels(mContext, 5);
		}
	}
}
