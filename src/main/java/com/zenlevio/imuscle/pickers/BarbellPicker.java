/*
 * Builds a barbell-loading weight picker with seven plate buttons, each drawn in updateValues with
 * a plate image chosen by its kilogram value and labelled with the value and unit. Tapping a plate
 * button animates a side-view plate from the button onto the bar, and tapping a placed plate fades
 * it out again. The running total is mCurrentValue: it starts at the bar weight and each plate
 * adds or removes twice its value, because plates go on both ends. reorderPlates keeps placed
 * plates sorted heaviest first from the bar's left edge, and isAnimating lets only one add or
 * remove animation run at a time. showFullInfo and hideFullInfo switch between the
 * bar/plates/total breakdown and the plain result view, which is used after a custom value is
 * typed.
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
import com.zenlevio.imuscle.views.BadgeView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BarbellPicker extends WeightPicker{

	private TextView mBarWeightView;
	private TextView mBarWeightTypeView;
	private TextView mPlatesWeightView;
	private TextView mPlatesWeightTypeView;
	private TextView mCurrentWeightView;
	private TextView mCurrentWeightTypeView;
	private TextView mBarWeightHintView;
	private TextView mPlateWeightHintView;
	
	private ImageView mBarView;
		
	/**
	 * Empty-bar weight in the current unit, used as the starting total for the first plate and
	 * after clear, and subtracted in updateResult.
	 */
	private float mBarWeight;
	
	/**
	 * Side-view plate drawables, one per button slot, filled by updateValues so that index i
	 * matches button i.
	 */
	private ArrayList<Drawable> mPlates;
	
	/**
	 * Set while a plate is flying onto the bar or fading out; plateDidSelect and
	 * resultImageDidSelect ignore taps until it is cleared again.
	 */
	private boolean isAnimating;
	
	public BarbellPicker(Context context, String defaultWeightType){
		super(context, defaultWeightType, "");
		
		// Key prefix for DataHelper: plate values are loaded from "PlateValues_" followed by the
		// weight type.
		mType = "PlateValues";
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.barbell_picker, this);
		
		mMainFrame = (FrameLayout)rootView.findViewById(R.id.main_frame);
		mResultView = (TextView)rootView.findViewById(R.id.result);
		mWeightTypeView = (TextView)rootView.findViewById(R.id.weight_type);
		mResultImageView = (ImageView)rootView.findViewById(R.id.result_image);
		mBarWeightView = (TextView)rootView.findViewById(R.id.bar_weight);
		mBarWeightTypeView = (TextView)rootView.findViewById(R.id.bar_weight_type);
		mPlatesWeightView = (TextView)rootView.findViewById(R.id.plates_weight);
		mPlatesWeightTypeView = (TextView)rootView.findViewById(R.id.plates_weight_type);
		mCurrentWeightView = (TextView)rootView.findViewById(R.id.current_weight);
		mCurrentWeightTypeView = (TextView)rootView.findViewById(R.id.current_weight_type);
		mBarWeightHintView = (TextView)rootView.findViewById(R.id.bar_weight_hint);
		mPlateWeightHintView = (TextView)rootView.findViewById(R.id.plates_weight_hint);
		
		mBarView = (ImageView)rootView.findViewById(R.id.bar);
		
		mCustomField = (EditText)rootView.findViewById(R.id.custom_field);
		mCustomField.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(4, 1) });
		// Pressing the keyboard action hides the keyboard, applies the typed value, and moves
		// focus to the main frame so the field loses focus; returning true consumes the action.
		mCustomField.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCustomField.getWindowToken(), 0);
				customFieldEdited();
				mMainFrame.requestFocus();
				return true;
			}
			
		});

		mDoneButton = (Button)rootView.findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new View.OnClickListener() {     
			    public void onClick(View v) {         
			         done();
		        }
		    });
		
		mClearButton = (Button)rootView.findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		         clear();
	        }
	    });
		
		mSettingsButton = (Button)rootView.findViewById(R.id.settings_button);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		    	openSettings();
	        }
	    });
		
		ImageButton button1 = (ImageButton)rootView.findViewById(R.id.button_1);
		// Until updateValues runs, the click handlers pass these tags (0, 1, 2, 3, 6, 5, 8) to
		// plateDidSelect; updateValues then overwrites each tag with the button's position in
		// mButtons.
		button1.setTag(0);
		button1.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		    	plateDidSelect(((Integer)v.getTag()).intValue());
	        }
	    });
		// Buttons are appended in order button1 to button7, and updateValues indexes mButtons by
		// that order.
		mButtons.add(button1);
		
		ImageButton button2 = (ImageButton)rootView.findViewById(R.id.button_2);
		button2.setTag(1);
		button2.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		    	plateDidSelect(((Integer)v.getTag()).intValue());
	        }
	    });
		mButtons.add(button2);
		
		ImageButton button3 = (ImageButton)rootView.findViewById(R.id.button_3);
		button3.setTag(2);
		button3.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		    	plateDidSelect(((Integer)v.getTag()).intValue());
	        }
	    });
		mButtons.add(button3);
		
		ImageButton button4 = (ImageButton)rootView.findViewById(R.id.button_4);
		button4.setTag(3);
		button4.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		    	plateDidSelect(((Integer)v.getTag()).intValue());
	        }
	    });
		mButtons.add(button4);
		
		ImageButton button5 = (ImageButton)rootView.findViewById(R.id.button_5);
		button5.setTag(6);
		button5.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		    	plateDidSelect(((Integer)v.getTag()).intValue());
	        }
	    });
		mButtons.add(button5);
		
		ImageButton button6 = (ImageButton)rootView.findViewById(R.id.button_6);
		button6.setTag(5);
		button6.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		    	plateDidSelect(((Integer)v.getTag()).intValue());
	        }
	    });
		mButtons.add(button6);
		
		ImageButton button7 = (ImageButton)rootView.findViewById(R.id.button_7);
		button7.setTag(8);
		button7.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		    	plateDidSelect(((Integer)v.getTag()).intValue());
	        }
	    });
		mButtons.add(button7);
		
		// The first stored bar value wins; with none stored, the bar defaults to 20 for "K" and 44
		// otherwise.
		ArrayList<Number> bars = DataHelper.getInstance().getWeightValues("BarValues_"+mWeightType);
		if (bars.size() > 0)
			mBarWeight = bars.get(0).floatValue();
		else {
			if (mWeightType.equals("K"))
				mBarWeight = 20;
			else
				mBarWeight = 44;
		}		
		
		mValues.clear();
		mValues.addAll(DataHelper.getInstance().getWeightValues(mType+"_"+mWeightType));
		
		mPlates = new ArrayList<Drawable>();
		
		// "P" gets pound labels and any other type gets kilogram labels.
		if (mWeightType.equals("P")) {
			mBarWeightTypeView.setText(mContext.getString(R.string.lb));
			mPlatesWeightTypeView.setText(mContext.getString(R.string.lb));
			mCurrentWeightTypeView.setText(mContext.getString(R.string.lb));
		}
		else {
			mBarWeightTypeView.setText(mContext.getString(R.string.kg));
			mPlatesWeightTypeView.setText(mContext.getString(R.string.kg));
			mCurrentWeightTypeView.setText(mContext.getString(R.string.kg));
		}

		// The picker opens on the plain result view, not the breakdown.
		hideFullInfo();
		isAnimating = false;
	}
	
	@Override
	protected void updateValues() {
		super.updateValues();
		mPlates.clear();
		
		String bitmapText = mContext.getString(R.string.lb);
		if (mWeightType.equals("K"))
			bitmapText = mContext.getString(R.string.kg);
		
		// disabled slots reuse the most recently decoded plate images
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_1);
		Drawable plate = getResources().getDrawable(R.drawable.barbell_plate_side_hor_1);
		
		// Every one of the seven slots adds exactly one drawable to mPlates, even when disabled,
		// so mPlates stays index-aligned with mButtons and with the tags passed to plateDidSelect.
		for (int i=0; i<7; i++){
			float value = getValueForTag(i);
			
			ImageButton button = mButtons.get(i);
			button.setTag(i);
			
			if (value > 0) {
				
				// The image tier is chosen on the kilogram value, so a plate gets the same size
				// image whichever unit is shown.
				float value_K = Utils.convertKgLb(value, mWeightType, "K");
				
				int textY;
				int textSize;
				int unitTextY;
				
				// Tiers are upper-inclusive: for example, a value_K of 12 fails the first three
				// tests and lands in (10, 15], giving plate_4 with the number at 16dp and 10dp
				// text; anything above 25 falls through to plate_7.
				if (value_K <= 3) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_1);
					plate = getResources().getDrawable(R.drawable.barbell_plate_side_hor_1);
					textY = Utils.convertDpToPixels(mContext, 14);
					textSize = Utils.convertDpToPixels(mContext, 8);
					unitTextY = (bitmap.getHeight() - Utils.convertDpToPixels(mContext, 8));
				}
				else if (value_K > 3 && value_K <= 5) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_2);
					plate = getResources().getDrawable(R.drawable.barbell_plate_side_hor_2);
					textY = Utils.convertDpToPixels(mContext, 12);
					textSize = Utils.convertDpToPixels(mContext, 8);
					unitTextY = (bitmap.getHeight() - Utils.convertDpToPixels(mContext, 8));
				}
				else if (value_K > 5 && value_K <= 10) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_3);
					plate = getResources().getDrawable(R.drawable.barbell_plate_side_hor_3);
					textY = Utils.convertDpToPixels(mContext, 16);
					textSize = Utils.convertDpToPixels(mContext, 10);
					unitTextY = (bitmap.getHeight() - Utils.convertDpToPixels(mContext, 8));
				}
				else if (value_K > 10 && value_K <= 15) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_4);
					plate = getResources().getDrawable(R.drawable.barbell_plate_side_hor_4);
					textY = Utils.convertDpToPixels(mContext, 16);
					textSize = Utils.convertDpToPixels(mContext, 10);
					unitTextY = (bitmap.getHeight() - Utils.convertDpToPixels(mContext, 8));
				}
				else if (value_K > 15 && value_K <= 20) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_5);
					plate = getResources().getDrawable(R.drawable.barbell_plate_side_hor_5);
					textY = Utils.convertDpToPixels(mContext, 16);
					textSize = Utils.convertDpToPixels(mContext, 10);
					unitTextY = (bitmap.getHeight() - Utils.convertDpToPixels(mContext, 10));
				}
				else if (value_K > 20 && value_K <= 25) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_6);
					plate = getResources().getDrawable(R.drawable.barbell_plate_side_hor_6);
					textY = Utils.convertDpToPixels(mContext, 16);
					textSize = Utils.convertDpToPixels(mContext, 12);
					unitTextY = (bitmap.getHeight() - Utils.convertDpToPixels(mContext, 10));
				}
				else {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_7);
					plate = getResources().getDrawable(R.drawable.barbell_plate_side_hor_7);
					textY = Utils.convertDpToPixels(mContext, 18);
					textSize = Utils.convertDpToPixels(mContext, 12);
					unitTextY = (bitmap.getHeight() - Utils.convertDpToPixels(mContext, 10));
				}
				
				Paint textPaint = new Paint();
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(textSize);
				textPaint.setStyle(Paint.Style.FILL);
				textPaint.setAntiAlias(true);
				
				String text = Utils.formattedValue(value);
				
				// The number is centred horizontally: on a 100px-wide bitmap, text 30px wide
				// starts at x = (100 - 30) / 2 = 35.
				Rect bounds = new Rect();
				textPaint.getTextBounds(text, 0, text.length(), bounds);						
				Bitmap nBitmap = Utils.drawTextOnBitmap(bitmap, Utils.formattedValue(value), (bitmap.getWidth() - bounds.width())/2, textY, textPaint);
						
				// The same bounds object is reused to centre the unit text, which sits 8 or 10dp
				// above the bitmap's bottom edge.
				textPaint.getTextBounds(bitmapText, 0, bitmapText.length(), bounds);						
				nBitmap = Utils.drawTextOnBitmap(nBitmap, bitmapText, (bitmap.getWidth() - bounds.width())/2, unitTextY, textPaint);
				
				button.setImageDrawable(new BitmapDrawable(getResources(), nBitmap));
				button.setEnabled(true);
			}
			else {
				// A slot with no positive value shows the last decoded bitmap, dimmed by the
				// lighting filter, and cannot be tapped.
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				d.setColorFilter(new LightingColorFilter(0xBEBEBE, 0x6D6D6D));
				button.setImageDrawable(d);
				button.setEnabled(false);
			}
			
			mPlates.add(plate);
		}
	}
	
	private void plateDidSelect(int plateIndex){	
		if (isAnimating)
			return;
		
		isAnimating = true;
		
		// plateIndex indexes both mPlates and mButtons, so it must be a position between 0 and 6.
		Drawable plate = mPlates.get(plateIndex);
		
		// The combined width of the plates already placed is compared with the bar image width to
		// see whether the new plate still fits.
		int width = 0;
		for (ImageView view : mResultImages){
			width += view.getWidth();
		}
		
		// isAnimating has to be reset before this early return; otherwise every later tap would be
		// ignored.
		if ((width+plate.getIntrinsicWidth()) >= mBarView.getWidth()) {
			isAnimating = false;
			return;
		}
		
		// With no plates on the bar the total restarts from the bar weight, so a stale typed or
		// cleared value is not carried over.
		if (mResultImages.size() == 0)
			mCurrentValue = mBarWeight;
		
		// Doubled for both bar ends: a 20 bar plus a 10 plate gives 20 + 10 * 2 = 40.
		mCurrentValue += getValueForTag(plateIndex)*2;
		
		ImageButton button = mButtons.get(plateIndex);
		
		final ImageView imageView = new ImageView(mContext, null);
		imageView.setImageDrawable(plate);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		// The tag holds the slot index, which resultImageDidSelect and the reorderPlates
		// comparator read back to get the plate's value.
		imageView.setTag(plateIndex);
		imageView.setOnClickListener(new View.OnClickListener() {     
		    public void onClick(View v) {         
		         resultImageDidSelect((ImageView)v);
	        }
	    });
		
		Point origin = Utils.locationOnParent(button, mMainFrame);
		Point dest = Utils.locationOnParent(mResultImageView, mMainFrame);
		
		// reorderPlates runs before the view joins mResultImages, so the view is passed as the
		// extra argument; it is not animated there, and its reserved left position is returned.
		final int leftMargin = reorderPlates(imageView);
		
		// The flying plate is first placed over the tapped button at the plate's intrinsic size.
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(plate.getIntrinsicWidth(), plate.getIntrinsicHeight());
		lp1.topMargin = origin.y;
		lp1.leftMargin = origin.x;
		
		mMainFrame.addView(imageView, lp1);
		
		mResultImages.add(imageView);		
		
		// The badge position is the button's bottom-right corner inset by 10dp on each axis.
		addBadge(origin.x + button.getWidth() - Utils.convertDpToPixels(mContext, 10), origin.y + button.getHeight() - Utils.convertDpToPixels(mContext, 10), plateIndex);
		
		// Centres the plate vertically on the result image: with dest.y 200, an image 80 tall and
		// a plate 60 tall, topMargin = 200 + 40 - 30 = 210.
		final int topMargin = dest.y + mResultImageView.getHeight()/2 - plate.getIntrinsicHeight()/2 - Utils.convertDpToPixels(mContext, 0);
		
		// Animation deltas run from the button position to the final slot; x is simply leftMargin
		// - origin.x.
		int x =-(origin.x - leftMargin);
		int y = topMargin - origin.y;
		
		TranslateAnimation tAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, y);
        tAnimation.setDuration(400);
        tAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {				
				// A TranslateAnimation only moves the drawing, so the animation is cleared before
				// the layout params place the view at its final margins for real.
				imageView.clearAnimation();
				
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());
				lp2.topMargin = topMargin;
				lp2.leftMargin = leftMargin;
				
				mMainFrame.updateViewLayout(imageView, lp2);
				
				// Clearing the custom field and showing the breakdown marks the total as
				// plate-based again.
				mResultView.setText(Utils.formattedValue(mCurrentValue));
				mCustomField.setText("");
				updateResult();
				showFullInfo();
				
				isAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
        	
        });
        imageView.startAnimation(tAnimation);
	}
	
	private void resultImageDidSelect(final ImageView imageView){
		if (isAnimating)
			return;
		
		isAnimating = true;
		
        // The plate is removed from the bar only after the 300ms fade finishes, so during the fade
        // it still counts toward width and total.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
		        int plateIndex = (Integer) imageView.getTag();
		        
		        // The reverse of plateDidSelect: twice the slot value comes off the total.
		        mCurrentValue -= getValueForTag((Integer)imageView.getTag())*2;
		        
		        mResultImages.remove(imageView);
		        mMainFrame.removeView(imageView);
		        
		        // Counts the plates of the same slot still on the bar, to decide whether that
		        // slot's badge is updated or removed.
		        int count=0;
		        for(ImageView v : mResultImages)
		        	if (((Integer)v.getTag()).intValue() == plateIndex) count++;
		        		        
		        for(BadgeView b : mBadges){
		        	if (((Integer)b.getTag()).intValue() != plateIndex) continue;
		        	// The break is needed: removing from mBadges inside this for-each and then
		        	// continuing to iterate would throw a ConcurrentModificationException.
		        	if (count == 0){
		        		mMainFrame.removeView(b);
		        		mBadges.remove(b);
		        		break;
		        	}
		        	else{
		        		b.setTitle(String.format("%d", count));
		        	}
		        }
		        
		        updateResult();
		        // Passing null makes reorderPlates only close the gap left by the removed plate.
		        reorderPlates(null);
		        
		        isAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {	} 
			
			@Override
			public void onAnimationStart(Animation animation) { }        	
        });        	
		imageView.startAnimation(animation);
	}
	
	@Override
	protected void customFieldEdited(){
		super.customFieldEdited();
		
		// A typed value replaces the plate breakdown, so only the plain result view stays visible.
		hideFullInfo();
	}
	
	@Override
	protected void clear(){
		super.clear();
		
		// After the base class clears, the total is reset to the empty bar rather than zero, and
		// the breakdown is shown.
		mCurrentValue = mBarWeight;
		updateResult();
		showFullInfo();
	}
	
	/**
	 * Shows the bar, plates and total breakdown with the bar image and hides the plain result;
	 * hideFullInfo is its exact mirror image.
	 */
	private void showFullInfo(){
		mBarWeightView.setVisibility(View.VISIBLE);
		mBarWeightTypeView.setVisibility(View.VISIBLE);
		mBarWeightHintView.setVisibility(View.VISIBLE);
		mPlatesWeightView.setVisibility(View.VISIBLE);
		mPlatesWeightTypeView.setVisibility(View.VISIBLE);
		mPlateWeightHintView.setVisibility(View.VISIBLE);
		mCurrentWeightView.setVisibility(View.VISIBLE);
		mCurrentWeightTypeView.setVisibility(View.VISIBLE);
		
		mBarView.setVisibility(View.VISIBLE);	
		
		mResultView.setVisibility(View.INVISIBLE);
		mWeightTypeView.setVisibility(View.INVISIBLE);
	}
	
	private void hideFullInfo(){
		mBarWeightView.setVisibility(View.INVISIBLE);
		mBarWeightTypeView.setVisibility(View.INVISIBLE);
		mBarWeightHintView.setVisibility(View.INVISIBLE);
		mPlatesWeightView.setVisibility(View.INVISIBLE);
		mPlatesWeightTypeView.setVisibility(View.INVISIBLE);
		mPlateWeightHintView.setVisibility(View.INVISIBLE);
		mCurrentWeightView.setVisibility(View.INVISIBLE);
		mCurrentWeightTypeView.setVisibility(View.INVISIBLE);
		
		mBarView.setVisibility(View.INVISIBLE);	
		
		mResultView.setVisibility(View.VISIBLE);
		mWeightTypeView.setVisibility(View.VISIBLE);
	}
	
	private void updateResult(){		
		mCurrentWeightView.setText(Utils.formattedValue(mCurrentValue));
		mResultView.setText(Utils.formattedValue(mCurrentValue));
		mBarWeightView.setText(Utils.formattedValue(mBarWeight));
		// Shown per side: a total of 60 on a 20 bar gives (60 - 20) / 2 = 20.
		mPlatesWeightView.setText(Utils.formattedValue((mCurrentValue - mBarWeight)/2));
	}
	
	// Slides the existing plates into weight order along the bar and returns the left
	// position reserved for newImageView (or the bar start if there is none).
	private int reorderPlates(ImageView newImageView){
	    // Works on a copy so that adding the new view does not change mResultImages, which
	    // plateDidSelect adds to afterwards.
	    ArrayList<ImageView> images = new ArrayList<ImageView> (mResultImages);
	    if (newImageView != null)
	    	images.add(newImageView);
	    
	    // Sorts heaviest first: the comparator returns 1 when v1 is lighter. Collections.sort is
	    // stable, so equal plates keep their placement order.
	    Collections.sort(images, new Comparator<ImageView>(){
			@Override
			public int compare(ImageView v1, ImageView v2) {
				float diff = getValueForTag((Integer)v1.getTag()) - getValueForTag((Integer)v2.getTag());
				if (diff < 0) return 1;
				else if (diff > 0) return -1;
				else return 0;
			}
		});
	    
	    // Plates are laid out rightward from the bar's left edge in main-frame coordinates. For
	    // example, with the bar at x 50 and plates of widths 20 (20kg), 18 (new 15kg) and 15
	    // (10kg), the lefts are 50, 70 and 88, and 70 is returned.
	    int newPlateLeftMargin = Utils.locationOnParent(mBarView, mMainFrame).x;
	    int leftMargin = newPlateLeftMargin;
	    
	    for(final ImageView view : images){
	    	// x is the horizontal shift from where the view sits now to its target slot.
	    	int x = leftMargin - view.getLeft();
	        final int targetX = leftMargin;
	    	
	        if (view == newImageView) {
	            newPlateLeftMargin = leftMargin;
	            // The new view has not been laid out yet, so its width comes from its drawable's
	            // intrinsic width rather than getWidth.
	            leftMargin += newImageView.getDrawable().getIntrinsicWidth();
	        }
	        else{
	        	// Only x moves; the zero relative y deltas leave the plate at its height.
	        	TranslateAnimation tAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);  
	            tAnimation.setDuration(400);
	            tAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {					
						view.clearAnimation();
						
						// After the slide the view's existing layout params get the target left
						// margin, so the view keeps its position once the animation is cleared.
						FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams)view.getLayoutParams();
						lp2.leftMargin = targetX;
						
						mMainFrame.updateViewLayout(view, lp2);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}		

					@Override
					public void onAnimationStart(Animation animation) {						
						
					}
	            });
	            view.startAnimation(tAnimation);
	            // Placed plates advance the cursor by their laid-out width.
	            leftMargin += view.getWidth();
	        }
	    }
	    
		return newPlateLeftMargin;
	}
}
