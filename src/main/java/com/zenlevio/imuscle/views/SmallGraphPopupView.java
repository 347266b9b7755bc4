/*
 * Small popup with a title and an arrow that points up or down, created in code through its single
 * Context constructor. getTextWidth lets a caller size or place the popup from the title text.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;

public class SmallGraphPopupView extends FrameLayout {
	private Context mContext;
	private TextView mTitleView;
	private ImageView mArrowUpView;
	private ImageView mArrowDownView;

	
	public SmallGraphPopupView(Context context) {
		super(context, null);

		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.small_popup, this);
		
		mTitleView = (TextView) view.findViewById(R.id.title);	
		
		mArrowUpView = (ImageView) view.findViewById(R.id.arrow_up);
		mArrowDownView = (ImageView) view.findViewById(R.id.arrow_down);
	}

	public void setText(String text) {
		mTitleView.setText(text);
		// Requests a new layout so the popup can resize to the new text.
		mTitleView.requestLayout();
	}
	
	public void setArrowDirection(boolean down) {
		if (down) {
			mArrowDownView.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the hidden arrow's space in the layout.
			mArrowUpView.setVisibility(View.INVISIBLE);
		} else {
			mArrowDownView.setVisibility(View.INVISIBLE);
			mArrowUpView.setVisibility(View.VISIBLE);
		}
	}
	
	public int getTextWidth() {
		Rect r = new Rect();
		// Measures with a fresh Paint set to the title's text size and the bold default typeface,
		// not the TextView's own paint; the result is the tight bounding width of the glyphs in
		// pixels.
		Paint textPaint = new Paint();
		textPaint.setTextSize(mTitleView.getTextSize());
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.getTextBounds(mTitleView.getText().toString(),0, mTitleView.getText().toString().length(),r);
		return r.width();
	}
}
