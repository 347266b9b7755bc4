/*
 * Displays a title and an elapsed rest time that counts up in mm:ss, and reports when the next
 * button is pressed. startTimer resets the count and starts a java.util.Timer whose task runs off
 * the UI thread. Each second that task bumps mTime and posts an empty message to timerHandler,
 * which formats mTime on the thread that built the view. stopTimer cancels that Timer, and the
 * owner receives onRestTimerClose through the listener.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;

import java.util.Timer;
import java.util.TimerTask;

public class RestTimerView extends LinearLayout {
	private Context mContext;
	private TextView mTitleView;
	private TextView mRestTimeView;
	private OnRestTimerListener mListener;
	private Timer mTimer;
	private int mTime;
	
	public interface OnRestTimerListener 
	{
		public void onRestTimerClose();
	}	
	
	public RestTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		// In the layout editor the view stays empty: nothing is inflated and the child fields stay
		// null.
		if (isInEditMode()) return;
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.rest_timer, this);

		mTitleView = (TextView) view.findViewById(R.id.sets_title);
		mRestTimeView = (TextView) view.findViewById(R.id.rest_time);
		
		Button button = (Button) view.findViewById(R.id.next_button);
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onRestTimerClose();
			}
		});
		
		// Vertical gradient from white at y=0 to black at y=200 pixels, clamped beyond that range,
		// painted into the time digits.
		LinearGradient shader = new LinearGradient(0, 0, 0, 200, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		
		mRestTimeView.getPaint().setShader(shader);
	}
	
	public void startTimer() {
		mTime = 0;
		mRestTimeView.setText(String.format("%02d:%02d", 0, 0));

		mTimer = new Timer();
		mTimer.schedule(new Task(), 1000, 1000);

	}
	
	public void stopTimer() {
		if (mTimer != null)
			mTimer.cancel();
	}
	
	private final Handler timerHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			// Example: mTime 125 gives min 2 and sec 5, shown as "02:05".
			int min = mTime / 60;
			int sec = mTime - min * 60;
			mRestTimeView.setText(String.format("%02d:%02d", min, sec));
		}
	};
	
	private class Task extends TimerTask {
		@Override
		public void run() {
			mTime++;
			timerHandler.sendEmptyMessage(0);
		}
	}
	
	public void setTitle(String title) {
		mTitleView.setText(title);
	}
	
	public void setOnRestTimerListener(OnRestTimerListener listener) 
	{
		mListener = listener;
	}		
}
