package com.zenlevio.imuscle.views;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.the3d4medical.imuscle2.smartphones.R;

/**
 * The full-screen notice shown before a workout is sent: Send or Cancel, and "don't show again", which turns the
 * preference show_send_alert off. It removes itself from its parent when either button is pressed.
 */
public class WorkoutSendView extends FrameLayout {
    public interface WorkoutSendListener {
        void onSend();
        void onCancel();
    }

    private CheckBox mDontShowView;
    private WorkoutSendListener mListener;

    public WorkoutSendView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.workout_send_alert, this);

        setBackgroundColor(0xB0000000);
        // the notice is modal: touches must not reach the screen below
        setClickable(true);

        this.mDontShowView = (CheckBox)view.findViewById(R.id.send_alert_dont_show);

        view.findViewById(R.id.send_alert_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WorkoutSendView.this.mDontShowView.isChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                            .putBoolean("show_send_alert", false).apply();
                }
                close();
                if (WorkoutSendView.this.mListener != null) {
                    WorkoutSendView.this.mListener.onSend();
                }
            }
        });

        view.findViewById(R.id.send_alert_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (WorkoutSendView.this.mListener != null) {
                    WorkoutSendView.this.mListener.onCancel();
                }
            }
        });
    }

    public void setWorkoutSendListener(WorkoutSendListener listener) {
        this.mListener = listener;
    }

    private void close() {
        if (getParent() != null) {
            ((ViewGroup)getParent()).removeView(this);
        }
    }
}
