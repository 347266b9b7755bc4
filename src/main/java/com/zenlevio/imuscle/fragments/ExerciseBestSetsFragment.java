/*
 * Lists the sets from the current user's best completed session of one exercise. update groups
 * completed sets by attempt and exercise_id and finds the group with the largest sum of repeats ×
 * weight. It then loads that group's sets in start-time order into a SetsBestAdapter, and shows a
 * hint when nothing is found.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevio.imuscle.adapters.SetsBestAdapter;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.SetStats;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;
import java.util.Date;

public class ExerciseBestSetsFragment extends LinearLayout {

	private View mView;
	private Context mContext;
	private Exercise mExercise;

	/**
	 * setExercise must be called before update, which reads mExercise.number; it also triggers the
	 * first load.
	 */
	public void setExercise(Exercise exercise) {
		mExercise = exercise;
		update();
	}

	public ExerciseBestSetsFragment(Context context) {
		super(context, null);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.exercise_best_sets, this);
	}

	public void update() {
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
		ArrayList<SetStats> array = new ArrayList<SetStats>();
		final String query = "SELECT repeats, weight, weight_type, has_weight, limbs, heart, start_time FROM stats WHERE user_id = %s AND exercise_number = ? AND attempt = %s AND exercise_id = %s AND completed = 1 ORDER BY start_time";
		int attempt = -1;
		int bestID = -1;
		// SQLite returns the bare attempt and exercise_id columns from the row holding MAX(i),
		// which identifies the best group. For example, an attempt with sets of 10×50 and 8×60
		// scores 500 + 480 = 980 and beats one scoring 900.
		Cursor cursor = db.rawQuery("SELECT MAX(i), attempt, exercise_id FROM (SELECT SUM(repeats * weight) AS i, attempt, exercise_id FROM stats WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier + " AND exercise_number = ? AND completed = 1 GROUP BY attempt, exercise_id)", new String[]{String.valueOf(mExercise.number)});
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			attempt = cursor.getInt(1);
			bestID = cursor.getInt(2);
		}
		cursor.close();
		if (bestID != -1) {
			// String.format fills the three %s placeholders, while the ? stays a bound parameter
			// that receives the exercise number.
			cursor = db.rawQuery(String.format(query, DataHelper.getInstance().getCurrentUser().identifier, attempt, bestID), new String[]{String.valueOf(mExercise.number)});
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				SetStats setStats = new SetStats(db);
				setStats.repeats = cursor.getInt(0);
				setStats.weight = cursor.getFloat(1);
				setStats.weightType = cursor.getString(2);
				setStats.hasWeight = (cursor.getInt(3) == 0) ? false : true;
				setStats.limbs = cursor.getString(4);
				setStats.heart = cursor.getInt(5);
				setStats.startTime = new Date(cursor.getLong(6));
				// orderID is the set's position in start-time order, counting from 0.
				setStats.orderID = i;
				array.add(setStats);
				cursor.moveToNext();
			}
			cursor.close();
		}

		TextView hintView = (TextView) mView.findViewById(R.id.best_hint);
		ListView listView = (ListView) mView.findViewById(R.id.best_sets);
		listView.setDividerHeight(0);
		// A new adapter is set even when the list is empty, so the previous exercise's sets are
		// replaced rather than left on screen.
		listView.setAdapter(new SetsBestAdapter(mContext, array));
		if (array.size() == 0) {
			hintView.setVisibility(VISIBLE);
			listView.setVisibility(INVISIBLE);
		} else {
			hintView.setVisibility(INVISIBLE);
			listView.setVisibility(VISIBLE);
		}
	}
}
