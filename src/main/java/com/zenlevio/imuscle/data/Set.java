/*
 * Maps one row of workouts_sets: a set's repeats, weight, limbs, heart value and order within a
 * workout. Constructing with an id loads the row through restore; save inserts when identifier is
 * -1 and updates otherwise, and delete removes the row by id. copy produces an unsaved duplicate
 * for adding another set.
 */
package com.zenlevio.imuscle.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class Set {
    /**
     * -1 means not yet stored; it selects the insert branch in save and makes restore do nothing.
     */
    public Integer identifier = -1;
    public Integer workoutID = -1;
    public Integer exerciseID = -1;
    public Integer repeats = 0;
    public Float weight = 0f;
    public String weightType = "P";
    public Integer heart = 120;
    public String limbs = "Both";

    public Boolean hasWeight = true;
    public Boolean isDeleted = false;
    public Boolean isChanged = false;
    public Integer orderID = 0;

    /**
     * Protected so SetStats can run its own queries on the same database; null after the
     * no-argument constructor.
     */
    protected SQLiteDatabase mDatabase;

    public Set() {

    }

    public Set(SQLiteDatabase database) {
        this();
        mDatabase = database;
    }

    public Set(SQLiteDatabase database, Integer identifier) {
        this(database);
        this.identifier = identifier;
        restore();
    }

    public void restore() {
        if (identifier == -1)
            return;

        Cursor cursor = mDatabase.rawQuery(
                " SELECT workout_id, exercise_id, repeats, weight, weight_type, has_weight, limbs, heart, order_id FROM workouts_sets " +
                        " WHERE id = " + identifier,
                null);
        cursor.moveToFirst();

        // If no row has this id, every field keeps its current value.
        if (cursor.getCount() > 0) {
            workoutID = cursor.getInt(0);
            exerciseID = cursor.getInt(1);
            repeats = cursor.getInt(2);
            weight = cursor.getFloat(3);
            weightType = cursor.getString(4);
            // has_weight is stored as 0 or 1; any nonzero value reads as true.
            hasWeight = cursor.getInt(5) != 0;
            limbs = cursor.getString(6);
            heart = cursor.getInt(7);
            orderID = cursor.getInt(8);
        }

        cursor.close();
    }

    public void save() {
        if (identifier == -1) {
            SQLiteStatement sqLiteStatement = mDatabase
                    .compileStatement("INSERT INTO workouts_sets (workout_id, exercise_id, repeats, weight, weight_type, has_weight, limbs, heart, order_id) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            sqLiteStatement.bindLong(1, workoutID);
            sqLiteStatement.bindLong(2, exerciseID);
            sqLiteStatement.bindLong(3, repeats);
            sqLiteStatement.bindDouble(4, weight.doubleValue());
            sqLiteStatement.bindString(5, weightType);
            sqLiteStatement.bindLong(6, hasWeight ? 1 : 0);
            sqLiteStatement.bindString(7, limbs);
            sqLiteStatement.bindLong(8, heart);
            sqLiteStatement.bindLong(9, orderID);

            // Storing the new row id here turns the next save into an update of the same row.
            identifier = (int) sqLiteStatement.executeInsert();
        } else {
            SQLiteStatement sqLiteStatement = mDatabase
                    .compileStatement("UPDATE workouts_sets SET " +
                            "workout_id = ?, exercise_id = ?, repeats = ?, weight = ?, weight_type = ?, has_weight = ?, limbs = ?, heart = ?, order_id = ? WHERE id = ?");
            sqLiteStatement.bindLong(1, workoutID);
            sqLiteStatement.bindLong(2, exerciseID);
            sqLiteStatement.bindLong(3, repeats);
            sqLiteStatement.bindDouble(4, weight.doubleValue());
            sqLiteStatement.bindString(5, weightType);
            sqLiteStatement.bindLong(6, hasWeight ? 1 : 0);
            sqLiteStatement.bindString(7, limbs);
            sqLiteStatement.bindLong(8, heart);
            sqLiteStatement.bindLong(9, orderID);
            sqLiteStatement.bindLong(10, identifier);
            sqLiteStatement.executeUpdateDelete();

        }
    }

    public void delete() {
        SQLiteStatement sqLiteStatement = mDatabase
                .compileStatement("DELETE FROM workouts_sets WHERE id = ?");
        // identifier is not reset afterwards, so a later save takes the update branch for a row
        // that no longer exists.
        sqLiteStatement.bindLong(1, identifier);
        sqLiteStatement.executeUpdateDelete();
    }

    /**
     * Copies the set's values but not identifier, workoutID, exerciseID, orderID, isDeleted or
     * isChanged, so the copy has identifier -1 and saves as a new row once the caller sets its
     * workout and exercise.
     */
    public Set copy() {
        Set set = new Set(mDatabase);

        set.repeats = repeats;
        set.weight = weight;
        set.weightType = weightType;
        set.hasWeight = hasWeight;
        set.limbs = limbs;
        set.heart = heart;

        return set;
    }
}
