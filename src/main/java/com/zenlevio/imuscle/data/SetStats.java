/*
 * Maps one row of the stats table: a performed set's values plus attempt number, start and end
 * times, completion flag, exercise number and user id. It reuses Set's fields and constructors but
 * overrides restore, save and delete to target stats instead of workouts_sets, so order_id is
 * neither written nor read here. Because Set's constructor calls restore by dynamic dispatch,
 * loading by id runs this class's restore. copy is inherited and returns a plain Set, whose save
 * writes to workouts_sets.
 */
package com.zenlevio.imuscle.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class SetStats extends Set {
    // No field initializers: the super constructor may call restore() before they would run
    public Integer userID;
    public Integer attempt;
    public Date startTime;
    public Date endTime;
    public String exerciseNumber;
    /**
     * Kept only in memory; no query here reads or writes it.
     */
    public boolean isActive;
    public Boolean isCompleted;

    /**
     * Defaults are assigned after super returns; this path never calls restore, so these values
     * describe a new, unsaved row.
     */
    public SetStats(SQLiteDatabase database) {
        super(database);
        isCompleted = false;
        attempt = 0;
        startTime = new Date();
        endTime = new Date();
        exerciseNumber = "";
        userID = -1;
    }

    /**
     * Use only with an existing stats id: the SetStats fields get values solely from a matching
     * row, so with -1 or an unknown id they stay null and save cannot bind them.
     */
    public SetStats(SQLiteDatabase database, Integer identifier) {
        super(database, identifier);
    }

    @Override
    public void restore() {
        if (identifier == -1)
            return;

        Cursor cursor = mDatabase
                .rawQuery(
                        " SELECT workout_id, exercise_id, repeats, weight, weight_type, has_weight, heart, attempt, start_time, end_time, completed, limbs, exercise_number, user_id FROM stats "
                                + " WHERE id = " + identifier, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            workoutID = cursor.getInt(0);
            exerciseID = cursor.getInt(1);
            repeats = cursor.getInt(2);
            weight = cursor.getFloat(3);
            weightType = cursor.getString(4);
            hasWeight = cursor.getInt(5) != 0;
            heart = cursor.getInt(6);
            attempt = cursor.getInt(7);
            // Times are stored as epoch milliseconds, the same form save writes with getTime.
            startTime = new Date(cursor.getLong(8));
            endTime = new Date(cursor.getLong(9));
            // completed is 0 or 1 in the table; any nonzero value reads as true.
            isCompleted = cursor.getInt(10) != 0;
            limbs = cursor.getString(11);
            exerciseNumber = cursor.getString(12);
            userID = cursor.getInt(13);
        }

        cursor.close();
    }

    @Override
    public void save() {
        // Same id rule as Set: -1 inserts and stores the new row id, any other value updates that
        // row.
        if (identifier == -1) {
            SQLiteStatement sqLiteStatement = mDatabase
                    .compileStatement("INSERT INTO stats (workout_id, exercise_id, exercise_number, repeats, weight, weight_type, has_weight, heart, attempt, start_time, end_time, completed, limbs, user_id) "
                            +
                            "           VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            sqLiteStatement.bindLong(1, workoutID);
            sqLiteStatement.bindLong(2, exerciseID);
            sqLiteStatement.bindString(3, exerciseNumber);
            sqLiteStatement.bindLong(4, repeats);
            sqLiteStatement.bindDouble(5, weight.doubleValue());
            sqLiteStatement.bindString(6, weightType);
            sqLiteStatement.bindLong(7, hasWeight ? 1 : 0);
            sqLiteStatement.bindLong(8, heart);
            sqLiteStatement.bindLong(9, attempt);
            sqLiteStatement.bindLong(10, startTime.getTime());
            sqLiteStatement.bindLong(11, endTime.getTime());
            // isCompleted must be non-null here, since it is unboxed for the ternary.
            sqLiteStatement.bindLong(12, isCompleted ? 1 : 0);
            sqLiteStatement.bindString(13, limbs);
            sqLiteStatement.bindLong(14, userID);

            identifier = (int) sqLiteStatement.executeInsert();
        } else {
            SQLiteStatement sqLiteStatement = mDatabase
                    .compileStatement("UPDATE stats SET "
                            + "workout_id = ?, exercise_id = ?, exercise_number = ?, repeats = ?, weight = ?, weight_type = ?,                  has_weight = ?, heart = ?, attempt = ?, start_time = ?, end_time = ?, completed = ?, limbs = ?, user_id = ? WHERE id = ?"
                    );
            sqLiteStatement.bindLong(1, workoutID);
            sqLiteStatement.bindLong(2, exerciseID);
            sqLiteStatement.bindString(3, exerciseNumber);
            sqLiteStatement.bindLong(4, repeats);
            sqLiteStatement.bindDouble(5, weight.doubleValue());
            sqLiteStatement.bindString(6, weightType);
            sqLiteStatement.bindLong(7, hasWeight ? 1 : 0);
            sqLiteStatement.bindLong(8, heart);
            sqLiteStatement.bindLong(9, attempt);
            sqLiteStatement.bindLong(10, startTime.getTime());
            sqLiteStatement.bindLong(11, endTime.getTime());
            sqLiteStatement.bindLong(12, isCompleted ? 1 : 0);
            sqLiteStatement.bindString(13, limbs);
            sqLiteStatement.bindLong(14, userID);
            sqLiteStatement.bindLong(15, identifier);

            sqLiteStatement.executeUpdateDelete();
        }
    }

    @Override
    public void delete() {
        // Removes only the stats row; identifier keeps its value.
        SQLiteStatement sqLiteStatement = mDatabase
                .compileStatement("DELETE FROM stats WHERE id = ?");
        sqLiteStatement.bindLong(1, identifier);
        sqLiteStatement.executeUpdateDelete();
    }
}
