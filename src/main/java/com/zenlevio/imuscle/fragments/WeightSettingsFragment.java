/*
 * Shows the weight equipment categories as tappable rows and, on a tap, swaps in a
 * WeightValuesFragment set up for that category. The constructor wires each row to showList with a
 * fixed key. showList derives the title, icon, item wording and count limits from that key, fades
 * the content out, and adds the values view to the main frame when the fade ends. The
 * weightValuesFragment field is the shared state: while it is non-null, further taps are ignored.
 * The values view's onDone callback removes that view, clears the field and fades the content back
 * in.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

public class WeightSettingsFragment extends FrameLayout {

	private Context mContext;
	private View mView;
	private FrameLayout mMainFrame;
	private LinearLayout mContentFrame;
	private LinearLayout mDumbbellsFrame;
	private LinearLayout mKettlebellsFrame;
	private LinearLayout mPlatesFrame;
	private LinearLayout mStackFrame;
	private LinearLayout mBallsFrame;
	private LinearLayout mBarsFrame;
	private Button mBackButton;
	
	/**
	 * Non-null from the moment showList builds a values view until that view's onDone runs; this
	 * also makes it the guard against opening two at once.
	 */
	private WeightValuesFragment weightValuesFragment;
	
	public WeightSettingsFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated layout to this frame, and later lookups go
		// through the returned mView.
		mView = inflater.inflate(R.layout.weight_settings, this);
		
		mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);
		
		mContentFrame = (LinearLayout) mView.findViewById(R.id.content_frame);
		mKettlebellsFrame = (LinearLayout) mView.findViewById(R.id.kettlebells);
		// Each row passes a key that showList matches by substring and that WeightValuesFragment
		// also uses to load and store values, so changing a key string changes which stored list
		// the row edits.
		mKettlebellsFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList("KettlebellValues");
			}
		});
		mDumbbellsFrame = (LinearLayout) mView.findViewById(R.id.dumbbells);
		mDumbbellsFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList("DumbbellValues");				
			}
		});
		mPlatesFrame = (LinearLayout) mView.findViewById(R.id.plates);
		mPlatesFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList("PlateValues");				
			}
		});
		mStackFrame = (LinearLayout) mView.findViewById(R.id.stack);
		mStackFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList("MachineValues");				
			}
		});
		mBallsFrame = (LinearLayout) mView.findViewById(R.id.balls);
		mBallsFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList("BallValues");				
			}
		});
		mBarsFrame = (LinearLayout) mView.findViewById(R.id.bars);
		mBarsFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList("BarValues");				
			}
		});
		
		// The back button is looked up and wired only when Utils.isTablet is false; otherwise
		// mBackButton stays null.
		if (!Utils.isTablet(mContext)) {
			mBackButton = (Button) mView.findViewById(R.id.back_button);
			mBackButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClose();
					}
				}
			});
		}
	}
	
	/**
	 * Returns at once if a values view is open or its fade-out is still running, so quick taps on
	 * two rows cannot stack two views.
	 */
	public void showList(String key) {
		if (weightValuesFragment != null) {
			return;
		}
		
		String title = "";
		String item = "";
		String amount = mContext.getString(R.string.amounts).toLowerCase();
		String any = mContext.getString(R.string.any).toLowerCase();
		// Defaults for a key that matches no branch below: zero to seven values, the kettlebell
		// icon, and an empty title and item.
		int minCount = 0;
		int maxCount = 7;
		Drawable icon = mContext.getResources().getDrawable(R.drawable.settings_kettlebell_icon);
		
		// The checks are separate ifs run in order, so a key containing several of these words
		// takes the settings of the last match; each of the six keys sent by this class matches
		// exactly one.
		if (key.toLowerCase().contains("kettlebell")) {
			title = mContext.getString(R.string.kettlebells);
			item = mContext.getString(R.string.kettlebell).toLowerCase();
			icon = mContext.getResources().getDrawable(R.drawable.settings_kettlebell_icon);
		}
		if (key.toLowerCase().contains("dumbbell")) {
			title = mContext.getString(R.string.dumbbells);
			item = mContext.getString(R.string.dumbbell).toLowerCase();
			icon = mContext.getResources().getDrawable(R.drawable.settings_dumbbell_icon);
			// Dumbbells allow up to 18 selections and machine stacks up to 20, while kettlebells,
			// plates and balls keep a limit of 7.
			maxCount = 18;
		}
		if (key.toLowerCase().contains("plate")) {
			title = mContext.getString(R.string.plates);
			item = mContext.getString(R.string.plate).toLowerCase();
			icon = mContext.getResources().getDrawable(R.drawable.settings_plate_icon);
		}
		if (key.toLowerCase().contains("machine")) {
			title = mContext.getString(R.string.stack);
			item = mContext.getString(R.string.stack).toLowerCase();
			icon = mContext.getResources().getDrawable(R.drawable.settings_machine_icon);
			maxCount = 20;
		}
		if (key.toLowerCase().contains("ball")) {
			title = mContext.getString(R.string.medicine_balls);
			item = mContext.getString(R.string.ball).toLowerCase();
			icon = mContext.getResources().getDrawable(R.drawable.settings_ball_icon);
			maxCount = 7;
		}
		// Bars are a single required choice: min and max are both 1, which puts
		// WeightValuesFragment into replace-on-tap mode. The hint wording uses fixed English
		// phrases here instead of the localized ones.
		if (key.toLowerCase().contains("bar")) {
			title = mContext.getString(R.string.bars);
			item = mContext.getString(R.string.bar).toLowerCase();
			amount = "amount";
			any = "at least";
			icon = mContext.getResources().getDrawable(R.drawable.settings_bar_icon);
			minCount = 1;
			maxCount = 1;
		}
		
		
		// Fills the hint template with any, maxCount, item and amount in that order; for dumbbells
		// that is the lowercased any string, 18, the dumbbell word and the amounts word.
		String note = mContext.getString(R.string.weight_settings_hint, any, maxCount, item, amount);
		
		// Falls back to "P" when there is no current user; WeightValuesFragment shows lb for any
		// value other than "K".
		String weightType = "P";
		
		if (DataHelper.getInstance().getCurrentUser() != null) {
			weightType = DataHelper.getInstance().getCurrentUser().weightType;			
		}
		
		weightValuesFragment = new WeightValuesFragment(mContext, key, weightType);
		weightValuesFragment.setWeightValuesFragmentListener(new WeightValuesFragment.WeightValuesFragmentListener() {
			@Override
			public void onDone() {
				// Removing the view and nulling the field lets showList run again; the content
				// frame then fades from invisible back to opaque over 300 ms.
				mMainFrame.removeView(weightValuesFragment);
				weightValuesFragment = null;
				
				AlphaAnimation animIn = new AlphaAnimation(0.0f,1.0f);
    			animIn.setDuration(300);
    			mContentFrame.startAnimation(animIn);
			}
		});
		weightValuesFragment.setTitle(title);
		weightValuesFragment.setIcon(icon);
		weightValuesFragment.setMinCount(minCount);
		// setMaxCount also refreshes the count label, which the constructor already drew before
		// any limit was known.
		weightValuesFragment.setMaxCount(maxCount);
    	weightValuesFragment.setNote(note);
    	
    	AlphaAnimation animOut =new AlphaAnimation(1,0);
    	animOut.setDuration(300);
    	// setFillAfter keeps the content frame at zero opacity after the fade, so it stays hidden
    	// behind the values view until onDone fades it back.
    	animOut.setFillAfter(true);
		animOut.setAnimationListener(new Animation.AnimationListener() {
	        @Override public void onAnimationStart(Animation animation) {}
	        @Override public void onAnimationRepeat(Animation animation) {}
	        @Override public void onAnimationEnd(Animation animation) {
	        	// The values view is added only once the 300 ms fade has ended; until then the
	        	// field is already set, so showList ignores taps.
	        	mMainFrame.addView(weightValuesFragment);
	        }
	    });
    	mContentFrame.startAnimation(animOut);
	}
	
	/**
	 * Optional; while null, the back button does nothing.
	 */
	private WeightSettingsFragmentListener mListener;
	
	public interface WeightSettingsFragmentListener {
		public void onClose();
	}	
	
	public void setWeightSettingsFragmentListener(WeightSettingsFragmentListener listener) {
		mListener = listener;
	}
}
