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
    public Number weight = (double) 0;
    public String weightType = "P";
    public Number fat = (double) 0;
    public Number neck = (double) 0;
    public Number chest = (double) 0;
    public Number shoulder = (double) 0;
    public Number upperArm = (double) 0;
    public Number lowerArm = (double) 0;
    public Number stomach = (double) 0;
    public Number waist = (double) 0;
    public Number hip = (double) 0;
    public Number thigh = (double) 0;
    public Number calf = (double) 0;
    public Number ankle = (double) 0;

    public Date date = new Date();
    private SQLiteDatabase mDatabase;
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

        c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 00);
        c.set(Calendar.SECOND, 00);

        Date fromDate = c.getTime();
        c.setTime(fromDate);
        c.add(Calendar.DAY_OF_MONTH, 1);
        Date toDate = c.getTime();

        Cursor query = mDatabase.rawQuery(
                "SELECT weight, weight_type, neck, chest, shoulder, upper_arm, lower_arm, stomach, waist, thigh, calf, ankle, hip " +
                        " FROM stats_body WHERE date >= " + fromDate.getTime() + " AND date < " + toDate.getTime() + " AND user_id = " + userID + " ORDER BY id DESC LIMIT 1",
                null);
        query.moveToFirst();
        if (query.getCount() > 0) {
            weight = query.getDouble(0);
            weightType = query.getString(1);
            neck = query.getDouble(2);
            chest = query.getDouble(3);
            shoulder = query.getDouble(4);
            upperArm = query.getDouble(5);
            lowerArm = query.getDouble(6);
            stomach = query.getDouble(7);
            waist = query.getDouble(8);
            thigh = query.getDouble(9);
            calf = query.getDouble(10);
            ankle = query.getDouble(11);
            hip = query.getDouble(12);

            if (isMale) {
                if (waist.floatValue() == 0) {
                    fat = Double.valueOf(0);
                } else {
                    fat = Utils.calculateBodyFatMale(Utils.convertKgLb(weight.floatValue(), weightType, "P"), waist.floatValue());
                }
            } else {
                if (waist.floatValue() == 0 || hip.floatValue() == 0 || lowerArm.floatValue() == 0 || upperArm.floatValue() == 0) {
                    fat = Double.valueOf(0);
                } else {
                    fat = Utils.calculateBodyFatFemale(Utils.convertKgLb(weight.floatValue(), weightType, "P"), waist.floatValue(), hip.floatValue(), lowerArm.floatValue(), upperArm.floatValue());
                }
            }
            if (fat.floatValue() < 0)
                fat = Double.valueOf(0);
            if (fat.floatValue() > 90)
                fat = Double.valueOf(90);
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

        identifier = (int) sqLiteStatement.executeInsert();
    }
}
