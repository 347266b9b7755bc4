/*
 * Builds a kettlebell weight picker in which seven image buttons each show a stored weight, drawn
 * on a kettlebell image chosen by its kilogram value. Tapping a button animates a copy of its
 * image into the result area and adds that weight to mCurrentValue. Up to two copies can be
 * combined, and tapping a copy fades it out before handing it to removeResultImage. Both
 * animations share the isAnimating flag, so no selection or removal starts while another is
 * running. The custom field, done, clear and settings controls hand off to the inherited handlers.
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
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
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

public class KettlebellPicker extends WeightPicker {

    /**
     * Set while a move or fade animation runs and cleared in its end callback. Taps on buttons and
     * result images are ignored while it is true.
     */
    private boolean isAnimating;

    public KettlebellPicker(Context context, String weightType) {
        super(context, weightType, "");
        // Must be set before the values are loaded below, because the storage key is built from
        // it.
        mType = "KettlebellValues";

        // init view
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.kettlebell_picker, this);

        mMainFrame = (FrameLayout)view.findViewById(R.id.main_frame);

        mResultView = (TextView)view.findViewById(R.id.result);
        mWeightTypeView = (TextView)view.findViewById(R.id.weight_type);
        mResultImageView = (ImageView)view.findViewById(R.id.result_image);

        mCustomField = (EditText)view.findViewById(R.id.custom_field);
        mCustomField.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 1)});
        mCustomField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any editor action: it hides the keyboard and applies the typed value.
                // Moving focus to the main frame then takes focus off the field, and returning
                // true consumes the action.
                InputMethodManager im = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(mCustomField.getWindowToken(), 0);
                customFieldEdited();
                mMainFrame.requestFocus();
                return true;
            }
        });

        mDoneButton = (Button)view.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                done();
            }
        });

        mClearButton = (Button)view.findViewById(R.id.clear_button);
        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clear();
            }
        });

        mSettingsButton = (Button)view.findViewById(R.id.settings_button);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        ImageButton button1 = (ImageButton)view.findViewById(R.id.button_1);
        // These tags are later overwritten in updateValues with each button's position in
        // mButtons. kettlebellDidSelect then uses the tag both as the value key and as the list
        // index.
        button1.setTag(0);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kettlebellDidSelect((Integer)v.getTag());
            }
        });
        mButtons.add(button1);

        ImageButton button2 = (ImageButton)view.findViewById(R.id.button_2);
        button2.setTag(1);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kettlebellDidSelect((Integer)v.getTag());
            }
        });
        mButtons.add(button2);

        ImageButton button3 = (ImageButton)view.findViewById(R.id.button_3);
        button3.setTag(2);
        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kettlebellDidSelect((Integer)v.getTag());
            }
        });
        mButtons.add(button3);

        ImageButton button4 = (ImageButton)view.findViewById(R.id.button_4);
        button4.setTag(3);
        button4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kettlebellDidSelect((Integer)v.getTag());
            }
        });
        mButtons.add(button4);

        ImageButton button5 = (ImageButton)view.findViewById(R.id.button_5);
        button5.setTag(6);
        button5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kettlebellDidSelect((Integer)v.getTag());
            }
        });
        mButtons.add(button5);

        ImageButton button6 = (ImageButton)view.findViewById(R.id.button_6);
        button6.setTag(5);
        button6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kettlebellDidSelect((Integer)v.getTag());
            }
        });
        mButtons.add(button6);

        ImageButton button7 = (ImageButton)view.findViewById(R.id.button_7);
        button7.setTag(8);
        button7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                kettlebellDidSelect((Integer)v.getTag());
            }
        });
        mButtons.add(button7);

        // load values
        mValues.clear();
        // Values are stored per picker type and unit, for example under "KettlebellValues_K" when
        // the weight type is "K".
        mValues.addAll(DataHelper.getInstance().getWeightValues(mType + "_" + mWeightType));

        isAnimating = false;
    }

    @Override
    protected void updateValues() {
        super.updateValues();

        // Every unit other than "K" is labelled in pounds.
        String text = mContext.getString(R.string.lb);
        if (mWeightType.equals("K"))
            text = mContext.getString(R.string.kg);

        // Starts as the smallest image. It is reused unchanged for a disabled button when no
        // positive value has been decoded earlier in the loop.
        Bitmap kettlebell = BitmapFactory.decodeResource(getResources(), R.drawable.kettlebell_1);
        // Walks the first seven buttons and resets each tag to its index, so a tag always matches
        // the button's position in mButtons.
        for (int i=0; i<7; i++) {
            float value = getValueForTag(i);
            ImageButton imageButton = mButtons.get(i);
            imageButton.setTag(i);

            if (value > 0) {
                // Size bands are in kilograms, so a pound value is converted first. A value whose
                // kilogram equivalent is 12 falls in the 10–15 band and gets kettlebell_4 with 10
                // dp text drawn 42 dp from the top.
                float valueKg = Utils.convertKgLb(value, mWeightType, "K");

                int fontSize;
                int textTop;

                // Bands are checked in increasing order, and anything above 32 kg falls through to
                // the largest image.
                if (valueKg <= 3) {
                    kettlebell = BitmapFactory.decodeResource(getResources(), R.drawable.kettlebell_1);
                    fontSize = Utils.convertDpToPixels(mContext, 8);
                    textTop = Utils.convertDpToPixels(mContext, 29);
                }
                else if (valueKg > 3 && valueKg <= 5) {
                    kettlebell = BitmapFactory.decodeResource(getResources(), R.drawable.kettlebell_2);
                    fontSize = Utils.convertDpToPixels(mContext, 8);
                    textTop = Utils.convertDpToPixels(mContext, 32);
                }
                else if (valueKg > 5 && valueKg <= 10) {
                    kettlebell = BitmapFactory.decodeResource(getResources(), R.drawable.kettlebell_3);
                    fontSize = Utils.convertDpToPixels(mContext, 9);
                    textTop = Utils.convertDpToPixels(mContext, 38);
                }
                else if (valueKg > 10 && valueKg <=15) {
                    kettlebell = BitmapFactory.decodeResource(getResources(), R.drawable.kettlebell_4);
                    fontSize = Utils.convertDpToPixels(mContext, 10);
                    textTop = Utils.convertDpToPixels(mContext, 42);
                }
                else if (valueKg > 15 && valueKg <= 20) {
                    kettlebell = BitmapFactory.decodeResource(getResources(), R.drawable.kettlebell_5);
                    fontSize = Utils.convertDpToPixels(mContext, 10);
                    textTop = Utils.convertDpToPixels(mContext, 45);
                }
                else if (valueKg > 20 && valueKg <= 32) {
                    kettlebell = BitmapFactory.decodeResource(getResources(), R.drawable.kettlebell_6);
                    fontSize = Utils.convertDpToPixels(mContext, 10);
                    textTop = Utils.convertDpToPixels(mContext, 47);
                }
                else {
                    kettlebell = BitmapFactory.decodeResource(getResources(), R.drawable.kettlebell_7);
                    fontSize = Utils.convertDpToPixels(mContext, 12);
                    textTop = Utils.convertDpToPixels(mContext, 58);
                }

                // The label carries the unit, for example "16 kg"; the number's format comes from
                // Utils.formattedValue.
                String valueString = Utils.formattedValue(value) + " " + text;

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setTextSize(fontSize);

                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);

                Rect bounds = new Rect();
                paint.getTextBounds(valueString, 0, valueString.length(), bounds);

                // Centres the text horizontally: a 100 px wide image with 40 px of text gives
                // textLeft 30.
                int textLeft = (kettlebell.getWidth() - bounds.width()) / 2;
                Bitmap kettlebellImage = Utils.drawTextOnBitmap(kettlebell, valueString, textLeft, textTop, paint);
                imageButton.setImageDrawable(new BitmapDrawable(getResources(), kettlebellImage));
                imageButton.setEnabled(true);
            }
            else {
                Drawable drawable = new BitmapDrawable(getResources(), kettlebell);
                // LightingColorFilter scales each channel by 0xBE/0xFF and then adds 0x6D, which
                // washes the image toward grey for a button with no value.
                drawable.setColorFilter(new LightingColorFilter(0xBEBEBE, 0x6D6D6D));
                imageButton.setImageDrawable(drawable);
                imageButton.setEnabled(false);
            }
        }
    }

    /**
     * Takes the tag of the tapped button, which is both the key passed to getValueForTag and the
     * index into mButtons.
     */
    private void kettlebellDidSelect(int tag) {
        if (isAnimating)
            return;

        // check results limit
        if (mResultImages.size() == 2)
            return;

        // At most two result images can exist. The first one restarts the running total, and the
        // second adds to it.
        if (mResultImages.size() == 0)
            mCurrentValue = 0;

        float value = getValueForTag(tag);
        mCurrentValue += value;

        isAnimating = true;

        final ImageButton imageButton = mButtons.get(tag);
        // The copy shows the same drawable, including the drawn weight label.
        final Drawable drawable = imageButton.getDrawable();

        final ImageView imageView = new ImageView(mContext, null);
        imageView.setImageDrawable(drawable);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setTag(tag);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resultImageDidSelect((ImageView) v);
            }
        });

        // Both points are in the main frame's coordinates, so they can be used directly as margins
        // for the overlay copy and as animation deltas.
        Point start = Utils.locationOnParent(imageButton, mMainFrame);
        Point end = Utils.locationOnParent(mResultImageView, mMainFrame);

        // add selected image to view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageButton.getWidth(), imageButton.getHeight());
        // Places the copy exactly over the tapped button before it moves.
        params.topMargin = start.y;
        params.leftMargin = start.x;
        mMainFrame.addView(imageView, params);
        mResultImages.add(imageView);

        // The badge is anchored 10 dp inside the button's bottom-right corner.
        addBadge(start.x + imageButton.getWidth() - Utils.convertDpToPixels(mContext, 10), start.y + imageButton.getHeight() - Utils.convertDpToPixels(mContext, 10), tag);

        // setup end position
        int endX = end.x + Utils.convertDpToPixels(mContext, 10);
        // The copy ends at 70% of the button height. This puts its bottom edge 5 dp above the
        // bottom of the result image: with a 100 px button and a 200 px result view at y = 50,
        // that is 50 + 200 − 70 − 5 = 175.
        final int finalY = (int) (end.y + mResultImageView.getHeight() - imageButton.getHeight() * 0.7f - Utils.convertDpToPixels(mContext, 5));

        // if there is another selected image, place this one beside it
        if (mResultImages.size() > 1) {
            ImageView otherImage = mResultImages.get(0);

            int offset = Utils.convertDpToPixels(mContext, 30);
            // The second copy's x is measured from the frame's left edge rather than from the
            // result view: with a 70 px wide first image and 30 dp = 90 px, it lands at x = 160.
            endX = offset + otherImage.getWidth();
        }

        final int finalX = endX;
        final int deltaX = finalX - start.x;
        final int deltaY = finalY - start.y;

        // animate
        AnimationSet set = new AnimationSet(false);

        // No pivot is given, so scaling is about the view's top-left corner. This is why the
        // translation alone decides where that corner ends up.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 0.7f, 1.f, 0.7f);
        scaleAnimation.setDuration(300);

        // The deltas are absolute pixels from the copy's starting margins. Both child animations
        // run for the same 300 ms, so the move and the shrink finish together.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.f, TranslateAnimation.ABSOLUTE, deltaX, TranslateAnimation.ABSOLUTE, 0.f, TranslateAnimation.ABSOLUTE, deltaY);
        translateAnimation.setDuration(300);

        set.addAnimation(scaleAnimation);
        set.addAnimation(translateAnimation);

        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // remove animation
                imageView.clearAnimation();

                // reposition image view
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(imageView.getWidth() * 0.7f), (int)(imageView.getHeight() * 0.7f));
                // A view animation does not move the view itself. Without clearing it and resizing
                // and repositioning the view to its scaled final place, the copy would jump back
                // to its starting position and size.
                params.topMargin = finalY;
                params.leftMargin = finalX;
                mMainFrame.updateViewLayout(imageView, params);

                // The total is shown only after the animation ends. The typed custom value is
                // cleared so that it does not compete with the selection.
                mResultView.setText(Utils.formattedValue(mCurrentValue));
                mCustomField.setText("");

                mResultView.setVisibility(View.VISIBLE);
                mWeightTypeView.setVisibility(View.VISIBLE);

                // Cleared last, so that another tap is accepted only once the layout and text are
                // final.
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // start animation
        imageView.startAnimation(set);
    }

    /**
     * Fades a tapped result copy over 400 ms and then removes it. isAnimating stays set for the
     * whole fade, so taps on buttons and copies are ignored until removal is done.
     */
    private void resultImageDidSelect(final ImageView imageView) {
        if (isAnimating)
            return;

        isAnimating = true;

        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(400);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal happens only after the fade ends, so the view stays attached while it
                // animates.
                removeResultImage(imageView);
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        imageView.startAnimation(animation);
    }
}
