/*
 * Builds a machine weight-stack picker that lists the stored values in a ListView through a
 * StackAdapter. Tapping a row marks it selected, makes its number the current value, clears the
 * custom field and refreshes the display. Typing a custom value runs the inherited handling and
 * then clears the row selection, so the list and the field never both show as chosen. Done and
 * settings hand off to the inherited handlers.
 */
package com.zenlevio.imuscle.pickers;

import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevio.imuscle.adapters.StackAdapter;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DecimalDigitsInputFilter;
import com.the3d4medical.imuscle2.smartphones.R;

public class MachinePicker extends WeightPicker {

    private ListView mStackView;
    private StackAdapter mAdapter;

    public MachinePicker(Context context, String weightType) {
        super(context, weightType, "");
        // Must be set before loading, because the storage key is built from it.
        mType = "MachineValues";

        // init view
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.machine_picker, this);

        mMainFrame = (FrameLayout)view.findViewById(R.id.main_frame);

        mResultView = (TextView)view.findViewById(R.id.result);
        mWeightTypeView = (TextView)view.findViewById(R.id.weight_type);
        mResultImageView = (ImageView)view.findViewById(R.id.result_image);

        mStackView = (ListView)view.findViewById(R.id.stack);

        mCustomField = (EditText)view.findViewById(R.id.custom_field);
        mCustomField.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 1)});
        mCustomField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any editor action: it hides the keyboard, applies the typed value,
                // moves focus off the field and consumes the action.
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

        mSettingsButton = (Button)view.findViewById(R.id.settings_button);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        // load values
        mValues.clear();
        mValues.addAll(DataHelper.getInstance().getWeightValues(mType + "_" + mWeightType));

        // Created after mValues is filled, so the list shows the values just loaded for this unit.
        mAdapter = new StackAdapter(mContext, mValues, mWeightType);
        mStackView.setAdapter(mAdapter);

        mStackView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setSelectedIndex(position);

                // The row item is read as a Number and converted to float, so stored integers and
                // floats are both accepted.
                mCurrentValue = ((Number)mAdapter.getItem(position)).floatValue();
                mCustomField.setText("");
                updateValues();
            }
        });
    }

    @Override
    protected void customFieldEdited() {
        super.customFieldEdited();
        // An index of −1 is passed after the custom value is applied, so that no stack row stays
        // marked once a typed value has replaced it.
        mAdapter.setSelectedIndex(-1);
    }

}
