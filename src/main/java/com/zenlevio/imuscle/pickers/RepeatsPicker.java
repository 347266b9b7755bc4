/*
 * RepeatsPicker is a picker view that inflates its layout into itself and offers nine preset
 * repeat-count buttons plus a free-entry number field. A button tap highlights that button, bolds
 * the label of its group of three, stores the button's tag value and reports it to the listener.
 * Submitting the field parses the text, caps it at 100, bolds the custom label and reports the
 * result the same way. setCurrentValue sets the state from outside without calling the listener.
 * Every path first calls unselectButtons, so at most one button is highlighted at a time.
 */
package com.zenlevio.imuscle.pickers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;

public class RepeatsPicker extends FrameLayout {

    private Context mContext;
    private RepeatsPickerListener mListener;
    /**
     * One shared instance serves all nine buttons; it tells them apart by the view passed to
     * onClick.
     */
    private ButtonClickListener mButtonClickListener;

    private TextView mToneView, mMassView, mStrengthView, mCustomView;
    private Button mButton1, mButton2, mButton3, mButton4, mButton5, mButton6, mButton7, mButton8, mButton9;
    private EditText mCustomField;

    /**
     * Last chosen repeat count. It starts at 0 and is reported through mListener.
     */
    private int mCurrentValue;

    public RepeatsPicker (Context context) {
        super(context, null);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.repeats_picker, this);

        mToneView = (TextView) layout.findViewById(R.id.tone);
        mMassView = (TextView) layout.findViewById(R.id.mass);
        mStrengthView = (TextView) layout.findViewById(R.id.strength);
        mCustomView = (TextView) layout.findViewById(R.id.custom);

        mButtonClickListener = new ButtonClickListener();

        mButton1 = (Button) layout.findViewById(R.id.button_1);
        mButton1.setOnClickListener(mButtonClickListener);
        mButton2 = (Button) layout.findViewById(R.id.button_2);
        mButton2.setOnClickListener(mButtonClickListener);
        mButton3 = (Button) layout.findViewById(R.id.button_3);
        mButton3.setOnClickListener(mButtonClickListener);
        mButton4 = (Button) layout.findViewById(R.id.button_4);
        mButton4.setOnClickListener(mButtonClickListener);
        mButton5 = (Button) layout.findViewById(R.id.button_5);
        mButton5.setOnClickListener(mButtonClickListener);
        mButton6 = (Button) layout.findViewById(R.id.button_6);
        mButton6.setOnClickListener(mButtonClickListener);
        mButton7 = (Button) layout.findViewById(R.id.button_7);
        mButton7.setOnClickListener(mButtonClickListener);
        mButton8 = (Button) layout.findViewById(R.id.button_8);
        mButton8.setOnClickListener(mButtonClickListener);
        mButton9 = (Button) layout.findViewById(R.id.button_9);
        mButton9.setOnClickListener(mButtonClickListener);

        // Each tag is the count its button stands for, read back by setText, selectButton,
        // setCurrentValue and the click listener. Tags must be set before the setText calls below,
        // because unboxing a missing tag throws a NullPointerException.
        mButton1.setTag(1);
        mButton2.setTag(3);
        mButton3.setTag(5);
        mButton4.setTag(8);
        mButton5.setTag(10);
        mButton6.setTag(12);
        mButton7.setTag(15);
        mButton8.setTag(20);
        mButton9.setTag(25);

        setText(mButton1);
        setText(mButton2);
        setText(mButton3);
        setText(mButton4);
        setText(mButton5);
        setText(mButton6);
        setText(mButton7);
        setText(mButton8);
        setText(mButton9);

        mCustomField = (EditText) layout.findViewById(R.id.custom_field);
        mCustomField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // Runs for any editor action on the field, so the value is committed whatever action
            // id or key event triggered it.
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                // Empty or non-numeric text throws NumberFormatException and gives 0. Anything
                // above 100 is capped, so "150" becomes 100.
                try {
                    mCurrentValue = Integer.valueOf(mCustomField.getText().toString());
                } catch (NumberFormatException nfe) {
                    mCurrentValue = 0;
                }
                if (mCurrentValue > 100) mCurrentValue = 100;
                // Clears any preset highlight so the custom label is the only bold one.
                unselectButtons();
                mCustomView.setTypeface(null, Typeface.BOLD);

                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard once the value is committed.
                inputManager.hideSoftInputFromWindow(mCustomField.getWindowToken(), 0);

                if (mListener != null) mListener.onSelect(mCurrentValue);

                // Returning true consumes the action for every action id.
                return true;

            }
        });
        mCustomField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {

                // Bolds the custom label only when focus is gained. Losing focus leaves it bold
                // until unselectButtons runs.
                if (b) {
                    mCustomView.setTypeface(null, Typeface.BOLD);
                }

            }
        });

        // Sets the initial state: no value, unselected backgrounds and normal labels everywhere.
        mCurrentValue = 0;
        unselectButtons();

    }

    /**
     * Shows the button's tag as its caption, for example tag 12 becomes "12". The tag must already
     * be set.
     */
    private void setText (Button button) {

        int tag = (Integer) button.getTag();

        button.setText(String.format("%d", tag));

    }

    /**
     * Resets all nine buttons to their unselected drawables and all four labels to normal weight.
     * selectButton, setCurrentValue and the field handler call it first to clear the previous
     * choice.
     */
    private void unselectButtons () {

        mButton1.setBackground(getResources().getDrawable(R.drawable.strength_1_bg));
        mButton2.setBackground(getResources().getDrawable(R.drawable.strength_2_bg));
        mButton3.setBackground(getResources().getDrawable(R.drawable.strength_3_bg));
        mButton4.setBackground(getResources().getDrawable(R.drawable.mass_1_bg));
        mButton5.setBackground(getResources().getDrawable(R.drawable.mass_2_bg));
        mButton6.setBackground(getResources().getDrawable(R.drawable.mass_3_bg));
        mButton7.setBackground(getResources().getDrawable(R.drawable.tone_1_bg));
        mButton8.setBackground(getResources().getDrawable(R.drawable.tone_2_bg));
        mButton9.setBackground(getResources().getDrawable(R.drawable.tone_3_bg));

        mToneView.setTypeface(null, Typeface.NORMAL);
        mMassView.setTypeface(null, Typeface.NORMAL);
        mStrengthView.setTypeface(null, Typeface.NORMAL);
        mCustomView.setTypeface(null, Typeface.NORMAL);

    }

    /**
     * Clears everything, then highlights one button and bolds its group label. Buttons 1 to 3 bold
     * mStrengthView, 4 to 6 bold mMassView and 7 to 9 bold mToneView.
     */
    private void selectButton (Button button) {

        unselectButtons();

        // The stored value comes from the tag, so a button tapped with tag 20 sets mCurrentValue
        // to 20.
        mCurrentValue = (Integer) button.getTag();

        if (button == mButton1) {
            mButton1.setBackground(getResources().getDrawable(R.drawable.strength_1_bg_selected));
            mStrengthView.setTypeface(null, Typeface.BOLD);
        }
        if (button == mButton2) {
            mButton2.setBackground(getResources().getDrawable(R.drawable.strength_2_bg_selected));
            mStrengthView.setTypeface(null, Typeface.BOLD);
        }
        if (button == mButton3) {
            mButton3.setBackground(getResources().getDrawable(R.drawable.strength_3_bg_selected));
            mStrengthView.setTypeface(null, Typeface.BOLD);
        }
        if (button == mButton4) {
            mButton4.setBackground(getResources().getDrawable(R.drawable.mass_1_bg_selected));
            mMassView.setTypeface(null, Typeface.BOLD);
        }
        if (button == mButton5) {
            mButton5.setBackground(getResources().getDrawable(R.drawable.mass_2_bg_selected));
            mMassView.setTypeface(null, Typeface.BOLD);
        }
        if (button == mButton6) {
            mButton6.setBackground(getResources().getDrawable(R.drawable.mass_3_bg_selected));
            mMassView.setTypeface(null, Typeface.BOLD);
        }
        if (button == mButton7) {
            mButton7.setBackground(getResources().getDrawable(R.drawable.tone_1_bg_selected));
            mToneView.setTypeface(null, Typeface.BOLD);
        }
        if (button == mButton8) {
            mButton8.setBackground(getResources().getDrawable(R.drawable.tone_2_bg_selected));
            mToneView.setTypeface(null, Typeface.BOLD);
        }
        if (button == mButton9) {
            mButton9.setBackground(getResources().getDrawable(R.drawable.tone_3_bg_selected));
            mToneView.setTypeface(null, Typeface.BOLD);
        }

    }

    /**
     * Restores a value without notifying the listener. A value equal to a preset tag highlights
     * that button with the field empty. Any other value, 0 included, leaves every button
     * unselected and writes the number into the custom field.
     */
    public void setCurrentValue (int value) {

        mCurrentValue = value;

        mCustomField.setText("");

        // The cast unboxes the tag, so this is an int comparison. For example, 8 matches mButton4,
        // while 7 falls through to the else branch.
        if (value == (Integer) mButton1.getTag()) selectButton(mButton1);
        else if (value == (Integer) mButton2.getTag()) selectButton(mButton2);
        else if (value == (Integer) mButton3.getTag()) selectButton(mButton3);
        else if (value == (Integer) mButton4.getTag()) selectButton(mButton4);
        else if (value == (Integer) mButton5.getTag()) selectButton(mButton5);
        else if (value == (Integer) mButton6.getTag()) selectButton(mButton6);
        else if (value == (Integer) mButton7.getTag()) selectButton(mButton7);
        else if (value == (Integer) mButton8.getTag()) selectButton(mButton8);
        else if (value == (Integer) mButton9.getTag()) selectButton(mButton9);
        else {
            // Without a matching tag, the custom field shows the number, so 7 appears as "7".
            unselectButtons();
            mCustomField.setText(String.format("%d", mCurrentValue));
        }

    }

    /**
     * Replaces any earlier listener. Null turns off notifications, because every call site checks
     * for null.
     */
    public void setRepeatsPickerListener (RepeatsPickerListener listener) {
        this.mListener = listener;
    }

    // Button Click Listener

    protected class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Selects first, so the highlight and mCurrentValue are updated before the listener
            // sees the tag value.
            selectButton((Button) view);

            if (mListener != null) mListener.onSelect((Integer) view.getTag());

        }
    }

    // Interfaces

    public interface RepeatsPickerListener {

        /**
         * Receives the chosen repeat count, from a preset tag or from the capped custom entry.
         */
        public void onSelect (int value);

    }

}
