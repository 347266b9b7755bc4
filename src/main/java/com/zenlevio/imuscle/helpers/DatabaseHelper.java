/*
 * Creates and opens the app's SQLite database through a single process-wide helper built on the
 * application context. The schema is a list of CREATE TABLE statements, run in order when the
 * database file is first created. The tables cover users, user exercises, workouts with their
 * exercises and sets, favourites, and exercise and body statistics.
 */
package com.zenlevio.imuscle.helpers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "imuscle.db";
    /**
     * Raising this runs onUpgrade on existing databases, and onUpgrade changes nothing, so schema
     * changes also need upgrade statements there.
     */
    private static final int DB_VERSION = 1;

    /**
     * exercise_id is TEXT in exercises_favourites and workouts_exercises but INTEGER in
     * workouts_sets and stats. No foreign keys are declared, so SQLite does not enforce links
     * between tables.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, subtitle TEXT, age INTEGER, weight REAL, weight_type TEXT, "
                    + "height REAL, height_type TEXT, sex INTEGER, image TEXT, is_temp INTEGER)",
            "CREATE TABLE users_exercises (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, area TEXT, muscles TEXT, "
                    + "equipment TEXT, difficulty TEXT, type TEXT, image TEXT, user_id INTEGER, is_temp INTEGER)",
            "CREATE TABLE exercises_favourites (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, exercise_id TEXT)",
            "CREATE TABLE workouts (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, name TEXT, note TEXT, order_id INTEGER, "
                    + "is_user INTEGER, is_temp INTEGER)",
            "CREATE TABLE workouts_exercises (id INTEGER PRIMARY KEY AUTOINCREMENT, workout_id INTEGER, exercise_id TEXT, order_id INTEGER, note TEXT)",
            "CREATE TABLE workouts_sets (id INTEGER PRIMARY KEY AUTOINCREMENT, workout_id INTEGER, exercise_id INTEGER, repeats INTEGER, "
                    + "weight REAL, weight_type TEXT, has_weight INTEGER, limbs TEXT, heart INTEGER, order_id INTEGER)",
            "CREATE TABLE workouts_favourites (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, workout_id INTEGER)",
            "CREATE TABLE stats (id INTEGER PRIMARY KEY AUTOINCREMENT, workout_id INTEGER, exercise_id INTEGER, exercise_number TEXT, "
                    + "repeats INTEGER, weight REAL, weight_type TEXT, has_weight INTEGER, heart INTEGER, attempt INTEGER, "
                    + "start_time INTEGER, end_time INTEGER, completed INTEGER, limbs TEXT, user_id INTEGER)",
            "CREATE TABLE stats_body (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, weight REAL, weight_type TEXT, neck REAL, "
                    + "chest REAL, shoulder REAL, upper_arm REAL, lower_arm REAL, stomach REAL, waist REAL, thigh REAL, calf REAL, "
                    + "ankle REAL, hip REAL, date INTEGER)"
    };

    private static DatabaseHelper mInstance;

    /**
     * synchronized so that two threads cannot each build a helper; the application context keeps
     * the singleton from holding on to an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs inside the transaction SQLiteOpenHelper opens for onCreate, so a failing statement
        // leaves no partial schema.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Makes sure the database file exists with the schema
    public void createDataBase() {
        // getWritableDatabase creates the file and runs onCreate on the first call; the database
        // it returns is not kept here.
        getWritableDatabase();
    }

    public void openDataBase() throws SQLException {
        getWritableDatabase();
    }
}
