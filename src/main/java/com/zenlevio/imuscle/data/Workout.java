/*
 * Persists a workout row and owns its ordered list of WorkoutExercise entries, each of which owns
 * its sets. restore reads the workout row, then rebuilds the list from workouts_exercises in
 * order_id order, using the WorkoutExercise constructor that restores each entry. save writes the
 * row, then saves every entry with this workout's id and its list position, so the list order
 * becomes the stored order. delete cascades the same way down to the sets, and copy builds an
 * unsaved duplicate.
 */
package com.zenlevio.imuscle.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class Workout {
	public Integer identifier = -1;
	public Integer userID = -1;
	public String name = "";
	public String note = "";
	public Integer orderID = 0;
	public boolean isUser = false;
	/**
	 * isFavourite and isNew are not read or written by any query in this class.
	 */
	public boolean isFavourite = false;
	public boolean isTemp = false;
	public boolean isNew = false;
	
	/**
	 * getExercises returns this live list, so changes that callers make to it are what save
	 * persists.
	 */
	private List<WorkoutExercise> mExercises = new ArrayList<WorkoutExercise>();
	private SQLiteDatabase mDatabase;

	public Workout(SQLiteDatabase database, Integer identifier) {
		this(database);
		this.identifier = identifier;
		restore();
	}

	public Workout(SQLiteDatabase database) {
		this();
		mDatabase = database;
	}

	public Workout() {
	}
	
	public List<WorkoutExercise> getExercises() {
		return mExercises;
	}

	public void addExercise(WorkoutExercise exercise) {
		mExercises.add(exercise);
	}
	
	public void insertExerciseAt(int index, WorkoutExercise exercise) {
		mExercises.add(index, exercise);
	}
	
	public void removeExerciseAt(int index) {
		mExercises.remove(index);
	}

	/**
	 * Matches on the exercise number, so every entry for that exercise is removed, not only the
	 * first. Matches are collected first and removed afterwards because removing inside the
	 * for-each loop would throw ConcurrentModificationException.
	 */
	public void removeExercise(Exercise exercise) {
		final List<WorkoutExercise> removedElements = new ArrayList<WorkoutExercise>();

		for (WorkoutExercise workoutExercise : mExercises) {
			if (workoutExercise.exercise.number.equals(exercise.number))
				removedElements.add(workoutExercise);
		}

		mExercises.removeAll(removedElements);
	}
	
	public void restore() {
		if (identifier == -1)
			return;		
		
		// If no row matches, the fields keep their values, but the exercise list is still cleared
		// and reloaded.
		Cursor cursor = mDatabase.rawQuery("SELECT user_id, name, note, order_id, is_user, is_temp FROM workouts WHERE id = " + identifier, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			userID = cursor.getInt(0);
			name = cursor.getString(1);
			note = cursor.getString(2);
			orderID = cursor.getInt(3);	
			isUser = (cursor.getInt(4) != 0);
			isTemp = (cursor.getInt(5) != 0);
		}
		cursor.close();

		// Clearing first keeps a repeated restore from appending duplicates.
		mExercises.clear();

		Cursor cursorExercise = mDatabase.rawQuery("SELECT id FROM workouts_exercises WHERE workout_id = " + identifier + " ORDER BY order_id", null);

		cursorExercise.moveToFirst();

		for (int i = 0; i < cursorExercise.getCount(); i++) {
			// This constructor runs WorkoutExercise.restore, which also loads that entry's sets.
			WorkoutExercise workoutExercise = new WorkoutExercise(mDatabase, cursorExercise.getInt(0));
			mExercises.add(workoutExercise);
			cursorExercise.moveToNext();
		}		
		cursorExercise.close();
	}

	public void save() {
		if (identifier == -1) {
			SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO workouts (user_id, name, note, order_id, is_user, is_temp) VALUES (?, ?, ?, ?, ?, ?)");
			statement.bindLong(1, userID);
			statement.bindString(2, name);
			statement.bindString(3, note);
			statement.bindLong(4, orderID);
			statement.bindLong(5, (isUser) ? 1L : 0L);
			statement.bindLong(6, (isTemp) ? 1L : 0L);
			identifier = (int) statement.executeInsert();
		} else {
			// user_id is written only on insert; this branch leaves it unchanged.
			SQLiteStatement statement = mDatabase.compileStatement("UPDATE workouts SET name = ?, note = ?, order_id = ?, is_user = ?, is_temp = ? WHERE id = ?");
			statement.bindString(1, name);
			statement.bindString(2, note);
			statement.bindLong(3, orderID);
			statement.bindLong(4, (isUser) ? 1L : 0L);
			statement.bindLong(5, (isTemp) ? 1L : 0L);
			statement.bindLong(6, identifier);
			statement.executeUpdateDelete();
		}

		// Runs after either branch, so identifier is already the real row id. Positions are
		// renumbered from 0 on every save. For example, after removeExerciseAt(0) on three
		// entries, the remaining two get order_id 0 and 1.
		int exerciseOrderID = 0;
		for (WorkoutExercise exercise : mExercises) {
			exercise.workoutID = identifier;
			exercise.orderID = exerciseOrderID;
			exercise.save();
			++exerciseOrderID;
		}
	}

	public void delete() {		
		SQLiteStatement statement = mDatabase.compileStatement("DELETE FROM workouts WHERE id = ?");
		statement.bindLong(1, identifier);
		statement.executeUpdateDelete();
		
		statement = mDatabase.compileStatement("DELETE FROM workouts_favourites WHERE workout_id = ?");
		statement.bindLong(1, identifier);
		statement.executeUpdateDelete();

		// Only entries still in the in-memory list, and their sets, are deleted here.
		for (WorkoutExercise exercise : mExercises)
			exercise.delete();
	}

	/**
	 * Runs the same UPDATE as the second branch of save but writes no exercises. Does nothing for
	 * a workout with no row yet.
	 */
	public void update() {	
		if (identifier != -1) {
			SQLiteStatement statement = mDatabase.compileStatement("UPDATE workouts SET name = ?, note = ?, order_id = ?, is_user = ?, is_temp = ? WHERE id = ?");
			statement.bindString(1, name);
			statement.bindString(2, note);
			statement.bindLong(3, orderID);
			statement.bindLong(4, (isUser) ? 1L : 0L);
			statement.bindLong(5, (isTemp) ? 1L : 0L);
			statement.bindLong(6, identifier);
			statement.executeUpdateDelete();
		}
	}
	
	/**
	 * The copy has identifier -1, so its first save inserts a new row. Only name and note are
	 * copied, so userID, orderID and the flags keep their defaults until the caller sets them.
	 * Each exercise is copied through WorkoutExercise.copy.
	 */
	public Workout copy() {
		Workout workout = new Workout(mDatabase);
		workout.name = name;
		workout.note = note;
		for (WorkoutExercise exercise : mExercises)
			workout.addExercise(exercise.copy());
		
		return workout;
	}
}
