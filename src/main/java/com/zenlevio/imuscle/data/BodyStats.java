/*
 * Holds one user's body measurements for a day and moves them between these fields and the
 * stats_body table. The four-argument constructor fills the fields by calling restore, which loads
 * the newest row of that calendar day and derives a body-fat figure from it; save always appends a
 * new row. Because restore picks the highest id within the day, the last save for a day is what a
 * later restore sees. Both restore and save need the database passed to a constructor, since the
 * no-argument constructor leaves it null.
 */
package com.zenlevio.imuscle.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zenlevio.imuscle.helpers.Utils;

import java.util.Calendar;
import java.util.Date;

public class BodyStats {
    public Integer identifier = -1;
    public Integer userID = -1;
    public Float weight = 0f;
    public String weightType = "P";
    /**
     * Never read from or written to the table; restore recomputes it, and it keeps its current
     * value when no row is found and becomes 0 when a required measurement is 0.
     */
    public Float fat = 0f;
    public Float neck = 0f;
    public Float chest = 0f;
    public Float shoulder = 0f;
    public Float upperArm = 0f;
    public Float lowerArm = 0f;
    public Float stomach = 0f;
    public Float waist = 0f;
    public Float hip = 0f;
    public Float thigh = 0f;
    public Float calf = 0f;
    public Float ankle = 0f;

    public Date date = new Date();
    private SQLiteDatabase mDatabase;
    /**
     * Unboxed in restore once a row is found, so it must be set before restore runs on a day with
     * data; only the four-argument constructor sets it.
     */
    private Boolean isMale;

    public BodyStats() {

    }

    public BodyStats(SQLiteDatabase database) {
        this();
        mDatabase = database;
    }

    public BodyStats(SQLiteDatabase database, Integer userId, Boolean isMale, Date date) {
        this(database);
        this.userID = userId;
        this.isMale = isMale;
        this.date = date;
        restore();
    }

    public void restore() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // Truncates to local midnight: a time of 14:30 gives a window from 00:00:00.000 that day
        // up to, but not including, 00:00 the next day.
        c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 00);
        c.set(Calendar.SECOND, 00);
        c.set(Calendar.MILLISECOND, 00);

        Date fromDate = c.getTime();
        c.setTime(fromDate);
        c.add(Calendar.DAY_OF_MONTH, 1);
        Date toDate = c.getTime();

        Cursor query = mDatabase.rawQuery(
                "SELECT weight, weight_type, neck, chest, shoulder, upper_arm, lower_arm, stomach, waist, thigh, calf, ankle, hip " +
                        " FROM stats_body WHERE date >= " + fromDate.getTime() + " AND date < " + toDate.getTime() + " AND user_id = " + userID + " ORDER BY id DESC LIMIT 1",
                null);
        // When no row matches, every field keeps its current value.
        query.moveToFirst();
        if (query.getCount() > 0) {
            weight = query.getFloat(0);
            weightType = query.getString(1);
            neck = query.getFloat(2);
            chest = query.getFloat(3);
            shoulder = query.getFloat(4);
            upperArm = query.getFloat(5);
            lowerArm = query.getFloat(6);
            stomach = query.getFloat(7);
            waist = query.getFloat(8);
            thigh = query.getFloat(9);
            calf = query.getFloat(10);
            ankle = query.getFloat(11);
            hip = query.getFloat(12);

            // Men need only a nonzero waist; women need waist, hip, lower arm and upper arm all
            // nonzero, otherwise fat is 0. Weight goes through Utils.convertKgLb with its stored
            // type and "P" before either formula.
            if (isMale) {
                if (waist.floatValue() == 0) {
                    fat = 0f;
                } else {
                    fat = Utils.calculateBodyFatMale(Utils.convertKgLb(weight.floatValue(), weightType, "P"), waist.floatValue());
                }
            } else {
                if (waist.floatValue() == 0 || hip.floatValue() == 0 || lowerArm.floatValue() == 0 || upperArm.floatValue() == 0) {
                    fat = 0f;
                } else {
                    fat = (float) Utils.calculateBodyFatFemale(Utils.convertKgLb(weight.floatValue(), weightType, "P"), waist.floatValue(), hip.floatValue(), lowerArm.floatValue(), upperArm.floatValue());
                }
            }
            // Clamps the result into 0 to 90, so a formula output of -3 becomes 0 and 95 becomes
            // 90.
            if (fat.floatValue() < 0)
                fat = 0f;
            if (fat.floatValue() > 90)
                fat = 90f;
        }

        query.close();
    }

    public void save() {
        SQLiteStatement sqLiteStatement = mDatabase
                .compileStatement("INSERT INTO stats_body (user_id, weight, weight_type, neck, chest, shoulder, upper_arm, lower_arm, stomach, waist, thigh, calf, ankle, hip, date) " +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        sqLiteStatement.bindLong(1, userID);
        sqLiteStatement.bindDouble(2, weight.doubleValue());
        sqLiteStatement.bindString(3, weightType);
        sqLiteStatement.bindDouble(4, neck.doubleValue());
        sqLiteStatement.bindDouble(5, chest.doubleValue());
        sqLiteStatement.bindDouble(6, shoulder.doubleValue());
        sqLiteStatement.bindDouble(7, upperArm.doubleValue());
        sqLiteStatement.bindDouble(8, lowerArm.doubleValue());
        sqLiteStatement.bindDouble(9, stomach.doubleValue());
        sqLiteStatement.bindDouble(10, waist.doubleValue());
        sqLiteStatement.bindDouble(11, thigh.doubleValue());
        sqLiteStatement.bindDouble(12, calf.doubleValue());
        sqLiteStatement.bindDouble(13, ankle.doubleValue());
        sqLiteStatement.bindDouble(14, hip.doubleValue());
        sqLiteStatement.bindLong(15, date.getTime());

        // Each call inserts; there is no update path, and identifier becomes the new row id.
        identifier = (int) sqLiteStatement.executeInsert();
        sqLiteStatement.close();
    }
}
