/*
 * Splash screen with a background image, a logo and a progress bar. After the normal layout pass,
 * onLayout picks the portrait or landscape image from the view's shape and positions it by hand.
 * The logo is shown in portrait and hidden in landscape.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.the3d4medical.imuscle2.smartphones.R;

public class SplashView extends FrameLayout {
	private Context mContext;
	private ImageView mImageView;
	private ImageView mLogoView;
	private ProgressBar mProgressBar;

	
	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.splash, this);
		
		mImageView = (ImageView) view.findViewById(R.id.imageView);	
		mLogoView = (ImageView) view.findViewById(R.id.logo);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
	}
	
	public void setProgressBarVisible(boolean visible) {
		if (visible)
			mProgressBar.setVisibility(View.VISIBLE);
		else
			mProgressBar.setVisibility(View.INVISIBLE);
	}
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int width = r - l;
        final int height = b - t;
        Log.v("iMuscle 2", "width "+width+" height "+height);
        
        Drawable draw = getResources().getDrawable(R.drawable.splash_land);
        
        // Portrait branch: the image width h is 75% of the height and centred horizontally, which
        // can overflow the sides; for example, 480x800 gives h 600 and tx -60.
        if (width < height) {
        	draw = getResources().getDrawable(R.drawable.splash_portrait);
        	int h = (int) (height * (float)0.75);
        	int ty = 0;
        	int tx = (width - h) / 2;
        	int ih = height;

        	// Image narrower than the view: fill the width and center vertically
        	if (h < width) {
        		// Example 720x800: h 600 is below 720, so the image becomes 720 wide and 960 tall
        		// (720/0.75), with ty -80.
        		h = width;
        		tx = 0;

        		ih = (int) (width / 0.75f);
        		ty = (height - ih) / 2;
        	}

        	
        	mImageView.layout(tx, ty, tx+h, ty+ih);
        	
        	mLogoView.setVisibility(View.VISIBLE);
        } else {
        	// Landscape: the image is 90% of the height wide, full height, and centred; for
        	// example, 800x480 gives w 432 and l1 184.
        	int w = (int) (height * (float)0.9);
        	int l1 = (width - w) / 2;

        	mImageView.layout(l1, 0, l1+w, height);
        	
        	mLogoView.setVisibility(View.INVISIBLE); 
        }
    	mImageView.setImageDrawable(draw);
    }		
}
