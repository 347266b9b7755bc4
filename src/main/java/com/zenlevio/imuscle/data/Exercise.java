/*
 * Represents a user-made exercise stored in the users_exercises table, with its primary and
 * secondary muscle lists kept in memory. Constructing with a database and an id loads the row
 * through restore; save inserts when identifier is -1 and otherwise updates that row, and delete
 * removes the row, its favourite and workout links, and its image files. Only the primary muscles
 * are persisted, as one comma-joined string that setPrimaryMuscles(String) parses back. Links in
 * other tables are matched by number, which restore sets to the name.
 */
package com.zenlevio.imuscle.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;

import com.zenlevio.imuscle.helpers.Utils;

import java.io.File;
import java.util.ArrayList;

public class Exercise {
    /**
     * -1 marks an exercise not yet in the table; save and restore both branch on it.
     */
    public Integer identifier = -1;
    public Integer userID = -1;
    public String number = "";
    public String name = "";
    public String description = "";
    public String comment = "";
    public String limbs = "Both";
    public String area = "";
    public String type = "";
    public String equipment = "";
    public String weightEquipment = "";
    public String difficulty = "";
    public Boolean stretch = false;
    public Boolean hasWeight = true;
    public Boolean isUser = false;
    public Boolean isFavourite = false;
    public Boolean isTemp = false;
    public Boolean imageChanged = false;

    public String imageName = "";
    public String animationName = "";
    public int animationFirstFrame = 0;
    public int animationLastFrame = 0;

    /**
     * Only this list reaches the muscles column; the secondary list is never saved or restored
     * here.
     */
    private ArrayList<String> mPrimaryMuscles = new ArrayList<String>();
    private ArrayList<String> mSecondaryMuscles = new ArrayList<String>();

    public boolean isHome;

    private SQLiteDatabase mDatabase;
    /**
     * In-memory drawable only; the table stores imageName instead.
     */
    private Drawable image;

    public Exercise() {

    }

    public Exercise(SQLiteDatabase database) {
        this();
        // Nothing in this class reads isHome; it is cleared for database-backed instances.
        isHome = false;
        mDatabase = database;
    }

    public Exercise(SQLiteDatabase database, Integer identifier) {
        this(database);
        this.identifier = identifier;
        restore();
    }

    /**
     * Returns the live list, so changes made by the caller alter what save writes.
     */
    public ArrayList<String> getPrimaryMuscles() {
        return mPrimaryMuscles;
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so ",Chest, Triceps ,," yields
     * [Chest, Triceps].
     */
    public void setPrimaryMuscles(String muscles) {
        mPrimaryMuscles.clear();
        String[] _muscles = muscles.split(",");
        for (int i = 0; i < _muscles.length; i++) {
            String musle = _muscles[i].trim();
            if (musle.length() > 0)
                mPrimaryMuscles.add(musle.trim());
        }
    }

    /**
     * Copies the given elements into the existing list rather than keeping the caller's list.
     */
    public void setPrimaryMuscles(ArrayList<String> muscles) {
        mPrimaryMuscles.clear();
        mPrimaryMuscles.addAll(muscles);
    }

    public ArrayList<String> getSecondaryMuscles() {
        return mSecondaryMuscles;
    }

    public void setSecondaryMuscles(String muscles) {
        mSecondaryMuscles.clear();
        String[] _muscles = muscles.split(",");
        for (int i = 0; i < _muscles.length; i++) {
            String musle = _muscles[i].trim();
            if (musle.length() > 0)
                mSecondaryMuscles.add(musle.trim());
        }
    }

    public void setSecondaryMuscles(ArrayList<String> muscles) {
        mSecondaryMuscles.clear();
        mSecondaryMuscles.addAll(muscles);
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    /**
     * Fields are untouched when identifier is -1 or no row has that id. Only the columns selected
     * here are loaded; limbs, comment, stretch and the animation fields keep their current values.
     */
    public void restore() {
        if (identifier == -1)
            return;

        Cursor cursor = mDatabase
                .rawQuery(
                        "SELECT name, description, area, muscles, equipment, difficulty, type, image, user_id, is_temp FROM users_exercises WHERE id = "
                                + identifier, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            name = cursor.getString(0);
            description = cursor.getString(1);
            area = cursor.getString(2);
            equipment = cursor.getString(4);
            difficulty = cursor.getString(5);
            type = cursor.getString(6);
            imageName = cursor.getString(7);
            userID = cursor.getInt(8);
            isTemp = (cursor.getInt(9) != 0);
            // A loaded row always counts as a user exercise with weight, and its name doubles as
            // number for the link tables cleared by delete.
            isUser = true;
            hasWeight = true;
            number = name;

            setPrimaryMuscles(cursor.getString(3));
        }
        cursor.close();
    }

    public void save() {
        if (identifier == -1) {
            SQLiteStatement sqLiteStatement = mDatabase
                    .compileStatement("INSERT INTO users_exercises ("
                            + "name, description, area, equipment, type, difficulty, image, user_id, is_temp, muscles"
                            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            sqLiteStatement.bindString(1, name);
            sqLiteStatement.bindString(2, description);
            sqLiteStatement.bindString(3, area);
            sqLiteStatement.bindString(4, equipment);
            sqLiteStatement.bindString(5, type);
            sqLiteStatement.bindString(6, difficulty);
            sqLiteStatement.bindString(7, imageName);
            sqLiteStatement.bindLong(8, userID);
            sqLiteStatement.bindLong(9, isTemp ? 1 : 0);

            // Each muscle gets a leading comma: [Biceps, Triceps] becomes ",Biceps,Triceps"; the
            // empty first part is dropped again when parsed.
            String musclesString = "";
            for (String muscle : mPrimaryMuscles) {
                musclesString += "," + muscle;
            }
            sqLiteStatement.bindString(10, musclesString);

            // The inserted row id replaces -1, so the next save runs the update branch.
            identifier = (int) sqLiteStatement.executeInsert();
            sqLiteStatement.close();
        } else {
            SQLiteStatement sqLiteStatement = mDatabase
                    .compileStatement("UPDATE users_exercises SET "
                            + "name = ?, description = ?, area = ?, equipment = ?, type = ?, difficulty = ?, image = ?, user_id = ?, is_temp = ?, muscles = ? WHERE id = ?"
                    );
            sqLiteStatement.bindString(1, name);
            sqLiteStatement.bindString(2, description);
            sqLiteStatement.bindString(3, area);
            sqLiteStatement.bindString(4, equipment);
            sqLiteStatement.bindString(5, type);
            sqLiteStatement.bindString(6, difficulty);
            sqLiteStatement.bindString(7, imageName);
            sqLiteStatement.bindLong(8, userID);
            sqLiteStatement.bindLong(9, isTemp ? 1 : 0);

            String musclesString = "";
            for (String muscle : mPrimaryMuscles) {
                musclesString += "," + muscle;
            }
            sqLiteStatement.bindString(10, musclesString);
            sqLiteStatement.bindLong(11, identifier);
            sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.close();
        }

    }

    /**
     * Needs identifier and number from a loaded or saved exercise; the link tables are cleared by
     * number, not by id.
     */
    public void delete() {
        SQLiteStatement sqLiteStatement = mDatabase
                .compileStatement("DELETE FROM users_exercises WHERE id = ?");
        sqLiteStatement.bindLong(1, identifier);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();

        sqLiteStatement = mDatabase
                .compileStatement("DELETE FROM exercises_favourites WHERE exercise_id = ?");
        sqLiteStatement.bindString(1, number);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();

        sqLiteStatement = mDatabase
                .compileStatement("DELETE FROM workouts_exercises WHERE exercise_id = ?");
        sqLiteStatement.bindString(1, number);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();

        // File.delete returns false for a missing file instead of throwing, so an exercise without
        // images is still removed.
        File thumb = new File(Utils.getPicturesPath(), imageName + "_thumb.png");
        thumb.delete();

        File image = new File(Utils.getPicturesPath(), imageName + ".png");
        image.delete();
    }

    @Override
    public String toString() {
        return name + " (" + number + ")";
    }

}
