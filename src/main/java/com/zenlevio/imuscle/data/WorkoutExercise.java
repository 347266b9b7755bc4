/*
 * Persists one exercise entry of a workout, held in workouts_exercises, and owns its ordered list
 * of Set objects. restore resolves the stored exercise id to an Exercise from the shared
 * DataHelper index, then loads the sets whose exercise_id column holds this entry's id. save
 * writes the entry and then rewrites all its sets with fresh order numbers. delete and copy follow
 * the same entry-then-sets path.
 */
package com.zenlevio.imuscle.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zenlevio.imuscle.helpers.DataHelper;

import java.util.ArrayList;
import java.util.List;

public class WorkoutExercise {
	public Integer identifier = -1;
	public Integer workoutID = -1;
	/**
	 * Stays null until restore or a caller sets it. save reads exercise.number, so it must be set
	 * before saving.
	 */
	public Exercise exercise = null;
	public String note = "";
	public Integer orderID = 0;
	
	private List<Set> mSets = new ArrayList<Set>();
	private SQLiteDatabase mDatabase;

	public WorkoutExercise(SQLiteDatabase database, Integer identifier) {
		this(database);
		this.identifier = identifier;
		restore();
	}

	public WorkoutExercise(SQLiteDatabase database) {
		this();
		mDatabase = database;
	}

	public WorkoutExercise() {
	}
	
	public List<Set> getSets() {
		return mSets;
	}

	public void addSet(Set set) {
		mSets.add(set);
	}
	
	public void restore() {
		if (identifier == -1)
			return;	
		
		// Column 1, exercise_id, is read separately below because it needs a lookup.
		Cursor cursor = mDatabase.rawQuery("SELECT workout_id, exercise_id, order_id, note FROM workouts_exercises WHERE id = " + identifier, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			workoutID = cursor.getInt(0);
			orderID = cursor.getInt(2);
			note = cursor.getString(3);
			
			// The lookup uses the lowercased id. An id missing from the index falls back to
			// defaultExercise, so after a found row this field is not left null by the lookup.
			this.exercise = DataHelper.getInstance().getExercisesIndex().get(cursor.getString(1).toLowerCase());
			if (this.exercise == null)
				this.exercise = DataHelper.getInstance().defaultExercise;
		}
		cursor.close();
		
		// In workouts_sets, exercise_id holds this entry's own row id, as written by save, not the
		// Exercise number.
		Cursor cursorSets = mDatabase.rawQuery("SELECT id FROM workouts_sets WHERE exercise_id = " + identifier + " ORDER BY order_id", null);

		cursorSets.moveToFirst();

		for (int i = 0; i < cursorSets.getCount(); i++) {
			Set set = new Set(mDatabase, cursorSets.getInt(0));
			mSets.add(set);
			cursorSets.moveToNext();
		}		
		cursorSets.close();
	}

	public void save() {
		if (identifier == -1) {
			SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO workouts_exercises (workout_id, exercise_id, order_id, note) VALUES (?, ?, ?, ?)");
			statement.bindLong(1, workoutID);
			statement.bindString(2, exercise.number);
			statement.bindLong(3, orderID);
			statement.bindString(4, note);
			identifier = (int) statement.executeInsert();
		} else {
			SQLiteStatement statement = mDatabase.compileStatement("UPDATE workouts_exercises SET workout_id = ?, exercise_id = ?, order_id = ?, note = ? WHERE id = ?");
			statement.bindLong(1, workoutID);
			statement.bindString(2, exercise.number);
			statement.bindLong(3, orderID);
			statement.bindString(4, note);
			statement.bindLong(5, identifier);
			statement.executeUpdateDelete();			
		}	
		
		// Sets are rewritten from scratch on every save
		SQLiteStatement statement = mDatabase.compileStatement("DELETE FROM workouts_sets WHERE workout_id = ? AND exercise_id = ?");
		// The DELETE matches on both workoutID and this id, so workoutID must already be set;
		// Workout.save assigns it before calling here.
		statement.bindLong(1, workoutID);
		statement.bindLong(2, identifier);
		statement.executeUpdateDelete();

		int setOrderID = 0;
		for (Set set : mSets) {
			// The old rows were just deleted, so each set's identifier is reset to -1 before it is
			// saved again with this entry's ids and its position counted from 0.
			set.identifier = -1;
			set.workoutID = workoutID;
			set.exerciseID = identifier;
			set.orderID = setOrderID;
			set.save();
			++setOrderID;
		}
	}

	public void delete() {
		SQLiteStatement statement = mDatabase.compileStatement("DELETE FROM workouts_exercises WHERE id = ?");
		statement.bindLong(1, identifier);
		statement.executeUpdateDelete();
		
		// Sets are deleted through the in-memory list, so a list that was never restored removes
		// none.
		for (Set set : mSets)
			set.delete();
	}
	
	public WorkoutExercise copy() {
		WorkoutExercise workoutExercise = new WorkoutExercise(mDatabase);
		// The Exercise object is shared, not duplicated. The copy keeps identifier and workoutID
		// at -1 until a Workout saves it.
		workoutExercise.exercise = exercise;
		workoutExercise.note = note;
		
		for (Set set : mSets)
			workoutExercise.addSet(set.copy());
		
		return workoutExercise;
	}	
}
