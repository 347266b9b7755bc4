/*
 * WeightPicker holds a weight total and shows it with a lb or kg unit chosen by mWeightType. The
 * total changes when the custom field is edited, when a result image is removed, or when clear
 * resets it. Result images and count badges are keyed by integer tags that index mValues, so a
 * tag's weight is mValues at that index. Badge counts and the total are recalculated from
 * mResultImages whenever images change. done and openSettings end the interaction through the
 * listener.
 */
package com.zenlevio.imuscle.pickers;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DecimalDigitsInputFilter;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.BadgeView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class WeightPicker extends LinearLayout {

    protected Context mContext;
    protected WeightPickerListener mListener;

    /**
     * mWeightType "P" selects pounds; any other value is shown as kg, and "K" selects the kg cap
     * in customFieldEdited.
     */
    protected String mWeightType, mSide, mType;
    protected float mCurrentValue;

    protected EditText mCustomField;
    protected FrameLayout mMainFrame;
    protected Button mDoneButton, mClearButton;
    protected Button mSettingsButton;
    protected TextView mResultView, mWeightTypeView;
    protected ImageView mResultImageView;

    protected ArrayList<Number> mValues;
    protected ArrayList<ImageView> mResultImages;
    protected ArrayList<BadgeView> mBadges;
    protected ArrayList<ImageButton> mButtons;

    /**
     * Only stores settings and creates empty lists. The view fields stay null until assigned, and
     * they are protected so a subclass can assign them. Every method that touches a view needs
     * them set first.
     */
    public WeightPicker (Context context, String weightType, String side) {
        super(context);

        mContext = context;
        mType = "";
        mWeightType = weightType;
        mSide = side;
        mCurrentValue = 0;

        mResultImages = new ArrayList<ImageView>();
        mBadges = new ArrayList<BadgeView>();
        mButtons = new ArrayList<ImageButton>();
        mValues = new ArrayList<Number>();

    }

    public void setCurrentValue (float value) {

        // Clearing the field here means a later done uses this value rather than stale typed text.
        mCurrentValue = value;

        mCustomField.setText("");

        updateValues();

    }

    protected void updateValues() {

        if (mWeightType.equals("P")) mWeightTypeView.setText(mContext.getString(R.string.lb));
        else mWeightTypeView.setText(mContext.getString(R.string.kg));

        mResultView.setText(Utils.formattedValue(mCurrentValue));
        mResultView.setVisibility(VISIBLE);
        mWeightTypeView.setVisibility(VISIBLE);

    }

    /**
     * Maps a tag to its weight. Tags past the end of mValues give 0, so an image with such a tag
     * adds or subtracts nothing.
     */
    protected float getValueForTag (int tag) {

        if (tag < mValues.size()) return mValues.get(tag).floatValue();

        return 0.0f;

    }

    // Custom Field Actions

    protected void customFieldEdited() {

        float value = 0.0f;
        try {
            // Commas become dots, so "12,5" parses as 12.5. Empty or bad text gives 0.
            value = Float.valueOf(mCustomField.getText().toString().replace(",", "."));
        } catch (NumberFormatException nfe) {
            value = 0.0f;
        }

        // Caps at 1000 for kg and 2204.62 for pounds, roughly 1000 kg. Typing 2500 in kg mode
        // stores 1000 and shows "1000.0".
        if (mWeightType.equals("K") && value > 1000.0f) value = 1000.0f;
        if (mWeightType.equals("P") && value > 2204.62f) value = 2204.62f;

        setCurrentValue(value);

        // The formatted text is written while only a 10-character length filter applies. The
        // DecimalDigitsInputFilter is restored right after.
        mCustomField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        String formatted = String.format("%.1f", value);
        mCustomField.setText(formatted);

        mCustomField.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 1)});

        // A typed value replaces any image-built total, so all badges and result images are
        // dropped from the frame while the total stays visible.
        for (BadgeView badge : mBadges) {
            mMainFrame.removeView(badge);
        }
        mBadges.clear();

        for (ImageView image : mResultImages) {
            mMainFrame.removeView(image);
        }
        mResultImages.clear();

        mResultView.setVisibility(VISIBLE);
        mWeightTypeView.setVisibility(VISIBLE);

    }

    // Result Images & Badges

    protected void addBadge (int x, int y, int tag) {

        // Counts only images already in mResultImages, so a caller that adds the image before
        // calling gets a count that includes it.
        int count = 0;
        for (ImageView image : mResultImages) {
            if ((Integer) image.getTag() == tag) count++;
        }

        for (BadgeView badge : mBadges) {
            // An existing badge for this tag is only retitled, so each tag has at most one badge.
            if ((Integer) badge.getTag() == tag) {

                badge.setTitle(String.format("%d", count));

                return;

            }
        }

        BadgeView badgeView = new BadgeView(mContext);
        badgeView.setTag(tag);
        badgeView.setTitle(String.format("%d", count));
        badgeView.setTextColor(Color.WHITE);

        // Purple for tags weighing 20 or more, green below that.
        if (getValueForTag(tag) >= 20.0f) badgeView.setBadgeColor(Color.parseColor("#8f6cc9"));
        else badgeView.setBadgeColor(Color.parseColor("#90c249"));

        // The badge is 20dp square and offset by 10dp on each axis, which centres it on (x, y) in
        // mMainFrame.
        int badgeWidth = Utils.convertDpToPixels(mContext, 20);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(badgeWidth, badgeWidth);
        layoutParams.topMargin = y - Utils.convertDpToPixels(mContext, 10);
        layoutParams.leftMargin = x - Utils.convertDpToPixels(mContext, 10);

        mMainFrame.addView(badgeView, layoutParams);

        mBadges.add(badgeView);

    }

    protected void removeResultImage (ImageView image) {

        int tag = (Integer) image.getTag();

        // Subtracts this image's tag weight, so removing one image with tag weight 5 from a 15
        // total leaves 10.
        mCurrentValue -= getValueForTag((Integer) image.getTag());

        mResultImages.remove(image);
        mMainFrame.removeView(image);

        int count = 0;
        for (ImageView otherImage : mResultImages) {
            if ((Integer) otherImage.getTag() == tag) count++;
        }

        for (BadgeView otherBadge : mBadges) {
            if ((Integer) otherBadge.getTag() == tag) {
                if (count == 0) {

                    mMainFrame.removeView(otherBadge);
                    // The break is needed because mBadges is being iterated while it is modified.
                    // It ends the loop at once after the removal.
                    mBadges.remove(otherBadge);

                    break;

                } else {

                    otherBadge.setTitle(String.format("%d", count));

                }
            }
        }

        mResultView.setText(Utils.formattedValue(mCurrentValue));

        // Once the last image is gone, the total and unit are hidden, but mCurrentValue keeps
        // whatever the subtractions left.
        if (mResultImages.size() == 0) {

            mResultView.setVisibility(INVISIBLE);
            mWeightTypeView.setVisibility(INVISIBLE);

        }

    }

    protected void clear () {

        mCustomField.setText("");

        for (BadgeView badge : mBadges) {
            mMainFrame.removeView(badge);
        }
        mBadges.clear();

        // With no images there is nothing to animate, so the reset happens immediately.
        if (mResultImages.size() == 0) {

            mCurrentValue = 0.0f;

            mResultView.setText("");
            mResultView.setVisibility(INVISIBLE);
            mWeightTypeView.setVisibility(INVISIBLE);

        }

        // With images, each one fades out over 400 ms. Until the last fade ends, mCurrentValue
        // still holds the old total, so a done call during the fade reports that total.
        for (final ImageView imageView : mResultImages) {

            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            // Fill-after keeps each image transparent between the end of its fade and its removal.
            fadeOut.setFillAfter(true);
            fadeOut.setDuration(400);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {

                    mMainFrame.removeView(imageView);
                    mResultImages.remove(imageView);

                    // The reset runs only in the callback that empties the list, which is the last
                    // image to finish.
                    if (mResultImages.size() == 0) {

                        mCurrentValue = 0.0f;

                        mResultView.setText("");
                        mResultView.setVisibility(INVISIBLE);
                        mWeightTypeView.setVisibility(INVISIBLE);

                    }

                }
            });

            imageView.startAnimation(fadeOut);

        }

    }

    protected void done() {

        // Non-empty field text overrides the stored total, using the same comma-to-dot parsing
        // with 0 on failure. An empty field keeps the total built from images or setCurrentValue.
        if (mCustomField.getText().toString().length() > 0) {
            try {
                mCurrentValue = Float.valueOf(mCustomField.getText().toString().replace(",", "."));
            } catch (NumberFormatException nfe) {
                mCurrentValue = 0.0f;
            }
        }

        if (mListener != null) mListener.onDone(mCurrentValue);

    }

    protected void openSettings() {

        // Both flags are set before the event is posted, so they are in place for whatever reacts
        // to "OpenWeightSettings".
        DataHelper.getInstance().openWeightSettings = true;
        DataHelper.getInstance().openWeightSettingsType = mType;

        EventService.getInstance().post("OpenWeightSettings", null);

        // The picker then closes through onCancel, so no weight is reported.
        if (mListener != null) mListener.onCancel();

    }

    // Set Weight Picker Listener

    public void setWeightPickerListener (WeightPickerListener listener) {
        this.mListener = listener;
    }

    // Interfaces

    public interface WeightPickerListener {

        /**
         * Gets the final weight in the unit given by mWeightType.
         */
        public void onDone (float value);

        /**
         * Called when the picker closes without a value, as openSettings does.
         */
        public void onCancel();

    }

}
