/*
 * Shows a slide-in prompt asking the user to rate the app, gated by values kept in the default
 * SharedPreferences. Each showInView call counts one run, and once the counter exceeds the
 * configured count the view is added to the host after two seconds with a slide animation,
 * optionally hiding itself later. The No and Now buttons set the shown flag so the prompt never
 * returns, while Later and the auto-hide reset the counter so counting starts over. Now also opens
 * the store's details page for the app id.
 */
package com.zenlevio.imuscle.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenlevio.imuscle.animations.MoveXAnimation;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

public class RateView extends FrameLayout {

	private Context mContext;
	private View mView;
	private Button mNoButton;
	private Button mLaterButton;
	private Button mNowButton;
	
	private ViewGroup mMainView;
	
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor prefEditor;
	
	private boolean isVisible;
	
	public static final String KEY_PREF_RATE_SHOWN = "rate_alert_shown"; // true if we already asked to rate the app. After rating/canceling/etc, we won't show the dialog
	public static final String KEY_PREF_RATE_COUNT = "rate_alert_count"; // number of times need to run the app before showing notification
	public static final String KEY_PREF_RATE_COUNTER = "rate_alert_counter"; // number of runs
	
	/**
	 * Empty until setAppId is called; it is appended to the store details URI when Now is pressed.
	 */
	private String mAppId;
	
	public RateView(Context context) {
		super(context);
		mContext = context;
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = layoutInflater.inflate(R.layout.rate, this);

		mNoButton = (Button)mView.findViewById(R.id.no_button);
		mNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefEditor.putBoolean(KEY_PREF_RATE_SHOWN, true);
				prefEditor.commit();
				RateView.this.hide(true);
			}
		});
		
		mLaterButton = (Button)mView.findViewById(R.id.later_button);
		mLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counter back to 0, so the prompt waits for another full count of runs.
				prefEditor.putInt(KEY_PREF_RATE_COUNTER, 0);
				prefEditor.commit();
				RateView.this.hide(true);
			}
		});
		
		mNowButton = (Button)mView.findViewById(R.id.now_button);
		mNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefEditor.putBoolean(KEY_PREF_RATE_SHOWN, true);
				prefEditor.commit();
				// Hidden without animation before the store is launched.
				RateView.this.hide(false);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + RateView.this.mAppId));
				try {
					mContext.startActivity(i);
				} catch (ActivityNotFoundException e) {
					// no store on the device: nothing to rate with
				}
			}
		});
		
		// The button listeners read prefEditor only when clicked, so assigning it here, after they
		// are set, is enough.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefEditor = sharedPref.edit();
		
		mAppId = "";
		
		isVisible = false;
	}
	
	/**
	 * Stores the run threshold; with the default of 0 the prompt is never shown, because
	 * showInView requires max > 0.
	 */
	public void setRunCount(int count)
	{
		prefEditor.putInt(KEY_PREF_RATE_COUNT, count);
		prefEditor.commit();
	}
	
	public void setAppId(String id)
	{
		this.mAppId = id;
	}
	
	public void showInView(ViewGroup mainView, int seconds)
	{		
		// Once the shown flag is set, or while the prompt is on screen, the run counter is not
		// advanced.
		if (!sharedPref.getBoolean(KEY_PREF_RATE_SHOWN, false) && !isVisible)
		{
			int counter = sharedPref.getInt(KEY_PREF_RATE_COUNTER, 0);
			int max = sharedPref.getInt(KEY_PREF_RATE_COUNT, 0);
			// Every qualifying call counts as a run, shown or not. Example with a count of 3:
			// calls one to three store 1 to 3 and show nothing, the fourth stores 4, which exceeds
			// 3, so the prompt appears.
			counter++;
			prefEditor.putInt(KEY_PREF_RATE_COUNTER, counter);
			prefEditor.commit();
			boolean isTime = false;
			if (max > 0)
			{
				if (counter > max)
				{
					isTime = true;
				}
			}
			
			if (isTime) 
			{
				mMainView = mainView;
				// The Handler uses the calling thread's looper; the prompt is added 2000ms later,
				// and isVisible only becomes true then.
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
					public void run() { 
						// add to main view
						isVisible = true;
						FrameLayout.LayoutParams params = new LayoutParams( 
								LayoutParams.WRAP_CONTENT, 
								LayoutParams.WRAP_CONTENT); 
						// On tablets the view starts at the host's right edge, and MoveXAnimation
						// is given the host width and the host width minus 510dp; on phones the
						// push_left_in animation is used with no offset.
						params.leftMargin = Utils.isTablet(mContext) ? mMainView.getWidth() : 0; 
						params.topMargin = 0; 
						mView.setLayoutParams(params); 
						mMainView.addView(mView);
						
						// animate in
						Animation slide = null; 
						slide = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in); 
						if (Utils.isTablet(mContext))
						{
							slide = new MoveXAnimation(mView, mMainView.getWidth(), mMainView.getWidth() - Utils.convertDpToPixels(mContext, 510)); 
							slide.setDuration(400); 
						}
						mView.startAnimation(slide); 
						
						// auto-hide after the given number of seconds
						if (seconds > 0)
						{
							Handler handler1 = new Handler();
							handler1.postDelayed(new Runnable() { 
								public void run() { 
									prefEditor.putInt(KEY_PREF_RATE_COUNTER, 0);
									prefEditor.commit();
									RateView.this.hide(true);
								} 
							}, seconds * 1000); 				
						}
					} 
				}, 2000); 
			}
		}
	}
	
	public void hide(boolean animated) 
	{
		// Does nothing when not visible, so a hide after the prompt is already gone, such as an
		// auto-hide after a button press, has no effect.
		if (!isVisible)
			return;
		
		Log.v("iMuscle 2","RateView hide");

		isVisible = false;
		
		if (animated)
		{
			Animation slide = null; 
			slide = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out); 
			if (Utils.isTablet(mContext))
			{
				// The reverse of the tablet slide-in, from the host width minus 510dp back to the
				// host width.
				slide = new MoveXAnimation(mView, mMainView.getWidth() - Utils.convertDpToPixels(mContext, 510), mMainView.getWidth()); 
				slide.setDuration(400); 
			}
			slide.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removed only when the slide-out ends so the animation is seen.
					mMainView.removeView(mView);
				}
			});
			mView.startAnimation(slide);
		} else
		{
			mMainView.removeView(mView);
		}
	}	
	
}
