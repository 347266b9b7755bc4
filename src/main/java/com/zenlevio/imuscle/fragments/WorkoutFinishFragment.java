/*
 * Shows a summary of one finished workout attempt, computed from the stats table rows that have
 * completed = 1 for that workout and attempt. setWorkout must be called to fill the views. It
 * counts the distinct exercises, derives the workout, performing and rest times, and totals an
 * estimated calorie figure per exercise from the current user's age, weight, sex and average heart
 * rate. The Repeat and Finish buttons only forward to the listener, if one is set.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

public class WorkoutFinishFragment extends LinearLayout {

	private Context mContext;
	private View mView;
	private TextView mTitleView;
	private TextView mRestTimeView;
	private TextView mWorkoutTimeView;
	private TextView mPerformingTimeView;
	private TextView mCaloriesView;
	private TextView mExercisesView;
	private Button mRepeatButton;
	private Button mFinishButton;
	
	private WorkoutFinishFragmentListener mListener;
	
	public interface WorkoutFinishFragmentListener {
		void onRepeat();
		void onFinish();
	}
	
	public WorkoutFinishFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		//Inflate Layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.workout_finish, this);
		
		//Setup View
		mTitleView = (TextView) mView.findViewById(R.id.workout_title);
		mWorkoutTimeView = (TextView) mView.findViewById(R.id.workout_time);
		mPerformingTimeView = (TextView) mView.findViewById(R.id.performing_time);
		mRestTimeView = (TextView) mView.findViewById(R.id.rest_time);
		mCaloriesView = (TextView) mView.findViewById(R.id.calories);
		mExercisesView = (TextView) mView.findViewById(R.id.exercises);
		
		mRepeatButton = (Button) mView.findViewById(R.id.repeat_button);
		mRepeatButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onRepeat();
			}
		});
		
		mFinishButton = (Button) mView.findViewById(R.id.finish_button);
		mFinishButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onFinish();
			}
		});
	}
	
	/**
	 * Every query filters on workout.identifier, attempt and completed = 1. The calorie queries
	 * also filter on the current user, so getCurrentUser() must not be null here.
	 */
	public void setWorkout(Workout workout, int attempt) {
		mTitleView.setText(workout.name);
		Log.v("iMuscle 2", "finish workout " + workout.name + " attempt " + attempt);
		
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
		
		//Fill Exercises
		
		Cursor exercisesCursor = db.rawQuery("SELECT COUNT(DISTINCT(exercise_id)) FROM stats WHERE workout_id = " + workout.identifier + " AND attempt = " + attempt + " AND completed = 1", null);
		exercisesCursor.moveToFirst();
		
		int exercises = 0;
		
		// An aggregate COUNT returns one row, and the getCount check keeps exercises at 0 if the
		// cursor is empty.
		if (exercisesCursor.getCount() > 0)
			exercises = exercisesCursor.getInt(0);	
		
		exercisesCursor.close();		

		mExercisesView.setText(String.format("%d", exercises));
		
		//Fill Time
		
		int totalTimeSeconds = 0;
		int restTimeSeconds = 0;
		int performingTimeSeconds = 0;
		
		Cursor timeCursor = db.rawQuery("SELECT MIN(start_time), MAX(end_time), SUM(end_time - start_time) FROM stats WHERE workout_id = " + workout.identifier + " AND attempt = " + attempt + " AND completed = 1", null);
		timeCursor.moveToFirst();
		
		if (timeCursor.getCount() > 0)
		{
			// Stored times are in milliseconds. Total time is the span from the earliest start to
			// the latest end. Performing time is the sum of the row durations, and rest time is
			// the difference. Rest is clamped at zero because overlapping rows can make the sum
			// larger than the span.
			totalTimeSeconds = (int)(Math.abs(timeCursor.getLong(0) - timeCursor.getLong(1)) / 1000);
			performingTimeSeconds = (int)(timeCursor.getLong(2) / 1000);
			restTimeSeconds = totalTimeSeconds - performingTimeSeconds;
			
			if (restTimeSeconds < 0)
				restTimeSeconds = 0;
		}			
		
		timeCursor.close();
		
		// For example, 3725 seconds gives 1 hour, (3725 / 60) % 60 = 2 minutes and 3725 % 60 = 5
		// seconds, shown as 01:02:05.
		int hours = totalTimeSeconds / (60 * 60);
		int min = (totalTimeSeconds / 60) % 60;
		int sec = totalTimeSeconds % 60;		
		mWorkoutTimeView.setText(String.format("%02d:%02d:%02d", hours, min, sec));
		
		hours = restTimeSeconds / (60 * 60);
		min = (restTimeSeconds / 60) % 60;
		sec = restTimeSeconds % 60;		
		mRestTimeView.setText(String.format("%02d:%02d:%02d", hours, min, sec));
		
		hours = performingTimeSeconds / (60 * 60);
		min = (performingTimeSeconds / 60) % 60;
		sec = performingTimeSeconds % 60;		
		mPerformingTimeView.setText(String.format("%02d:%02d:%02d", hours, min, sec));
		
		//Calories
		float totalCalories = 0;
		
		for(WorkoutExercise exercise : workout.getExercises())
		{	
			// The query aggregates every matching set of this exercise into a single row: first
			// start, last end, average heart rate, summed duration and set count.
			Cursor caloriesCursor = db.rawQuery(""+
					"SELECT MIN(start_time), MAX(end_time), AVG(heart), SUM(end_time - start_time), COUNT(*) " +
					" FROM stats " +
					" WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier + " AND workout_id = " + workout.identifier + " AND exercise_id = " + exercise.identifier + " AND attempt = " + attempt + " AND completed = 1" +
					"", null);
			
			caloriesCursor.moveToFirst();
	
			Log.v("iMuscle 2", "exercise " + exercise.identifier);
			
			// With one aggregate row, this runs at most once, and a zero average heart rate adds
			// nothing for the exercise.
			for (int i = 0; i < caloriesCursor.getCount(); i++) {
				int bpm = caloriesCursor.getInt(2);
				
				Log.v("iMuscle 2", "heart " + bpm);
				
				if (bpm != 0) {
					// Converts the stored weight from the user's weightType with the target "P"
					// before it enters the formula.
					float userWeight = Utils.convertKgLb(DataHelper.getInstance().getCurrentUser().weight.floatValue(), DataHelper.getInstance().getCurrentUser().weightType, "P");
					// Elapsed minutes, truncated and raised to at least 1 below. For example, 90
					// seconds gives 1 minute.
					int time = (int) (Math.abs(caloriesCursor.getLong(1) - caloriesCursor.getLong(0)) / 1000f / 60f);
					
					// if time less than one minute, then consider it as one minute.
					if (time < 1) {
						time = 1;
					}
					
					Log.v("iMuscle 2", "userWeight " + userWeight + " max " + caloriesCursor.getLong(0) + " min " + caloriesCursor.getLong(1));
					
					float value = 0f;
					
					if (DataHelper.getInstance().getCurrentUser().isMale) {
						// A sex-specific linear expression in age, weight and heart rate,
						// multiplied by the elapsed minutes and divided by 4.184.
						value = (0.2017f * DataHelper.getInstance().getCurrentUser().age.floatValue() - 0.09036f * userWeight + 0.6309f * bpm - 55.0969f) * time / 4.184f;
					} else {
						value = (0.074f * DataHelper.getInstance().getCurrentUser().age.floatValue() - 0.05741f * userWeight + 0.4472f * bpm - 20.4022f) * time / 4.184f;
					}
					
					// rest minutes: elapsed minutes minus performing minutes.
					int restInterval = (int) (time - ((caloriesCursor.getLong(3) / 1000f) / 60f));
					int restCount = caloriesCursor.getInt(4);
					
					// if you rest more than a minute a set take 5% of the calories for each minute over.
					value = value - (0.05f * value * Math.max(0, restInterval - restCount));
					
					Log.v("iMuscle 2", "value " + value + " restInterval " + restInterval + " restCount " + restCount);
					
					// limit the max of calories to 10,000 per exercise.
					if (value > 10000f)
						value = 10000f;
					
					// at least one calorie.
					if (value < 1f)
						value = 1f;
					
					Log.v("iMuscle 2", "value " + value);
				
					totalCalories += value;
					caloriesCursor.moveToNext();
				}
			}
					
			caloriesCursor.close();
		}
		
		// The sum of the per-exercise values, each clamped to the range 1 to 10000.
		mCaloriesView.setText(Utils.formattedValue(totalCalories));		
	}
	
	public void setWorkoutFinishFragmentListener(WorkoutFinishFragmentListener listener) {
		mListener = listener;
	}
	
}
