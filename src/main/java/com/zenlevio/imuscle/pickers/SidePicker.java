/*
 * SidePicker inflates its layout into itself and turns taps on three frames into a callback
 * carrying one of the literal strings "Left", "Right" or "Both". It holds no selection state, so
 * each tap just forwards its string.
 */
package com.zenlevio.imuscle.pickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.the3d4medical.imuscle2.smartphones.R;

public class SidePicker extends FrameLayout {

    private SidePickerListener mListener;

    public SidePicker (Context context) {
        super(context, null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.side_picker, this);

        FrameLayout leftFrame = (FrameLayout) layout.findViewById(R.id.left);
        leftFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps made before a listener is set are ignored.
                if (mListener != null) mListener.onSelect("Left");

            }
        });

        FrameLayout rightFrame = (FrameLayout) layout.findViewById(R.id.right);
        rightFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) mListener.onSelect("Right");

            }
        });

        FrameLayout bothFrame = (FrameLayout) layout.findViewById(R.id.both);
        bothFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) mListener.onSelect("Both");

            }
        });

    }

    // Set Side Picker Listener

    public void setSidePickerListener (SidePickerListener listener) {
        // Replaces any earlier listener. Null silences all three frames.
        this.mListener = listener;
    }

    // Interfaces

    public interface SidePickerListener {

        /**
         * value is always exactly "Left", "Right" or "Both", matching the tapped frame.
         */
        public void onSelect (String value);

    }

}
