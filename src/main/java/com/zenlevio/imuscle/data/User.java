/*
 * Maps one row of the users table to public fields and moves it to and from SQLite. An identifier
 * of -1 marks an object with no row yet. For such an object restore does nothing, save inserts a
 * row and keeps the new row id, and later saves update that row. delete removes the row, the rows
 * keyed by the same user id in three other tables, and the profile image file. Weight is stored
 * with a unit code, so toogleWeightType can switch units in place.
 */
package com.zenlevio.imuscle.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zenlevio.imuscle.helpers.Utils;

import java.io.File;

public class User {
	/**
	 * Stays -1 until a row exists; save chooses between INSERT and UPDATE on this value.
	 */
	public Integer identifier = -1;
	public String name = "";
	public String subtitle = "";
	public Integer age = 25;
	public Float weight = 130.0f;
	public String weightType = "P";
	public Float height = 66.0f;
	public String heightType = "F";
	public Boolean isMale = true;
	public String imageName = "";
	public Boolean isTemp = false;
	
	/**
	 * Null when the no-argument constructor is used, so restore, save and delete need one of the
	 * other constructors.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Loads the row at once through restore.
	 */
	public User(SQLiteDatabase database, Integer identifier) {
		this(database);
		this.identifier = identifier;
		restore();
	}

	public User(SQLiteDatabase database) {
		this();
		mDatabase = database;
	}

	public User() {
	}

	public void restore() {
		if (identifier == -1)
			return;

		// The id is an Integer, so concatenating it into the SQL gives a plain number.
		Cursor cursor = mDatabase.rawQuery("SELECT name, subtitle, age, weight, weight_type, height, height_type, sex, image, is_temp FROM users WHERE id = " + identifier, null);
		cursor.moveToFirst();
		// With no matching row the count is 0 and every field keeps its current value, such as the
		// defaults above.
		if (cursor.getCount() > 0) {
			name = cursor.getString(0);
			subtitle = cursor.getString(1);
			age = cursor.getInt(2);
			weight = cursor.getFloat(3);
			weightType = cursor.getString(4);
			height = cursor.getFloat(5);
			heightType = cursor.getString(6);
			// sex and is_temp are stored as integers, and any nonzero value reads as true.
			isMale = (cursor.getInt(7) != 0);
			imageName = cursor.getString(8);
			isTemp = (cursor.getInt(9) != 0);
		}
		cursor.close();
	}

	public void save() {
		if (identifier == -1) {
			SQLiteStatement statement = mDatabase
					.compileStatement("INSERT INTO users (name, subtitle, age, weight, weight_type, height, height_type, sex, image, is_temp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			statement.bindString(1, name);
			statement.bindString(2, subtitle);
			statement.bindLong(3, age);
			statement.bindDouble(4, weight.doubleValue());
			statement.bindString(5, weightType);
			statement.bindDouble(6, height.doubleValue());
			statement.bindString(7, heightType);
			statement.bindLong(8, (isMale) ? 1L : 0L);
			statement.bindString(9, imageName);
			statement.bindLong(10, (isTemp) ? 1L : 0L);
			// executeInsert returns the new row id, cast to int, so the next save on this object
			// takes the UPDATE branch.
			identifier = (int) statement.executeInsert();
		} else {
			SQLiteStatement statement = mDatabase
					.compileStatement("UPDATE users SET name = ?, subtitle = ?, age = ?, weight = ?, weight_type = ?, height = ?, height_type = ?, sex = ?, image = ?, is_temp = ? WHERE id = ?");
			statement.bindString(1, name);
			statement.bindString(2, subtitle);
			statement.bindLong(3, age);
			statement.bindDouble(4, weight.doubleValue());
			statement.bindString(5, weightType);
			statement.bindDouble(6, height.doubleValue());
			statement.bindString(7, heightType);
			statement.bindLong(8, (isMale) ? 1L : 0L);
			statement.bindString(9, imageName);
			statement.bindLong(10, (isTemp) ? 1L : 0L);
			statement.bindLong(11, identifier);
			statement.executeUpdateDelete();
		}
	}

	public void delete() {
		SQLiteStatement statement = mDatabase.compileStatement("DELETE FROM users WHERE id = ?");
		statement.bindLong(1, identifier);
		statement.executeUpdateDelete();

		statement = mDatabase.compileStatement("DELETE FROM stats WHERE user_id = ?");
		statement.bindLong(1, identifier);
		statement.executeUpdateDelete();

		statement = mDatabase.compileStatement("DELETE FROM stats_body WHERE user_id = ?");
		statement.bindLong(1, identifier);
		statement.executeUpdateDelete();

		statement = mDatabase.compileStatement("DELETE FROM workouts WHERE user_id = ?");
		statement.bindLong(1, identifier);
		statement.executeUpdateDelete();

		// The file is deleted only when an image name is set.
		File imageFile = new File(Utils.getPicturesPath(), imageName);
		if (imageName.length() > 0)
			imageFile.delete();
	}
	
	// Switches the weight unit between "P" (pounds) and "K" (kilograms), converting the value
	public void toogleWeightType() {
		if (weightType.equals("P")) {
			weightType = "K";
			weight = Utils.convertKgLb(weight.floatValue(), "P", "K");
		} else {
			weightType = "P";
			// Only the conversion to "P" is rounded to two decimals: a converted 150.456 becomes
			// 15045.6, rounds to 15046, and divides back to 150.46.
			weight = Math.round(Utils.convertKgLb(weight.floatValue(), "K", "P") * 100) / 100f;
		}
	}
}
