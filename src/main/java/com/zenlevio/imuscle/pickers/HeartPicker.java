/*
 * Lets the user pick a heart rate by dragging a circular control or typing a number, and bolds the
 * name of the training zone the value falls in. The control's callback, the clear button, the
 * custom field and the constructor all update through setCurrentValue. That method stores the
 * value, moves the control, shows the number and sets the zone labels. The done button clamps the
 * value to 50..200 and passes it to the registered listener, if there is one.
 */
package com.zenlevio.imuscle.pickers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.CircleControlView;
import com.the3d4medical.imuscle2.smartphones.R;

public class HeartPicker extends FrameLayout {
    /**
     * onSelect receives the value from the done button, which has already clamped it to 50..200.
     */
    public interface HeartPickerListener {
        public void onSelect(int value);
    }

    private TextView mValueView;
    private TextView mRestView;
    private TextView mWarmUpView;
    private TextView mFatBurnView;
    private TextView mEnduranceView;
    private TextView mHardcoreView;
    private Button mDoneButton;
    private Button mClearButton;
    private EditText mCustomField;
    private CircleControlView mCircleControlView;

    private Context mContext;

    private HeartPickerListener mListener;

    /**
     * Can fall outside 50..200 when the public setCurrentValue is called directly. Only the done
     * button and the custom field clamp it.
     */
    private int mCurrentValue;

    public HeartPicker(Context context) {
        super(context, null);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.heart_picker, this);

        mValueView = (TextView) rootView.findViewById(R.id.value);

        mRestView = (TextView) rootView.findViewById(R.id.rest);
        mWarmUpView = (TextView) rootView.findViewById(R.id.warm_up);
        mFatBurnView = (TextView) rootView.findViewById(R.id.fat_burn);
        mEnduranceView = (TextView) rootView.findViewById(R.id.endurance);
        mHardcoreView = (TextView) rootView.findViewById(R.id.hardcore);

        mDoneButton = (Button) rootView.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamps here because setCurrentValue accepts any int, so a caller may have set a
                // value out of range.
                if (mCurrentValue < 50) {
                    mCurrentValue = 50;
                }
                if (mCurrentValue > 200) {
                    mCurrentValue = 200;
                }
                if (mListener != null) {
                    mListener.onSelect(mCurrentValue);
                }
            }
        });

        mClearButton = (Button) rootView.findViewById(R.id.clear_button);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear restores 120, the same value the constructor starts with.
                setCurrentValue(120);
            }
        });

        mCustomField = (EditText) rootView.findViewById(R.id.custom_field);
        mCustomField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty or non-numeric text parses to 0 and is then raised to 50. Typing 250 gives
                // 200.
                try {
                    mCurrentValue = Integer.valueOf(mCustomField.getText().toString());
                } catch (NumberFormatException e) {
                    mCurrentValue = 0;
                }
                if (mCurrentValue < 50) {
                    mCurrentValue = 50;
                }
                if (mCurrentValue > 200) {
                    mCurrentValue = 200;
                }
                // setCurrentValue empties the custom field, so the clamped number is written back
                // only after that call. Reversing the two lines would leave the field blank.
                setCurrentValue(mCurrentValue);
                mCustomField.setText(String.format("%d", mCurrentValue));
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCustomField.getWindowToken(), 0);
                return true;
            }
        });

        mCircleControlView = (CircleControlView) rootView.findViewById(R.id.circle_control);
        mCircleControlView.setHandleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.heart_handle));
        mCircleControlView.setBackgroundImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.heart_circle));
        // The control's range matches the 50..200 clamp used by the done button and the custom
        // field.
        mCircleControlView.setMinValue(50);
        mCircleControlView.setMaxValue(200);
        mCircleControlView.setHandleRadius(Utils.convertDpToPixels(mContext, 55));
        mCircleControlView.setCircleControlViewListener(new CircleControlView.CircleControlViewListener() {
            @Override
            public void onValueChange(int value) {
                setCurrentValue(value);
            }
        });

        setCurrentValue(120);
    }

    /**
     * Resets all five zone labels to normal, then bolds the one whose band holds the value: 50–79
     * rest, 80–109 warm up, 110–139 fat burn, 140–169 endurance, 170–200 hardcore. For example,
     * 120 bolds fat burn. A value outside 50..200 leaves every label normal.
     */
    public void setCurrentValue(int value) {
        mCurrentValue = value;
        mCircleControlView.setCurrentValue(mCurrentValue);
        mValueView.setText(String.format("%d", mCurrentValue));
        mCustomField.setText("");
        mRestView.setTypeface(null, Typeface.NORMAL);
        mWarmUpView.setTypeface(null, Typeface.NORMAL);
        mFatBurnView.setTypeface(null, Typeface.NORMAL);
        mEnduranceView.setTypeface(null, Typeface.NORMAL);
        mHardcoreView.setTypeface(null, Typeface.NORMAL);

        if (mCurrentValue >= 50 && mCurrentValue < 80) {
            mRestView.setTypeface(null, Typeface.BOLD);
        }
        if (mCurrentValue >= 80 && mCurrentValue < 110) {
            mWarmUpView.setTypeface(null, Typeface.BOLD);
        }
        if (mCurrentValue >= 110 && mCurrentValue < 140) {
            mFatBurnView.setTypeface(null, Typeface.BOLD);
        }
        if (mCurrentValue >= 140 && mCurrentValue < 170) {
            mEnduranceView.setTypeface(null, Typeface.BOLD);
        }
        if (mCurrentValue >= 170 && mCurrentValue <= 200) {
            mHardcoreView.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * With no listener set, done still clamps mCurrentValue but reports nothing.
     */
    public void setHeartPickerListener(HeartPickerListener listener) {
        mListener = listener;
    }
}
