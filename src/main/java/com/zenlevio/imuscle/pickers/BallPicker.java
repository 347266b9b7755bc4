/*
 * Implements a weight picker whose presets appear as seven ball buttons, each drawn with its
 * weight label, on top of the state it shares with WeightPicker (mValues, mButtons, mResultImages,
 * mCurrentValue). The constructor inflates the layout, wires the done, clear, settings and
 * custom-entry controls, and loads preset values keyed by mType and the weight unit. updateValues
 * then redraws each button from those values. Tapping an enabled ball copies its image, flies the
 * copy to the result area and adds its value to the total. Tapping that copy fades it out and
 * hands it to removeResultImage, while a private flag lets only one of these animations run at a
 * time.
 */
package com.zenlevio.imuscle.pickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DecimalDigitsInputFilter;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

public class BallPicker extends WeightPicker {

	/**
	 * Set while a fly-in or fade-out animation runs. Both tap handlers return early while it is
	 * true, and each animation's end callback clears it.
	 */
	private boolean isAnimating;
	
	public BallPicker(Context context, String type) {
		// mType is assigned only after the superclass constructor returns, so that constructor
		// still sees the value it set itself; from here on, preset lookups use the "BallValues"
		// prefix.
		super(context, type, "");
		
		mType = "BallValues";
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout straight to the picker, so every
		// view found below is a descendant of this view.
		View rootView = inflater.inflate(R.layout.ball_picker, this);
		
		mMainFrame = (FrameLayout)rootView.findViewById(R.id.main_frame);
		
		mResultView = (TextView)rootView.findViewById(R.id.result);
		mWeightTypeView = (TextView)rootView.findViewById(R.id.weight_type);
		mResultImageView = (ImageView)rootView.findViewById(R.id.result_image);
		
		mCustomField = (EditText)rootView.findViewById(R.id.custom_field);
		mCustomField.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(4, 1) });
		mCustomField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Any editor action, not only Done, hides the keyboard, commits the typed value
				// through customFieldEdited and moves focus to the main frame so the field loses
				// focus. Returning true consumes the action.
				InputMethodManager inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(mCustomField.getWindowToken(), 0);
				
				customFieldEdited();
				
				mMainFrame.requestFocus();
				return true;
			}
		});

		mDoneButton = (Button)rootView.findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				done();
			}
		});
		
		mClearButton = (Button)rootView.findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		
		mSettingsButton = (Button)rootView.findViewById(R.id.settings_button);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
		
		// Buttons are added to mButtons in layout order. updateValues later overwrites each tag
		// with the button's list index, and ballDidSelect uses that tag both to index mButtons and
		// to look up the value.
		ImageButton button1 = (ImageButton)rootView.findViewById(R.id.button_1);
		button1.setTag(0);
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ballDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button1);
		
		ImageButton button2 = (ImageButton)rootView.findViewById(R.id.button_2);
		button2.setTag(1);
		button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ballDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button2);
		
		ImageButton button3 = (ImageButton)rootView.findViewById(R.id.button_3);
		button3.setTag(2);
		button3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ballDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button3);
		
		ImageButton button4 = (ImageButton)rootView.findViewById(R.id.button_4);
		button4.setTag(3);
		button4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ballDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button4);
		
		ImageButton button5 = (ImageButton)rootView.findViewById(R.id.button_5);
		button5.setTag(6);
		button5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ballDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button5);
		
		ImageButton button6 = (ImageButton)rootView.findViewById(R.id.button_6);
		button6.setTag(5);
		button6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ballDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button6);
		
		ImageButton button7 = (ImageButton)rootView.findViewById(R.id.button_7);
		button7.setTag(8);
		button7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ballDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button7);
		
		mValues.clear();
		// Presets come from a key that joins mType and the unit, for example "BallValues_K" when
		// mWeightType is "K".
		mValues.addAll(DataHelper.getInstance().getWeightValues(mType + "_" + mWeightType));
		
		this.isAnimating = false;
	}
	
	@Override
	protected void updateValues() {
		super.updateValues();
		
		// The label unit defaults to pounds, and only the exact code "K" switches it to kilograms.
		String weightUnitString = mContext.getString(R.string.lb);
		if (mWeightType.equals("K")) {
			weightUnitString = mContext.getString(R.string.kg);
		}
		
		// Decoded before the loop so the disabled branch has an image even when the very first
		// slot has no value.
		Bitmap buttonImage1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_1);
		
		// Covers exactly seven slots, matching the seven buttons added in the constructor.
		// Resetting the tag to i makes a tap on button i read value i.
		for (int i=0;i<7;i++) {			
			
			float weightLb = getValueForTag(i);
			
			ImageButton button = mButtons.get(i);
			button.setTag(i);
			
			if (weightLb > 0) {
				
				BitmapDrawable drawable;
				
				// Size bands are compared in kilograms, so the value is converted from the current
				// unit to "K". The label still prints the unconverted value with the current unit.
				float weightKg = Utils.convertKgLb(weightLb, mWeightType, "K");
				
				int textSize, textTop;
				
				// Ball image and label metrics depend on the weight in kilograms
				if (weightKg <= 2) {
					buttonImage1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_1);
					textSize = Utils.convertDpToPixels(mContext, 10);
					textTop = Utils.convertDpToPixels(mContext, 24);
				}else if (weightKg > 2 && weightKg <= 4) {
					buttonImage1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_2);
					textSize = Utils.convertDpToPixels(mContext, 10);
					textTop = Utils.convertDpToPixels(mContext, 26);
				}else if (weightKg > 4 && weightKg <= 8) {
					buttonImage1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_3);
					textSize = Utils.convertDpToPixels(mContext, 10);
					textTop = Utils.convertDpToPixels(mContext, 28);
				}else if (weightKg > 8 && weightKg <= 10) {
					buttonImage1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_4);
					textSize = Utils.convertDpToPixels(mContext, 12);
					textTop = Utils.convertDpToPixels(mContext, 32);
				}else if (weightKg > 10 && weightKg <= 12) {
					buttonImage1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_5);
					textSize = Utils.convertDpToPixels(mContext, 12);
					textTop = Utils.convertDpToPixels(mContext, 35);
				}else if (weightKg > 12 && weightKg <= 15) {
					buttonImage1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_6);
					textSize = Utils.convertDpToPixels(mContext, 12);
					textTop = Utils.convertDpToPixels(mContext, 37);
				}else {
					buttonImage1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_7);
					textSize = Utils.convertDpToPixels(mContext, 14);
					textTop = Utils.convertDpToPixels(mContext, 48);
				}
				
				String text = Utils.formattedValue(weightLb) + " " + weightUnitString;
							
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setTextSize(textSize);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				
				Rect textBounds = new Rect();
				paint.getTextBounds(text, 0, text.length(), textBounds);
				
				// Centres the label horizontally. With a 100 px wide image and text 40 px wide,
				// textLeft is (100 - 40) / 2 = 30; textTop is used as the band set it.
				int textLeft = (buttonImage1.getWidth() - textBounds.width())/2;
				
				Bitmap buttonImage = Utils.drawTextOnBitmap(buttonImage1, text, textLeft, textTop, paint);
				drawable = new BitmapDrawable(getResources(), buttonImage);
				
				button.setImageDrawable(drawable);
				button.setEnabled(true);
			}else {								
			
				// No value for this slot: show the last ball image dimmed and disable it
				BitmapDrawable drawable = new BitmapDrawable(getResources(), buttonImage1);
				// LightingColorFilter scales each channel by 0xbe/0xff and then adds 0x6d, washing
				// the ball toward grey so the disabled slot looks unavailable.
				drawable.setColorFilter(new LightingColorFilter(0xbebebe, 0x6d6d6d));
				button.setImageDrawable(drawable);
				
				button.setEnabled(false);
			}
		}
	}
	
	private void ballDidSelect(int tag) {
		
		// Taps are ignored during any animation. The size check then allows only one ball in the
		// result area at a time.
		if (isAnimating) return;
		
		if (mResultImages.size() == 1) return;
		
		// With no ball in the result area, the running total restarts from zero before this ball's
		// value is added.
		if (mResultImages.size() == 0) {
			mCurrentValue = 0f;
		}
		
		mCurrentValue += getValueForTag(tag);
		
		this.isAnimating = true;
		
		final ImageButton button = mButtons.get(tag);
		Drawable drawable = button.getDrawable();
		
		// The flying copy shares the button's current drawable, label included, and carries the
		// same tag. Tapping it later starts the fade-out removal.
		final ImageView imageView = new ImageView(mContext, null);
		imageView.setImageDrawable(drawable);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		imageView.setTag(tag);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resultImageDidSelect((ImageView)v);
			}
		});

		// Both positions are measured relative to mMainFrame, so margins in that FrameLayout place
		// the copy directly over the button.
		Point buttonPoint = Utils.locationOnParent(button, mMainFrame);
		Point resultImgPoint = Utils.locationOnParent(mResultImageView, mMainFrame);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(button.getWidth(), button.getHeight());
		lp.topMargin = buttonPoint.y;
		lp.leftMargin = buttonPoint.x;
		
		mMainFrame.addView(imageView, lp);
		
		mResultImages.add(imageView);
		
		// The badge sits near the button's bottom-right corner, 10dp in from its right and bottom
		// edges.
		this.addBadge(buttonPoint.x + button.getWidth() - Utils.convertDpToPixels(mContext, 10), buttonPoint.y + button.getHeight() - Utils.convertDpToPixels(mContext, 10), tag);

		// The target is a fixed 60dp from the left and is centred vertically on the result image.
		// If that view is 120 px tall and the button 80 px, finalY is its top plus 20.
		final int finalX = Utils.convertDpToPixels(mContext, 60);
		final int finalY = resultImgPoint.y + (mResultImageView.getHeight() - button.getHeight())/2;
		
		// A TranslateAnimation with ABSOLUTE values moves from the view's current position, so it
		// is given deltas from the button location rather than the target coordinates.
		int xOffset = finalX - buttonPoint.x;
		int yOffset = finalY - buttonPoint.y;

		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, xOffset,			     
			     Animation.ABSOLUTE, 0, Animation.ABSOLUTE, yOffset);
	    translateAnimation.setDuration(400);
	    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
	    	
	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	// A view animation only moves where the view is drawn, not its layout. Clearing it
	        	// and then setting the margins to the target keeps the copy where it landed and
	        	// lets its touch area follow it.
	        	imageView.clearAnimation();
	        	
	        	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());
        		layoutParams.topMargin = finalY;
        		layoutParams.leftMargin = finalX;
	        	mMainFrame.updateViewLayout(imageView, layoutParams);
	        	
	        	// The total is shown only after the ball lands, and the custom field is emptied so
	        	// it no longer shows a value beside the new total.
	        	mResultView.setText(Utils.formattedValue(mCurrentValue));
	    		
	    		mCustomField.setText("");
	    		
	    		mResultView.setVisibility(View.VISIBLE);
	    		mWeightTypeView.setVisibility(View.VISIBLE);
	    		
	    		// Clearing the flag here, rather than when the animation starts, keeps further
	    		// taps blocked for the whole 400 ms flight.
	    		isAnimating = false;
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }

	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	    });

	    imageView.startAnimation(translateAnimation);
	}
	
	private void resultImageDidSelect(final ImageView imageView) {
		
		// Shares the isAnimating guard with ballDidSelect, so a ball cannot be removed mid-flight
		// and no ball can be added during the fade.
		if (isAnimating) return;
		
		isAnimating = true;
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(400);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
	        public void onAnimationEnd(Animation animation) {
				
				// The view stays in the frame until the 400 ms fade ends; removing it is left to
				// removeResultImage.
				removeResultImage(imageView);
				
	    		isAnimating = false;
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }

	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
		});
		imageView.startAnimation(alphaAnimation);
	}
}
