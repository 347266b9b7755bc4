/*
 * Shows a grid of dumbbell buttons and lets the user add at most two of them into a running total.
 * The constructor inflates the layout, wires the custom field and buttons to inherited handlers,
 * and loads the stored values for the key "DumbbellValues_" plus the weight type. updateValues
 * then rebuilds the grid and a list of matching result images. Tapping a dumbbell adds its value
 * to mCurrentValue, animates a copy into the result area and updates a count badge; tapping a copy
 * fades it out and reverses those steps. The shared isAnimating flag blocks both kinds of tap
 * until the running animation ends.
 */
package com.zenlevio.imuscle.pickers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DecimalDigitsInputFilter;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.BadgeView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class DumbbellPicker extends WeightPicker {
    /**
     * Recreated on every updateValues call. It holds the dumbbell items and their badges, so badge
     * positions are given in its coordinates.
     */
    private FrameLayout mDumbbellsView;
    private ScrollView mScrollView;
    /**
     * Gets one entry for each slot with a positive value, in slot order. dumbbellDidSelect reads
     * it by the tapped slot's tag to pick the image that flies into the result area.
     */
    private ArrayList<Drawable> mImages;

    /**
     * True from the start of a fly-in or fade-out until its onAnimationEnd runs. While it is set,
     * dumbbellDidSelect and resultImageDidSelect ignore taps.
     */
    private boolean isAnimating;

    public DumbbellPicker(Context context, String weightType) {
        super(context, weightType, "");
        // Set before the values are loaded at the end of the constructor, because the lookup key
        // is built from it.
        mType = "DumbbellValues";
        mImages = new ArrayList<Drawable>();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dumbbell_picker,this);

        mMainFrame = (FrameLayout)rootView.findViewById(R.id.main_frame);

        mResultView = (TextView) rootView.findViewById(R.id.result);
        mWeightTypeView = (TextView) rootView.findViewById(R.id.weight_type);
        mResultImageView = (ImageView) rootView.findViewById(R.id.result_image);

        mScrollView = (ScrollView) rootView.findViewById(R.id.scroll);

        mCustomField = (EditText) rootView.findViewById(R.id.custom_field);
        mCustomField.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(4, 1)});
        mCustomField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the keyboard, then applies the typed value. Focus then moves to the main
                // frame so the field is no longer focused.
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCustomField.getWindowToken(), 0);
                customFieldEdited();
                mMainFrame.requestFocus();
                return true;
            }
        });

        mDoneButton = (Button) rootView.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        mClearButton = (Button) rootView.findViewById(R.id.clear_button);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        mSettingsButton = (Button)rootView.findViewById(R.id.settings_button);
        mSettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        // Replaces any inherited values with the stored list. With weight type "K" the key is
        // "DumbbellValues_K".
        mValues.clear();
        mValues.addAll(DataHelper.getInstance().getWeightValues(mType + "_" + mWeightType));

        isAnimating = false;
    }

    @Override
    protected void updateValues() {
        super.updateValues();
        // The unit label defaults to pounds; only the weight type "K" switches it to kilograms.
        String weightUnit = mContext.getString(R.string.lb);
        if (mWeightType.equals("K")) {
            weightUnit = mContext.getString(R.string.kg);
        }

        // There are 9 slots, or 18 once there are more than 9 values. Values past the 18th get no
        // slot.
        int count = 9;
        if (mValues.size() > 9) {
            count = 18;
        }

        // Removing the old grid and clearing mButtons keeps a button's index in mButtons equal to
        // its tag, which dumbbellDidSelect relies on.
        mScrollView.removeAllViews();

        mButtons.clear();

        // dumbbells
        mDumbbellsView = new FrameLayout(mContext);
        FrameLayout.LayoutParams dumbbellsLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mDumbbellsView.setLayoutParams(dumbbellsLayoutParams);
        mScrollView.addView(mDumbbellsView);

        mImages.clear();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int top = 0;
        int left = 0;
        // Holds the most recent picture chosen for a positive slot. A slot with a non-positive
        // value gets a greyed copy of whatever image is current at that point, so its look depends
        // on the slots before it.
        Drawable image = getResources().getDrawable(R.drawable.dumbbell_1);
        for (int i=0;i<count;i++) {

            // The loop index is the slot's tag. Click listeners later pass it back through the
            // view tag.
            float value = getValueForTag(i);

            View dumbbellLayout = inflater.inflate(R.layout.dumbbell_picker_item, null);
            ImageButton imageButton = (ImageButton) dumbbellLayout.findViewById(R.id.image);
            imageButton.setTag(i);
            TextView textView = (TextView) dumbbellLayout.findViewById(R.id.title);
            // Each item is a fixed 70x60 dp box, placed by margins inside the FrameLayout.
            FrameLayout.LayoutParams dumbbellLayoutParams = new FrameLayout.LayoutParams(
                    Utils.convertDpToPixels(mContext, 70), Utils.convertDpToPixels(mContext, 60));
            dumbbellLayoutParams.topMargin = top;
            dumbbellLayoutParams.leftMargin = left;
            dumbbellLayout.setLayoutParams(dumbbellLayoutParams);

            mDumbbellsView.addView(dumbbellLayout);

            mButtons.add(imageButton);

            if (value > 0) {
                // The picture bucket is chosen by the weight in kilograms, whatever unit is shown.
                // For example, a kilogram value of 12 is above 10 and at most 15, so it gets
                // dumbbell_4 and dumbbell_h_4; anything above 40 falls through to dumbbell_8.
                float weightKg = Utils.convertKgLb(value, mWeightType, "K");
                if (weightKg <= 2) {
                    image = getResources().getDrawable(R.drawable.dumbbell_1);
                    mImages.add(getResources().getDrawable(R.drawable.dumbbell_h_1));
                } else if (weightKg > 2 && weightKg <= 5) {
                    image = getResources().getDrawable(R.drawable.dumbbell_2);
                    mImages.add(getResources().getDrawable(R.drawable.dumbbell_h_2));
                } else if (weightKg > 5 && weightKg <= 10) {
                    image = getResources().getDrawable(R.drawable.dumbbell_3);
                    mImages.add(getResources().getDrawable(R.drawable.dumbbell_h_3));
                } else if (weightKg > 10 && weightKg <= 15) {
                    image = getResources().getDrawable(R.drawable.dumbbell_4);
                    mImages.add(getResources().getDrawable(R.drawable.dumbbell_h_4));
                } else if (weightKg > 15 && weightKg <= 20) {
                    image = getResources().getDrawable(R.drawable.dumbbell_5);
                    mImages.add(getResources().getDrawable(R.drawable.dumbbell_h_5));
                } else if (weightKg > 20 && weightKg <= 30) {
                    image = getResources().getDrawable(R.drawable.dumbbell_6);
                    mImages.add(getResources().getDrawable(R.drawable.dumbbell_h_6));
                } else if (weightKg > 30 && weightKg <= 40) {
                    image = getResources().getDrawable(R.drawable.dumbbell_7);
                    mImages.add(getResources().getDrawable(R.drawable.dumbbell_h_7));
                } else {
                    image = getResources().getDrawable(R.drawable.dumbbell_8);
                    mImages.add(getResources().getDrawable(R.drawable.dumbbell_h_8));
                }

                textView.setText(Utils.formattedValue(value) + " " + weightUnit);
                imageButton.setImageDrawable(image);
                imageButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dumbbellDidSelect((int) v.getTag());
                    }
                });
            } else {
                // Builds a fresh drawable from the constant state and mutates it before tinting.
                // This keeps the colour filter off drawables that share that state with other
                // buttons.
                Drawable d = image.getConstantState().newDrawable();
                int fillColor = 0xBEBEBE;
                int borderColor = 0x6D6D6D;
                d.mutate().setColorFilter(new LightingColorFilter(fillColor, borderColor));
                imageButton.setImageDrawable(d);
                // The label is hidden and no click listener is set, so tapping this slot does
                // nothing.
                textView.setVisibility(View.INVISIBLE);
            }

            // Moves right by 90 dp. The fourth step would reach 270 dp, which is past 250 dp, so
            // the row wraps 75 dp lower. That gives three items per row: 3 rows for 9 slots and 6
            // rows for 18.
            left += Utils.convertDpToPixels(mContext, 90);
            if (left > Utils.convertDpToPixels(mContext, 250)) {
                top += Utils.convertDpToPixels(mContext, 75);
                left = 0;
            }
        }
    }

    @Override
    protected void addBadge(int x, int y, int dumbbellTag) {
        int counter = 0;
        for (ImageView iv : mResultImages) {
            int tag = (Integer)iv.getTag();
            if (tag == dumbbellTag)
                counter++;
        }

        for (BadgeView badge : mBadges) {
            int tag = (Integer)badge.getTag();
            if (tag == dumbbellTag) {
                badge.setTitle(String.format("%d", counter));
                return;
            }
        }

        BadgeView badgeView = new BadgeView(mContext);
        badgeView.setTag(dumbbellTag);
        badgeView.setTitle(String.format("%d", counter));
        badgeView.setTextColor(Color.WHITE);

        float value = getValueForTag(dumbbellTag);

        if (value >= 20) {
            badgeView.setBadgeColor(Color.parseColor("#8f6cc9"));
        } else {
            badgeView.setBadgeColor(Color.parseColor("#90c249"));
        }

        FrameLayout.LayoutParams badgeLayoutParams = new FrameLayout.LayoutParams(
                Utils.convertDpToPixels(mContext, 20), Utils.convertDpToPixels(mContext, 20));
        badgeLayoutParams.topMargin = y-Utils.convertDpToPixels(mContext, 10);
        badgeLayoutParams.leftMargin = x-Utils.convertDpToPixels(mContext, 10);

        mDumbbellsView.addView(badgeView, badgeLayoutParams);

        mBadges.add(badgeView);
    }


    /**
     * Ignores the tap while an animation runs or when two copies are already shown. The first pick
     * resets mCurrentValue to 0, so any earlier total is replaced rather than added to.
     */
    private void dumbbellDidSelect(int i) {
        if (isAnimating) {
            return;
        }

        if (mResultImages.size() == 2) {
            return;
        }

        if (mResultImages.size() == 0) {
            mCurrentValue = 0;
        }

        float value = getValueForTag(i);

        mCurrentValue += value;

        // Set before the animation starts, so a second tap during the 400 ms flight is ignored.
        isAnimating = true;

        final ImageButton fromButton = mButtons.get(i);

        final Drawable image = mImages.get(i);
        final ImageView imageView = new ImageView(mContext, null);
        imageView.setImageDrawable(image);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setTag(i);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resultImageDidSelect((ImageView) v);
            }
        });

        // Both points are in mMainFrame coordinates. The copy starts exactly over the tapped
        // button, because it is added to mMainFrame with those margins.
        Point fromPoint = Utils.locationOnParent(fromButton, mMainFrame);
        Point toPoint = Utils.locationOnParent(mResultImageView, mMainFrame);

        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                image.getIntrinsicWidth(), image.getIntrinsicHeight());
        imageLayoutParams.topMargin = fromPoint.y;
        imageLayoutParams.leftMargin = fromPoint.x;

        mMainFrame.addView(imageView, imageLayoutParams);
        mResultImages.add(imageView);

        // The badge point is the button's bottom-right corner moved 10 dp inward, in grid
        // coordinates. addBadge then shifts it a further 10 dp to centre the 20 dp badge.
        Point addPoint = Utils.locationOnParent(fromButton, mDumbbellsView);
        addBadge(addPoint.x + fromButton.getWidth()-Utils.convertDpToPixels(mContext, 10),
                addPoint.y + fromButton.getHeight()-Utils.convertDpToPixels(mContext, 10), i);

        // The first copy lands 10 dp from the result view's left edge and the second at 60 dp, so
        // they sit side by side. Top centres the image vertically: an 80 px result view with a 40
        // px image gives an offset of 20.
        int left = toPoint.x + Utils.convertDpToPixels(mContext, 10);
        final int top = toPoint.y + (mResultImageView.getHeight() - image.getIntrinsicHeight())/2;
        if (mResultImages.size() > 1) {
            left = toPoint.x + Utils.convertDpToPixels(mContext, 60);
        }

        final int finalY  = top;
        final int finalX = left;

        int deltaX = left - fromPoint.x;
        int deltaY = top - fromPoint.y;

        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE,  deltaX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, deltaY);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation only moves where the view is drawn, not its layout
                // position. Without clearing it and moving the margins to the target, the copy
                // would jump back to the button.
                imageView.clearAnimation();

                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                        imageView.getWidth(), imageView.getHeight());
                imageLayoutParams.topMargin = finalY;
                imageLayoutParams.leftMargin = finalX;

                mMainFrame.updateViewLayout(imageView, imageLayoutParams);

                // The total and the unit label are shown only after the copy arrives. The custom
                // field is emptied so it does not contradict the summed value.
                mResultView.setText(Utils.formattedValue(mCurrentValue));
                mCustomField.setText("");
                mResultView.setVisibility(View.VISIBLE);
                mWeightTypeView.setVisibility(View.VISIBLE);

                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(animation);
    }

    @Override
    protected void removeResultImage(ImageView imageView) {
        int dumbbellTag = (Integer) imageView.getTag();
        mCurrentValue -= getValueForTag((int) imageView.getTag());
        mResultImages.remove(imageView);
        mMainFrame.removeView(imageView);
        int counter = 0;
        for (ImageView iv : mResultImages) {
            int tag = (Integer)iv.getTag();
            if (tag == dumbbellTag)
                counter++;
        }
        for (BadgeView badge : mBadges) {
            int tag = (Integer)badge.getTag();
            if (tag == dumbbellTag) {
                if (counter == 0) {
                    mDumbbellsView.removeView(badge);
                    mBadges.remove(badge);
                    // The loop must stop after mBadges.remove. Continuing a for-each over a list
                    // changed this way makes the iterator throw ConcurrentModificationException.
                    break;
                } else {
                    badge.setTitle(String.format("%d", counter));
                }
            }
        }
        mResultView.setText(Utils.formattedValue(mCurrentValue));
        // Once no copies remain, the total and unit are hidden again. The next pick then starts
        // from 0 in dumbbellDidSelect.
        if (mResultImages.size() == 0) {
            mResultView.setVisibility(View.INVISIBLE);
            mWeightTypeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fades the tapped copy out over 400 ms and only removes it when the fade ends. The flag
     * blocks other taps until then.
     */
    private void resultImageDidSelect(final ImageView imageView) {
        if (isAnimating) {
            return;
        }

        isAnimating = true;

        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeResultImage(imageView);
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(animation);
    }

    @Override
    protected void clear() {
        for (BadgeView badge : mBadges) {
            mDumbbellsView.removeView(badge);
        }

        super.clear();
    }
}
