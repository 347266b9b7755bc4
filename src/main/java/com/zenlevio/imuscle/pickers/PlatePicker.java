/*
 * Lets the user build a barbell load by tapping plate buttons: each tap adds that plate's value to
 * mCurrentValue and animates a side-view plate into a stack over the result image, and tapping a
 * stacked plate fades it out and hands it to removeResultImage. updateValues draws each button's
 * face from a plate bitmap picked by weight and fills mPlates with the matching side drawable,
 * which plateDidSelect reads by tag. reorderPlates keeps the stack sorted, with higher values
 * lower down. The isAnimating flag blocks adding or removing while one of those animations runs,
 * and state such as mButtons, mValues, mResultImages and mCurrentValue comes from WeightPicker.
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
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlatePicker extends WeightPicker {

	/**
	 * Side-view drawables indexed by button position, rebuilt by updateValues; plateDidSelect
	 * indexes it by tag, so it must be filled before any plate button is tapped.
	 */
	private ArrayList<Drawable> mPlates;

	/**
	 * Set true when an add or remove animation starts and false in its end callback; the
	 * restacking animations in reorderPlates leave it alone.
	 */
	private boolean isAnimating;

	public PlatePicker(final Context context, String weightType) {
		super(context, weightType, "");

		mType = "PlateValues";

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.plate_picker,
				PlatePicker.this);

		mMainFrame = (FrameLayout) view.findViewById(R.id.main_frame);
		mResultView = (TextView) view.findViewById(R.id.result);
		mWeightTypeView = (TextView) view.findViewById(R.id.weight_type);
		mResultImageView = (ImageView) view.findViewById(R.id.result_image);
		mCustomField = (EditText) view.findViewById(R.id.custom_field);

		// setFilters replaces any filters the layout gave the field, so DecimalDigitsInputFilter
		// is the only one applied.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new DecimalDigitsInputFilter(4, 1);
		mCustomField.setFilters(FilterArray);

		// Hides the keyboard, applies the typed value through customFieldEdited, then moves focus
		// to mMainFrame so the field loses focus; returning true consumes the action.
		mCustomField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCustomField.getWindowToken(), 0);

				customFieldEdited();

				mMainFrame.requestFocus();

				return true;
			}
		});

		mDoneButton = (Button) view.findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.done();
			}
		});

		mClearButton = (Button) view.findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.clear();
			}
		});

		mSettingsButton = (Button) view.findViewById(R.id.settings_button);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.openSettings();
			}
		});

		// The tags set here are provisional: updateValues resets each button's tag to its index in
		// mButtons, and that index is what plateDidSelect uses, so the order of the mButtons.add
		// calls decides which plate each button shows.
		ImageButton button = (ImageButton) view.findViewById(R.id.button_1);
		button.setTag(0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.plateDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button);

		button = (ImageButton) view.findViewById(R.id.button_2);
		button.setTag(1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.plateDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button);

		button = (ImageButton) view.findViewById(R.id.button_3);
		button.setTag(2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.plateDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button);

		button = (ImageButton) view.findViewById(R.id.button_4);
		button.setTag(3);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.plateDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button);

		button = (ImageButton) view.findViewById(R.id.button_5);
		button.setTag(6);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.plateDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button);

		button = (ImageButton) view.findViewById(R.id.button_6);
		button.setTag(5);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.plateDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button);

		button = (ImageButton) view.findViewById(R.id.button_7);
		button.setTag(8);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.plateDidSelect((Integer)v.getTag());
			}
		});
		mButtons.add(button);

		mValues.clear();
		// Key is built from mType set above, so with weight type "K" it reads "PlateValues_K".
		mValues.addAll(DataHelper.getInstance().getWeightValues(mType + '_' + mWeightType));

		mPlates = new ArrayList<Drawable>();

		isAnimating = false;
	}

	@Override
	protected void updateValues() {
		super.updateValues();
		// Cleared first so repeated calls rebuild the seven entries instead of appending more.
		mPlates.clear();

		String measurement = mContext.getString(R.string.lb);
		if (mWeightType.equals("K")) {
			measurement = mContext.getString(R.string.kg);
		}

		// Defaults for the first button; a later button whose value is not positive reuses
		// whatever srcPlate and plateSide the previous iteration left, so if tag 2 picked
		// barbell_plate_3 and tag 3 is zero, tag 3 shows a greyed barbell_plate_3.
		Bitmap srcPlate = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_1);
		Drawable plateSide = getResources().getDrawable(R.drawable.barbell_plate_side_1);

		// Fixed at seven, which matches the seven buttons the constructor adds to mButtons; fewer
		// entries would throw on mButtons.get.
		for (int tag = 0; tag < 7; tag++) {
			float value = getValueForTag(tag);
			ImageButton button = mButtons.get(tag);
			button.setTag(tag);

			if (value > 0) {
				float valueInKg = Utils.convertKgLb(value, mWeightType, "K");

				int textSize = 0;
				int barbellTopMargin = 0;
				int textBottomMargin = 0;

				// Bands on valueInKg choose plate art, text size, the value's top offset and the
				// unit's baseline measured up from the bitmap's bottom; e.g. 12.5 falls in the
				// over-10, up-to-15 band and gets barbell_plate_4 with 10 dp text.
				if (valueInKg <= 3) {
					srcPlate = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_1);
					plateSide = getResources().getDrawable(R.drawable.barbell_plate_side_1);

					textSize = Utils.convertDpToPixels(mContext, 8);
					barbellTopMargin = Utils.convertDpToPixels(mContext, 14);
					textBottomMargin = srcPlate.getHeight() - Utils.convertDpToPixels(mContext, 8);
				} else if (valueInKg > 3 && valueInKg <= 5) {
					srcPlate = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_2);
					plateSide = getResources().getDrawable(R.drawable.barbell_plate_side_2);

					textSize = Utils.convertDpToPixels(mContext, 8);
					barbellTopMargin = Utils.convertDpToPixels(mContext, 12);
					textBottomMargin = srcPlate.getHeight() - Utils.convertDpToPixels(mContext, 8);
				} else if (valueInKg > 5 && valueInKg <= 10) {
					srcPlate = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_3);
					plateSide = getResources().getDrawable(R.drawable.barbell_plate_side_3);

					textSize = Utils.convertDpToPixels(mContext, 10);
					barbellTopMargin = Utils.convertDpToPixels(mContext, 16);
					textBottomMargin = srcPlate.getHeight() - Utils.convertDpToPixels(mContext, 8);
				} else if (valueInKg > 10 && valueInKg <= 15) {
					srcPlate = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_4);
					plateSide = getResources().getDrawable(R.drawable.barbell_plate_side_4);

					textSize = Utils.convertDpToPixels(mContext, 10);
					barbellTopMargin = Utils.convertDpToPixels(mContext, 16);
					textBottomMargin = srcPlate.getHeight() - Utils.convertDpToPixels(mContext, 8);
				} else if (valueInKg > 15 && valueInKg <= 20) {
					srcPlate = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_5);
					plateSide = getResources().getDrawable(R.drawable.barbell_plate_side_5);

					textSize = Utils.convertDpToPixels(mContext, 10);
					barbellTopMargin = Utils.convertDpToPixels(mContext, 16);
					textBottomMargin = srcPlate.getHeight() - Utils.convertDpToPixels(mContext, 10);
				} else if (valueInKg > 20 && valueInKg <= 25) {
					srcPlate = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_6);
					plateSide = getResources().getDrawable(R.drawable.barbell_plate_side_6);

					textSize = Utils.convertDpToPixels(mContext, 12);
					barbellTopMargin = Utils.convertDpToPixels(mContext, 16);
					textBottomMargin = srcPlate.getHeight() - Utils.convertDpToPixels(mContext, 10);
				} else {
					srcPlate = BitmapFactory.decodeResource(getResources(), R.drawable.barbell_plate_7);
					plateSide = getResources().getDrawable(R.drawable.barbell_plate_side_7);

					textSize = Utils.convertDpToPixels(mContext, 12);
					barbellTopMargin = Utils.convertDpToPixels(mContext, 16);
					textBottomMargin = srcPlate.getHeight() - Utils.convertDpToPixels(mContext, 10);
				}

				// One paint serves both the value and unit texts, so they share size and color.
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setTextSize(textSize);
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);

				String valueText = Utils.formattedValue(value);
				Rect bounds = new Rect();
				// Text bounds give the width used for horizontal centering: a 100 px plate with 30
				// px wide text starts the text at x = 35.
				paint.getTextBounds(valueText, 0, valueText.length(), bounds);
				Bitmap valuePlate = Utils.drawTextOnBitmap(srcPlate, Utils.formattedValue(value), (srcPlate.getWidth() - bounds.width())/2, barbellTopMargin, paint);
				paint.getTextBounds(measurement, 0, measurement.length(), bounds);
				// Drawn onto valuePlate, not srcPlate, so the final bitmap carries both the number
				// and the unit.
				Bitmap labeledPlate = Utils.drawTextOnBitmap(valuePlate, measurement, (srcPlate.getWidth() - bounds.width())/2, textBottomMargin, paint);

				Drawable plateDrawable = new BitmapDrawable(getResources(), labeledPlate);
				button.setImageDrawable(plateDrawable);

				button.setEnabled(true);
			} else {
				Drawable plateDrawable = new BitmapDrawable(getResources(), srcPlate);
				// LightingColorFilter multiplies each RGB channel by the first color and adds the
				// second, washing the unused plate toward grey to match the disabled button.
				plateDrawable.setColorFilter(new LightingColorFilter(0xBEBEBE, 0x6D6D6D));
				button.setImageDrawable(plateDrawable);

				button.setEnabled(false);
			}

			// Added on both branches so mPlates stays aligned with tags even for disabled buttons.
			mPlates.add(plateSide);
		}
	}

	private void plateDidSelect(int tag) {
		if (isAnimating) {
			return;
		}

		Drawable plate = mPlates.get(tag);
		// Capacity check: if stacked heights plus the new plate reach the result image height less
		// 10 dp, the tap is ignored; e.g. a 300 px image at 3x density gives a 270 px limit, so
		// 200 px stacked plus an 80 px plate is refused.
		int resultHeight = 0;
		for (ImageView resultImage : mResultImages) {
			resultHeight += resultImage.getHeight();
		}
		if (resultHeight + plate.getIntrinsicHeight() >= (mResultImageView.getHeight()) - Utils.convertDpToPixels(mContext, 10)) {
			return;
		}

		isAnimating = true;

		// An empty stack restarts the sum from zero rather than adding to a value set earlier.
		if (mResultImages.size() == 0) {
			mCurrentValue = 0;
		}

		mCurrentValue += getValueForTag(tag);
		ImageButton button = mButtons.get(tag);

		final ImageView imageView = new ImageView(mContext, null);
		imageView.setImageDrawable(plate);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		// Same tag as the button so the comparator in reorderPlates and the click handler can
		// recover the plate's value.
		imageView.setTag(tag);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlatePicker.this.resultImageDidSelect((ImageView) v);
			}
		});

		// Both points are relative to mMainFrame, so using them as FrameLayout margins puts the
		// new view exactly over the tapped button.
		final Point plateLocation = Utils.locationOnParent(button, mMainFrame);
		Point resultImageLocation = Utils.locationOnParent(mResultImageView, mMainFrame);

		// Called before the view joins mResultImages; adding it first would put it in the sorted
		// list twice. The view is not laid out yet, which is why reorderPlates sizes it by
		// intrinsic height.
		final int finalY = reorderPlates(imageView);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(plate.getIntrinsicWidth(), plate.getIntrinsicHeight());
		params.topMargin = plateLocation.y;
		params.leftMargin = plateLocation.x;
		mMainFrame.addView(imageView, params);
		mResultImages.add(imageView);
		addBadge(plateLocation.x + button.getWidth() - Utils.convertDpToPixels(mContext, 10), plateLocation.y + button.getHeight() - Utils.convertDpToPixels(mContext, 10), tag);

		final int finalX = resultImageLocation.x + Utils.convertDpToPixels(mContext, 80) - plate.getIntrinsicWidth() / 2;

		int translateX = finalX - plateLocation.x;
		int translateY = finalY - plateLocation.y;

		// A view animation only moves the drawing, not the layout, so onAnimationEnd clears it and
		// writes the final margins to keep the plate where it landed.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, translateX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, translateY);
		translateAnimation.setDuration(400);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.clearAnimation();

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());
				params.topMargin = finalY;
				params.leftMargin = finalX;
				mMainFrame.updateViewLayout(imageView, params);

				// The total and the cleared custom field are shown only after the plate lands.
				mResultView.setText(Utils.formattedValue(mCurrentValue));
				mCustomField.setText("");

				isAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		imageView.startAnimation(translateAnimation);
	}

	/**
	 * Fades the tapped plate out over 300 ms, then hands it to removeResultImage and restacks what
	 * remains; taps during any add or remove animation are dropped.
	 */
	private void resultImageDidSelect(final ImageView imageView) {
		if (isAnimating) {
			return;
		}

		isAnimating = true;

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				removeResultImage(imageView);
				reorderPlates(null);

				isAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		imageView.startAnimation(alphaAnimation);
	}

	/**
	 * Copies mResultImages, adds the incoming view if one is given, sorts by value descending,
	 * then walks from the bottom up giving each plate a top just above the one below. Existing
	 * plates are animated to their slots; the incoming view is only measured, and its top is
	 * returned (startY when the argument is null).
	 */
	private int reorderPlates(ImageView imageView) {

		ArrayList<ImageView> imageList = new ArrayList<ImageView>(mResultImages);

		if (imageView != null) {
			imageList.add(imageView);
		}

		Collections.sort(imageList, new Comparator<ImageView>() {
			@Override
			public int compare(ImageView i1, ImageView i2) {
				// Higher values sort first and so sit lowest; equal values keep their list order
				// because Collections.sort is stable.
				float m = getValueForTag((Integer)i1.getTag()) - getValueForTag((Integer)i2.getTag());

				if (m < 0) {
					return 1;
				} else if (m > 0) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		// Stack base is 10 pixels above the result image's bottom edge, in mMainFrame coordinates.
		int startY = Utils.locationOnParent(mResultImageView, mMainFrame).y + mResultImageView.getHeight() - 10;
		int y = startY;
		int finalYImageView = y;
		for (final ImageView image : imageList) {
			int deltaY = y - image.getTop();

			// The incoming view has no laid-out height yet, so its intrinsic height reserves its
			// slot; plateDidSelect runs its animation.
			if (image == imageView) {
				finalYImageView = y - imageView.getDrawable().getIntrinsicHeight();
				y -= imageView.getDrawable().getIntrinsicHeight();
				continue;
			}

			// Moves the plate so its bottom meets y: with y = 500, top = 300 and height = 80 the
			// target top is 420 and the shift is 120.
			int translateY = deltaY - image.getHeight();
			final int finalY = y - image.getHeight();
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, translateY);
			translateAnimation.setDuration(400);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					image.clearAnimation();

					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
					// Reuses the view's own layout params so only the top margin changes and its
					// left margin stays.
					params.topMargin = finalY;

					mMainFrame.updateViewLayout(image, params);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			image.startAnimation(translateAnimation);

			// The next plate in the sorted list stacks on top of this one.
			y -= image.getHeight();
		}

		return finalYImageView;
	}
}
