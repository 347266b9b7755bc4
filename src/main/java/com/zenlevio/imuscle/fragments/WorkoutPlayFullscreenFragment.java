/*
 * A fullscreen player for one exercise video, with a sets panel that slides away after about ten
 * seconds without interaction. A java.util.Timer ticks once a second and posts to a Handler, which
 * advances a counter. The counter auto-hides the panel only while no timer or popup is shown, and
 * toggling or changing either flag resets it. Pause and resume events from EventService stop and
 * restart the video. close() must be called to drop those subscriptions and cancel the timer
 * before the listener is told.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenlevio.imuscle.animations.MoveYAnimation;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ExerciseVideoView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.Timer;
import java.util.TimerTask;

public class WorkoutPlayFullscreenFragment extends FrameLayout {

	private Context mContext;
	private View mView;	
	private FrameLayout mVideoFrame;
	private FrameLayout mSetsFrame;
	private FrameLayout mSetsContentFrame;
	private Button mFullscreenButton;
	private ImageButton mToggleSetsButton;
	
	private boolean isSetsVisible;
	private boolean isTimerVisible;
	private boolean isPopupVisible;
	/**
	 * Seconds since the last reset, advanced by timerHandler and reset to 0 by toggleSets,
	 * setTimerVisible and setPopupVisible.
	 */
	private int mTime;
		
	private Exercise mExercise;
	
	private ExerciseVideoView mVideoView;
	private Timer mTimer;
	
	private WorkoutPlayFullscreenFragmentListener mListener;
	
	private EventService.Command mPauseCommand;
	private EventService.Command mResumeCommand;
	
	public interface WorkoutPlayFullscreenFragmentListener {
		void onClose();
	}
	
	/**
	 * Created with no explicit Looper, the Handler binds to the looper of the thread that
	 * constructs this view. toggleSets therefore runs there and not on the Timer's thread.
	 */
	private final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	mTime++;
        	// The first tick fires at once, so mTime passes 10 on the 11th tick, about ten seconds
        	// after the last reset. A reset from a toggle or flag change restarts this wait.
        	if (mTime > 10 && isSetsVisible && !isTimerVisible && !isPopupVisible)  {
        		toggleSets();
        	}
        }
    };
	
	public WorkoutPlayFullscreenFragment(Context context) {
		super(context, null);
		
		mContext = context;
				
		//Inflate Layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.workouts_play_fullscreen, this);
		
		//Setup View
		mVideoFrame = (FrameLayout) mView.findViewById(R.id.video_frame);
		mSetsFrame = (FrameLayout) mView.findViewById(R.id.sets_frame);
		mSetsContentFrame = (FrameLayout) mView.findViewById(R.id.sets_content_frame);
		
		mFullscreenButton = (Button) mView.findViewById(R.id.fullscreen_button);
		mFullscreenButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		mToggleSetsButton = (ImageButton) mView.findViewById(R.id.toggle_sets);
		mToggleSetsButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				toggleSets();
			}
		});
		
		isSetsVisible = true;
		isTimerVisible = false;
		isPopupVisible = false;
				
		// timer to hide sets.
		mTime = 0;
        mTimer = new Timer();
        mTimer.schedule(new Task(), 0, 1000);
        
        mPauseCommand = new EventService.Command() {					
			@Override
			public void onCommand(Object data) {
				stopVideo();
			}
		};
		
		mResumeCommand = new EventService.Command() {
			@Override
			public void onCommand(Object data) {
				playVideo();
			}		
		};
		
		// close() removes these subscriptions using the same command objects, which is why they
		// are kept in fields.
		EventService.getInstance().addSubscription("MainActivityPaused", mPauseCommand);
		EventService.getInstance().addSubscription("MainActivityResume", mResumeCommand);
	}
	
	private class Task extends TimerTask {		 	
	    public void run() {
	    	timerHandler.sendEmptyMessage(0);
	    }
	} 
	
	/**
	 * Must be set before playVideo, which hands it to each new video view.
	 */
	public void setExercise(Exercise exercise) {
		mExercise = exercise;
	}
	
	public void attachSets(View sets) {		
		mSetsContentFrame.addView(sets);
	}	
	
	/**
	 * Each call adds a fresh ExerciseVideoView. stopVideo acts on the most recent one, so it needs
	 * a prior playVideo, and calls should alternate to avoid stacking views.
	 */
	public void playVideo() {
		mVideoView = new ExerciseVideoView(mContext, null);
		mVideoFrame.addView(mVideoView);
		mVideoView.setExercise(mExercise);
		mVideoView.playVideo();			
	}
	
	public void stopVideo() {
		mVideoView.stopVideo();
		mVideoFrame.removeView(mVideoView);
	}	
	
	public void detachSets(View sets) {
		mSetsContentFrame.removeView(sets);
	}
	
	public void close() {
		EventService.getInstance().removeSubscription("MainActivityPaused", mPauseCommand);
		EventService.getInstance().removeSubscription("MainActivityResume", mResumeCommand);
		mTimer.cancel();

		if (mListener != null)
			mListener.onClose();		
	}
	
	public void setWorkoutPlayFullscreenFragmentListener(WorkoutPlayFullscreenFragmentListener listener) {
		mListener = listener;
	}
	
	/**
	 * Also resets mTime, so the panel stays put for another ten seconds after a manual toggle.
	 */
	private void toggleSets() {
		isSetsVisible = !isSetsVisible;
		mTime = 0;
		
		if (isSetsVisible) {
			// Slides the panel from 145dp below back to its resting position. The hide branch runs
			// the reverse, and each branch swaps the button icon only when its 400 ms animation
			// ends.
			MoveYAnimation anim = new MoveYAnimation(mSetsFrame, Utils.convertDpToPixels(mContext, 145), 0);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {			
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mToggleSetsButton.setImageDrawable(getResources().getDrawable(R.drawable.sets_hide));
				}
			});
			mSetsFrame.startAnimation(anim);
		}
		else {
			MoveYAnimation anim = new MoveYAnimation(mSetsFrame, 0, Utils.convertDpToPixels(mContext, 145));
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {			
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mToggleSetsButton.setImageDrawable(getResources().getDrawable(R.drawable.sets_show));
				}
			});
			mSetsFrame.startAnimation(anim);			
		}
	}
	
	/**
	 * Hiding is suppressed while the flag is true. Either call restarts the ten-second countdown.
	 */
	public void setTimerVisible(boolean visible) {
		isTimerVisible = visible;
		mTime = 0;
	}
	
	public void setPopupVisible(boolean visible) {
		isPopupVisible = visible;
		mTime = 0;
	}
		
}
