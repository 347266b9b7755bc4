/*
 * Keeps one shared, in-memory copy of the app's exercise data and hands it to the rest of the app
 * through getters that return the live collections rather than copies. Bundled exercises, presets
 * and muscle highlight areas are parsed from compiled XML resources, while users, their workouts,
 * user-made exercises, favourites and workout stats come from the SQLite database behind the
 * DatabaseHelper. The context and database must be set before loadData, which parses the XML first
 * because the database loads resolve against the indexes that parsing builds. setCurrentUser saves
 * the chosen user and rebuilds every per-user list. Default weight lists are kept in
 * SharedPreferences, and a remote XML feed of other apps and a help link is fetched on a
 * background thread.
 */
package com.zenlevio.imuscle.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.zenlevio.imuscle.data.App;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.HighlightMuscle;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Eager singleton: the one instance is created when the class loads, so every caller of
 * getInstance shares the same lists, indexes and current user.
 */
public class DataHelper {
    // Singleton instance
    private static DataHelper mInstance = new DataHelper();

    /**
     * Source of resources, string values and default SharedPreferences; it is read by almost every
     * method, so it must be set before any of them run.
     */
    private Context mContext;
    /**
     * Database helper behind every users, workouts, favourites and stats query here; several
     * Workout, Set and Exercise objects are built with its writable database.
     */
    private DatabaseHelper mDb;
    /**
     * Empty until loadRemoteData finds a help_pdf element in the remote feed; it is written on the
     * background thread that loadData starts.
     */
    private String mHelpURL = "";

    // Current selected user and active workout
    private User mCurrentUser = null;
    private Workout mActiveWorkout;

    // Loaded exercises, presets, users and workouts
    private ArrayList<Exercise> mExercises = new ArrayList<Exercise>();
    /**
     * User-made exercises read from the users_exercises table, kept apart from the bundled ones in
     * mExercises.
     */
    private ArrayList<Exercise> mUserExercises = new ArrayList<Exercise>();
    private ArrayList<Exercise> mFavoritesExercises = new ArrayList<Exercise>();
    /**
     * Lookup by lowercased exercise number holding both bundled and user exercises; a user
     * exercise whose number matches a bundled one replaces that entry, since loadExercises puts
     * into the same map afterwards.
     */
    private Map<String, Exercise> mExercisesIndex = new HashMap<String, Exercise>();
    /**
     * Lookup by lowercased exercise name filled only while parsing XML, so preset entries can
     * resolve bundled exercises but never user-made ones.
     */
    private Map<String, Exercise> mExercisesNameIndex = new HashMap<String, Exercise>();
    private ArrayList<User> mUsers = new ArrayList<User>();
    /**
     * Database workouts of the current user only, in their order_id order; cleared and left empty
     * when there is no current user.
     */
    private ArrayList<Workout> mWorkouts = new ArrayList<Workout>();
    /**
     * Preset workouts from the bundled XML, with identifiers offset so they can be matched against
     * favourites and stats rows by number (see parsePresetsXML).
     */
    private ArrayList<Workout> mPresets = new ArrayList<Workout>();
    private ArrayList<Workout> mFavoritesWorkouts = new ArrayList<Workout>();
    /**
     * Workouts of the current user, presets or their own, that have at least one row in the stats
     * table.
     */
    private ArrayList<Workout> mActiveWorkouts = new ArrayList<Workout>();

    // Exercises meta info
    private ArrayList<String> mAreas = new ArrayList<String>();
    /**
     * Exercise type names from the XML catalog; when the home pack is bought a localized "home"
     * entry is inserted at position 2.
     */
    private ArrayList<String> mTypes = new ArrayList<String>();
    private ArrayList<String> mEquipments = new ArrayList<String>();
    private ArrayList<String> mDifficulty = new ArrayList<String>();
    private ArrayList<String> mSex = new ArrayList<String>();
    private ArrayList<String> mAge = new ArrayList<String>();
    private ArrayList<String> mSides = new ArrayList<String>();
    private ArrayList<String> mHeart = new ArrayList<String>();
    private ArrayList<String> mRepeats = new ArrayList<String>();
    private ArrayList<String> mMuscles = new ArrayList<String>();
    private ArrayList<HighlightMuscle> mHighlightMuscles = new ArrayList<HighlightMuscle>();
    /**
     * Lookup by lowercased highlight name; parseHighlightMuscles only adds to it, so a later entry
     * with the same lowercased name replaces the earlier one.
     */
    private Map<String, HighlightMuscle> mHighlightMusclesIndex = new HashMap<String, HighlightMuscle>();
    /**
     * Maps an equipment name to its weight_equipment value; only equipment with a non-empty
     * weight_equipment attribute gets an entry, and loadExercises uses it to decide whether a user
     * exercise takes a weight.
     */
    private Map<String, String> mEquipmentsIndex = new HashMap<String, String>();
    /**
     * Filled by loadRemoteData on a background thread after loadData has already returned.
     */
    private ArrayList<App> mApplications = new ArrayList<App>();
    /**
     * The three level lists and the ignored list are filled from muscle elements inside the
     * matching sections of the exercises XML, outside any exercise element.
     */
    private ArrayList<String> mRemoveMusclesLevel1 = new ArrayList<String>();
    private ArrayList<String> mRemoveMusclesLevel2 = new ArrayList<String>();
    private ArrayList<String> mRemoveMusclesLevel3 = new ArrayList<String>();
    /**
     * Cleared on each parseExercises; addIgnoredMuscle also appends to it at runtime.
     */
    private ArrayList<String> mIgnoredMuscles = new ArrayList<String>();

    // Weight settings changing
    public boolean openWeightSettings = false;
    public String openWeightSettingsType = "";

    // Settings
    private boolean isLoadImages = true;
    
    // Default exercise
    public Exercise defaultExercise;
    
    /**
     * Set to true at the very start of loadData, before any parsing or database loading has run.
     */
    public boolean isDataLoaded = false;

    /**
     * Returns the eagerly created instance; no locking is needed to obtain it.
     */
    public static DataHelper getInstance() {
        return mInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setDatabase(DatabaseHelper database) {
        mDb = database;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * The user must not be null, since its identifier is read at once. commit writes the
     * preference synchronously before the reloads start.
     */
    public void setCurrentUser(User user) {
        mCurrentUser = user;

        // Saving current user
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("current_user", mCurrentUser.identifier);
        editor.commit();

        // Reload workouts and exercises for this user
        loadExercises();
        loadWorkouts();
        loadFavoritesExercises();
        loadFavoritesWorkouts();
        loadActiveWorkouts();
    }

    public Workout getActiveWorkout() {
        return mActiveWorkout;
    }

    public void setActiveWorkout(Workout workout) {
        mActiveWorkout = workout;
    }

    public ArrayList<Exercise> getExercises() {
        return mExercises;
    }

    public ArrayList<Exercise> getUserExercises() {
        return mUserExercises;
    }

    public ArrayList<Exercise> getFavoritesExercises() {
        return mFavoritesExercises;
    }
    
    /**
     * Builds a new list each call, so callers may change it freely; the two source lists are each
     * sorted already, but their concatenation has to be sorted again by name, ignoring case.
     */
    public ArrayList<Exercise> getAllExercises() {
        ArrayList<Exercise> allExercises = new ArrayList<Exercise>();
        allExercises.addAll(mExercises);
        allExercises.addAll(mUserExercises);
        Collections.sort(allExercises, new Comparator<Exercise>() {
            @Override
            public int compare(Exercise e1, Exercise e2) {
                return e1.name.compareToIgnoreCase(e2.name);
            }
        });
        
        return allExercises;
    }

    public Map<String, Exercise> getExercisesIndex() {
        return mExercisesIndex;
    }

    public ArrayList<User> getUsers() {
        return mUsers;
    }

    public ArrayList<Workout> getWorkouts() {
        return mWorkouts;
    }

    public ArrayList<Workout> getPresets() {
        return mPresets;
    }

    public ArrayList<Workout> getFavoritesWorkouts() {
        return mFavoritesWorkouts;
    }

    public ArrayList<Workout> getActiveWorkouts() {
        return mActiveWorkouts;
    }

    /**
     * Same query as loadWorkouts but for any user, returning a fresh list and leaving mWorkouts
     * untouched; isExerciseExistsInWorkouts calls it once per user.
     */
    public ArrayList<Workout> getUserWorkouts(User user) {
        ArrayList<Workout> userWorkouts = new ArrayList<Workout>();

        // Load workouts by user
        SQLiteDatabase db = mDb.getReadableDatabase();

        Cursor workoutCursor = db.rawQuery("SELECT id FROM workouts " +
                "WHERE user_id = " + user.identifier + " " +
                "ORDER BY order_id", null);

        // On an empty result getCount is 0, so the loop body never reads the cursor.
        workoutCursor.moveToFirst();
        for (int i=0; i<workoutCursor.getCount(); i++) {
            Workout workout = new Workout(mDb.getWritableDatabase(), workoutCursor.getInt(0));
            userWorkouts.add(workout);

            workoutCursor.moveToNext();
        }

        workoutCursor.close();

        return userWorkouts;
    }

    public ArrayList<String> getAreas() {
        return mAreas;
    }

    public ArrayList<String> getTypes() {
        return mTypes;
    }

    public ArrayList<String> getEquipments() {
        return mEquipments;
    }

    public ArrayList<String> getDifficulty() { return mDifficulty; }

    public ArrayList<String> getSex() { return mSex; }

    public ArrayList<String> getAge() { return mAge; }

    public ArrayList<String> getSides() { return mSides; }

    public ArrayList<String> getHeart() {
        return mHeart;
    }

    public ArrayList<String> getRepeats() {
        return mRepeats;
    }
    
    public ArrayList<String> getMuscles() {
        return mMuscles;
    }

    /**
     * Replaces the contents rather than the list object, so references already handed out by
     * getMuscles see the new, case-insensitively sorted values.
     */
    public void setMuscles(ArrayList<String> muscles) {
        mMuscles.clear();
        mMuscles.addAll(muscles);
        Collections.sort(mMuscles, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
    }

    public ArrayList<HighlightMuscle> getHighlightMuscles() {
        return mHighlightMuscles;
    }

    public Map<String, HighlightMuscle> getHighlightMusclesIndex() {
        return mHighlightMusclesIndex;
    }

    public Map<String, String> getEquipmentsIndex() {
        return mEquipmentsIndex;
    }

    public ArrayList<App> getApplications() {
        return mApplications;
    }

    public ArrayList<String> getRemoveMusclesLevel1() {
        return mRemoveMusclesLevel1;
    }

    public ArrayList<String> getRemoveMusclesLevel2() {
        return mRemoveMusclesLevel2;
    }

    public ArrayList<String> getRemoveMusclesLevel3() {
        return mRemoveMusclesLevel3;
    }

    public ArrayList<String> getIgnoredMuscles() {
        return mIgnoredMuscles;
    }

    public String getHelpURL() {
        return mHelpURL;
    }

    /**
     * Appends without checking for duplicates; the list is cleared again the next time
     * parseExercises runs.
     */
    public void addIgnoredMuscle(String name) {
        mIgnoredMuscles.add(name);
    }

    /**
     * Builds the fixed pick lists, then parses the XML, then loads the database, then fills
     * default weights, and finally starts the remote fetch. The flag decides whether exercise
     * thumbnails are loaded here and in loadExercises.
     */
    public void loadData(boolean isLoadImages) {
    	Log.i("DataHelper", "loadData");
        this.isLoadImages = isLoadImages;
        
        isDataLoaded = true;
        // Placeholder exercise with identifier -1 and number "-1", marked as a user exercise that
        // takes a weight and uses both limbs.
        defaultExercise = new Exercise();
        defaultExercise.identifier = -1;
        defaultExercise.number = "-1";
        defaultExercise.name = "No title";
        defaultExercise.description = "";
        defaultExercise.limbs = "Both";
        defaultExercise.imageName = "";
        defaultExercise.animationName = "";
        defaultExercise.area = "";
        defaultExercise.type = "";
        defaultExercise.equipment = "";
        defaultExercise.difficulty = "";
        defaultExercise.stretch = false;
        defaultExercise.isUser = true;
        defaultExercise.hasWeight = true;
        
        // Sex
        mSex.clear();
        mSex.add(mContext.getString(R.string.male));
        mSex.add(mContext.getString(R.string.female));

        // Age
        mAge.clear();
        // Ages 10 through 100 inclusive, 91 entries stored as strings.
        for (int i=10; i<=100; i++)
            mAge.add(String.valueOf(i));

        // Sides
        mSides.clear();
        mSides.add(mContext.getString(R.string.left));
        mSides.add(mContext.getString(R.string.right));
        mSides.add(mContext.getString(R.string.both));

        // Heart
        mHeart.clear();
        // Heart rates 60 through 200 inclusive, 141 entries.
        for (int i=60; i<=200; i++)
            mHeart.add(String.valueOf(i));

        // Repeats
        mRepeats.clear();
        // Repetition counts 1 through 100.
        for (int i=1; i<=100; i++) {
            mRepeats.add(String.valueOf(i));
        }
        
        mDifficulty.clear();
        mDifficulty.add(mContext.getString(R.string.beginner));
        mDifficulty.add(mContext.getString(R.string.intermediate));
        mDifficulty.add(mContext.getString(R.string.advanced));

        // Exercises must be parsed before presets, because preset entries are resolved through the
        // name index that exercise parsing builds. A parse error is only printed, so the lists
        // filled before it stay partial and the database loads below still run.
        try {
            parseExercises();
            parsePresets();
            parseHighlightMuscles();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // loadUsers already calls setCurrentUser when any user exists, which runs the same
        // per-user loads; with no users, these calls leave the per-user lists empty.
        loadUsers();
        loadWorkouts();
        loadExercises();
        loadFavoritesExercises();
        loadFavoritesWorkouts();
        loadActiveWorkouts();
        // Writes defaults for both unit codes "K" and "P"; each equipment key is written only when
        // it is not stored yet.
        fillDefaultsWeight("K");
        fillDefaultsWeight("P");

        // The network read happens off the calling thread, so loadData returns before
        // mApplications and mHelpURL are filled.
        Thread thread = new Thread(new Runnable() {
		    @Override
		    public void run() {
                loadRemoteData();
		    }
        });
        thread.start();
    }
    
    /**
     * Resets every catalog list before reading the main exercises XML, then the home pack XML when
     * bought, then thumbnails, then sorts by name.
     */
    private void parseExercises() throws XmlPullParserException, IOException {
        mExercises.clear();
        mAreas.clear();
        mTypes.clear();
        mEquipments.clear();
        mEquipmentsIndex.clear();
        mRemoveMusclesLevel1.clear();
        mRemoveMusclesLevel2.clear();
        mRemoveMusclesLevel3.clear();
        mIgnoredMuscles.clear();

        XmlResourceParser exercisesParser = mContext.getResources().getXml(R.xml.exercises);
        parseExercisesXML(exercisesParser, false);

        // Home exercises
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Purchase flag read from the default preferences; false when never stored.
        boolean homePackIsBuying = sharedPref.getBoolean("home_pack_is_buying", false);

        if (homePackIsBuying) {
            XmlResourceParser homeExercisesParser = mContext.getResources().getXml(R.xml.exercises_home);
            parseExercisesXML(homeExercisesParser, true);
            // Inserting at index 2 needs at least two types read from the main XML, otherwise add
            // throws IndexOutOfBoundsException.
            mTypes.add(2, mContext.getString(R.string.home));
        }

        if (isLoadImages) {
            // Opens the main APK expansion zip for the app's current version code; when it cannot
            // be found the exercises keep no image.
            ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, Utils.getVersionCode(mContext), 0);
            if (expansionFile != null) {
                for (Exercise exercise: mExercises) {
                    try {
                        // Only bundled exercises get thumbnails here, read from the thumbnails
                        // folder by image name; a failing entry is printed and the loop moves on
                        // to the next exercise.
                        InputStream bitmapStream = expansionFile.getInputStream("thumbnails/" + exercise.imageName);
                        Drawable d = Drawable.createFromStream(bitmapStream, null);
                        exercise.setImage(d);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Case-insensitive name order, so later additions from the home XML end up interleaved
        // with the main ones.
        Collections.sort(mExercises, new Comparator<Exercise>() {
            @Override
            public int compare(Exercise e1, Exercise e2) {
                return e1.name.compareToIgnoreCase(e2.name);
            }
        });
    }

    /**
     * Pull-parser state machine: exercise is non-null only between an exercise start tag and its
     * end tag, so child tags fill that exercise, while tags outside any exercise feed the catalog
     * lists. The four flags mark whether the parser is inside one of the muscle list sections.
     */
    private void parseExercisesXML(XmlResourceParser parser, boolean isHome) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        boolean flagRemoveM1 = false;
        boolean flagRemoveM2 = false;
        boolean flagRemoveM3 = false;
        boolean flagIgnored = false;
        Exercise exercise = null;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    // The exercise is added to the list as soon as its start tag is seen, but it
                    // is indexed only at its end tag, once its number and name are known.
                    if (parser.getName().equals("exercise")) {
                        exercise = new Exercise();
                        exercise.isHome = isHome;
                        mExercises.add(exercise);
                    }

                    if (parser.getName().equals("removeMusclesLevel1")) {
                        flagRemoveM1 = true;
                    }

                    if (parser.getName().equals("removeMusclesLevel2")) {
                        flagRemoveM2 = true;
                    }

                    if (parser.getName().equals("removeMusclesLevel3")) {
                        flagRemoveM3 = true;
                    }

                    if (parser.getName().equals("ignoredMuscles")) {
                        flagIgnored = true;
                    }

                    // nextText moves the parser to the child's end tag, so the next parser.next()
                    // skips past it and the END_TAG branch below never sees these child names.
                    if (exercise != null) {
                        if (parser.getName().equals("name")) {
                            exercise.name = parser.nextText().toString();
                        }

                        if (parser.getName().equals("number")) {
                            exercise.number = parser.nextText().toString();
                        }

                        if (parser.getName().equals("image")) {
                            exercise.imageName = parser.nextText().toString();
                        }

                        if (parser.getName().equals("animation")) {
                            exercise.animationName = parser.nextText().toString();
                        }

                        if (parser.getName().equals("description")) {
                            exercise.description = parser.nextText().toString();
                        }

                        if (parser.getName().equals("comment")) {
                            exercise.comment = parser.nextText().toString();
                        }

                        if (parser.getName().equals("targetMuscle")) {
                            exercise.setPrimaryMuscles(parser.nextText().toString());
                        }

                        if (parser.getName().equals("synergistMuscle")) {
                            exercise.setSecondaryMuscles(parser.nextText().toString());
                        }

                        if (parser.getName().equals("limbsUsed")) {
                            exercise.limbs = parser.nextText().toString();
                        }

                        if (parser.getName().equals("Stretch")) {
                            // Only the exact text "1" gives true; any other text, including
                            // "true", gives false.
                            exercise.stretch = parser.nextText().toString().equals("1");
                        }

                        if (parser.getName().equals("hasWeight")) {
                            exercise.hasWeight = parser.nextText().toString().equals("1");
                        }

                        // The three values come from attributes of the params tag, not from its
                        // text; a missing attribute leaves the field null.
                        if (parser.getName().equals("params")) {
                            exercise.area = parser.getAttributeValue(null, "area");
                            exercise.type = parser.getAttributeValue(null, "type");
                            exercise.equipment = parser.getAttributeValue(null, "equipment");
                        }

                        if (parser.getName().equals("weight_equipment")) {
                            exercise.weightEquipment = parser.nextText().toString();
                        }

                        if (parser.getName().equals("animation_first_frame")) {
                            // Frame numbers must be integer text; otherwise Integer.valueOf throws
                            // NumberFormatException, which the catch blocks in loadData do not
                            // cover.
                            exercise.animationFirstFrame = Integer.valueOf(parser.nextText().toString());
                        }

                        if (parser.getName().equals("animation_last_frame")) {
                            exercise.animationLastFrame = Integer.valueOf(parser.nextText().toString());
                        }
                    } else {
                        // Catalog tags count only when they carry a name attribute; a nameless one
                        // is skipped.
                        if (parser.getName().equals("exercise_body_area") && parser.getAttributeValue(null, "name") != null) {
                            mAreas.add(parser.getAttributeValue(null, "name"));
                        }

                        if (parser.getName().equals("exercise_type") && parser.getAttributeValue(null, "name") != null) {
                            mTypes.add(parser.getAttributeValue(null, "name"));
                        }

                        if (parser.getName().equals("exercise_equipment")) {
                            if (parser.getAttributeValue(null, "name") != null) {
                                mEquipments.add(parser.getAttributeValue(null, "name"));
                            }
                            // Equipment without a non-empty weight_equipment attribute gets no
                            // index entry, which later makes matching user exercises weightless.
                            if (parser.getAttributeValue(null, "weight_equipment") != null
                                    && parser.getAttributeValue(null, "weight_equipment").length() > 0) {
                                mEquipmentsIndex.put(parser.getAttributeValue(null, "name"),
                                        parser.getAttributeValue(null, "weight_equipment"));
                            }
                        }

                        // A muscle element can land in several lists if the sections that set
                        // these flags are nested.
                        if (flagRemoveM1 && parser.getName().equals("muscle")) {
                            mRemoveMusclesLevel1.add(parser.getAttributeValue(null, "name"));
                        }

                        if (flagRemoveM2 && parser.getName().equals("muscle")) {
                            mRemoveMusclesLevel2.add(parser.getAttributeValue(null, "name"));
                        }

                        if (flagRemoveM3 && parser.getName().equals("muscle")) {
                            mRemoveMusclesLevel3.add(parser.getAttributeValue(null, "name"));
                        }

                        if (flagIgnored && parser.getName().equals("muscle")) {
                            mIgnoredMuscles.add(parser.getAttributeValue(null, "name"));
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("exercise")) {
                        if (isHome) {
                            // Home exercises get ", Home" added to their type text, so type
                            // filters can tell them apart.
                            exercise.type += ", Home";
                        }

                        // Both keys are lowercased, so lookups ignore case; an exercise with the
                        // same number or name as an earlier one replaces it in the index, though
                        // both stay in mExercises.
                        mExercisesIndex.put(exercise.number.toLowerCase(), exercise);
                        mExercisesNameIndex.put(exercise.name.toLowerCase(), exercise);
                        // Resetting here sends the following tags back to the catalog branch.
                        exercise = null;
                    }

                    if (parser.getName().equals("removeMusclesLevel1")) {
                        flagRemoveM1 = false;
                    }

                    if (parser.getName().equals("removeMusclesLevel2")) {
                        flagRemoveM2 = false;
                    }

                    if (parser.getName().equals("removeMusclesLevel3")) {
                        flagRemoveM3 = false;
                    }

                    if (parser.getName().equals("ignoredMuscles")) {
                        flagIgnored = false;
                    }

                    break;
            }

            event = parser.next();
        }
    }

    /**
     * Reads the main presets XML, then the home presets XML only when the home pack is bought;
     * both append to the freshly cleared mPresets.
     */
    private void parsePresets() throws XmlPullParserException, IOException {
        mPresets.clear();

        XmlResourceParser parser = mContext.getResources().getXml(R.xml.presets);
        parsePresetsXML(parser, false);

        // Home presets
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean homePackIsBuying = sharedPref.getBoolean("home_pack_is_buying", false);

        if (homePackIsBuying) {
            XmlResourceParser homePresetsParser = mContext.getResources().getXml(R.xml.presets_home);
            parsePresetsXML(homePresetsParser, true);
        }
    }

    /**
     * Nested state machine: workout is set from a preset start tag to its end tag, and exercise
     * from an exercise start tag to its end tag, so sets attach to the exercise they sit in.
     */
    private void parsePresetsXML(XmlResourceParser parser, boolean isHome) throws XmlPullParserException, IOException {
        int event = parser.getEventType();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Workout workout = null;
        WorkoutExercise exercise = null;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("preset")) {
                        // Built with the writable database of DatabaseHelper.getInstance(mContext)
                        // rather than through mDb.
                        workout = new Workout(DatabaseHelper.getInstance(mContext).getWritableDatabase());
                        // The XML id is offset by 10000, for example id 5 becomes 10005; a
                        // matching home preset gets another 10000, giving 20005.
                        workout.identifier = Integer.parseInt(parser.getAttributeValue(null, "id")) + 10000;
                        workout.name = parser.getAttributeValue(null, "name");
                        workout.note = parser.getAttributeValue(null, "description");
                        workout.isUser = false;

                        if (isHome) {
                            // Home presets need integer profession and goal attributes; a missing
                            // or non-numeric one throws NumberFormatException out of the parse.
                            int professionId = Integer.parseInt(parser.getAttributeValue(null, "profession"));
                            int interestId = Integer.parseInt(parser.getAttributeValue(null, "goal"));

                            // A home preset is kept only when both values equal the stored
                            // UserProfessionId and UserInterestId, whose default of -1 matches no
                            // preset with real ids; a rejected preset is still built, and its
                            // exercises and sets attach to it, but it is never added to the list.
                            if (sharedPref.getInt("UserProfessionId", -1) == professionId && sharedPref.getInt("UserInterestId", -1) == interestId) {
                                workout.identifier += 10000;
                                mPresets.add(workout);
                            }
                        } else {
                            mPresets.add(workout);
                        }
                    }

                    if (workout != null && parser.getName().equals("exercise")) {
                        exercise = new WorkoutExercise(DatabaseHelper.getInstance(mContext).getWritableDatabase());
                        exercise.identifier = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        // Takes the preset's identifier after any home offset, since the offsets
                        // are applied at the preset start tag.
                        exercise.workoutID = workout.identifier;

                        // Resolved by lowercased name against the bundled exercises only; the name
                        // attribute must be present. An unresolved name leaves the entry out of
                        // the workout, yet its sets still attach to it.
                        exercise.exercise = mExercisesNameIndex.get(parser.getAttributeValue(null, "name").toLowerCase());
                        if (parser.getAttributeValue(null, "description") != null) {
                            exercise.note = parser.getAttributeValue(null, "description");
                        }

                        if (exercise.exercise != null) {
                            workout.addExercise(exercise);
                        }
                    }

                    if (exercise != null && parser.getName().equals("set")) {
                        Set set = new Set(DatabaseHelper.getInstance(mContext).getWritableDatabase());

                        // A non-numeric or missing repeats value becomes 0 instead of aborting the
                        // parse.
                        try {
                            set.repeats = Integer.parseInt(parser.getAttributeValue(null, "repeats"));
                        } catch (final NumberFormatException e) {
                            set.repeats = 0;
                        }

                        try {
                            // A non-numeric weight becomes 0 in the same way.
                            set.weight = Float.parseFloat(parser.getAttributeValue(null, "weight"));
                        } catch (final NumberFormatException e) {
                            set.weight = 0f;
                        }

                        set.weightType = parser.getAttributeValue(null, "weightType");
                        set.limbs = parser.getAttributeValue(null, "sides");
                        
                        // The set takes the weight flag of the resolved exercise; otherwise it
                        // keeps the Set default.
                        if (exercise.exercise != null) {
	                        set.hasWeight = exercise.exercise.hasWeight;
                        }

                        exercise.addSet(set);
                    }

                    break;

                case XmlPullParser.END_TAG:
                    // Clearing both here stops later tags from attaching to a finished preset or
                    // exercise.
                    if (parser.getName().equals("preset")) {
                        workout = null;
                    }

                    if (parser.getName().equals("exercise")) {
                        exercise = null;
                    }
                    break;
            }

            event = parser.next();
        }
    }

    /**
     * Parses the exercises XML resource again, this time collecting only muscleHighlight elements
     * and their named children.
     */
    private void parseHighlightMuscles() throws XmlPullParserException, IOException {
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.exercises);
        int event = parser.getEventType();

        mHighlightMuscles.clear();
        HighlightMuscle muscle = null;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("muscleHighlight")) {
                        muscle = new HighlightMuscle();
                        mHighlightMuscles.add(muscle);
                    }

                    if (muscle != null) {
                        if (parser.getName().equals("name")) {
                            muscle.name = parser.nextText().toString();
                            // The highlight's image name is derived from its name text.
                            muscle.setImageName(muscle.name);
                        }

                        if (parser.getName().equals("background")) {
                            muscle.setBackgroundName(parser.nextText().toString());
                        }

                        if (parser.getName().equals("rectFront")) {
                            muscle.setFront(parser.nextText().toString());
                        }

                        if (parser.getName().equals("rectBack")) {
                            muscle.setBack(parser.nextText().toString());
                        }

                        if (parser.getName().equals("rectLeft")) {
                            muscle.setLeft(parser.nextText().toString());
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("muscleHighlight")) {
                        // Indexed by lowercased name at the end tag, so the name child must have
                        // been present.
                        mHighlightMusclesIndex.put(muscle.name.toLowerCase(), muscle);
                        muscle = null;
                    }
                    break;
            }

            event = parser.next();
        }
    }

    /**
     * Rebuilds the user list ordered by name and restores the saved current user, falling back to
     * the first user; with no users mCurrentUser stays null.
     */
    public void loadUsers() {
        mCurrentUser = null;
        mUsers.clear();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // -1 when no current user has been saved.
        int currentUserID = sharedPref.getInt("current_user", -1);

        SQLiteDatabase db = mDb.getReadableDatabase();

        Cursor userCursor = db.rawQuery("SELECT id FROM users ORDER BY name", null);
        userCursor.moveToFirst();
        for (int i=0; i<userCursor.getCount(); i++) {
            User user = new User(mDb.getWritableDatabase(), userCursor.getInt(0));
            mUsers.add(user);

            userCursor.moveToNext();

            // Selecting the saved user also saves it again and reloads all per-user lists, so the
            // user list must be filled enough for callers at this point.
            if (user.identifier == currentUserID) {
                setCurrentUser(user);
            }
        }

        userCursor.close();

        // For example, with no saved id or a deleted saved user, the first user in name order
        // becomes current and its id is saved.
        if (mCurrentUser == null && mUsers.size() > 0) {
            setCurrentUser(mUsers.get(0));
        }
    }

    /**
     * Clears first, so with no current user the list is left empty rather than stale.
     */
    public void loadWorkouts() {
        mWorkouts.clear();

        if (mCurrentUser == null)
            return;

        // Load workouts by user
        SQLiteDatabase db = mDb.getReadableDatabase();

        Cursor workoutCursor = db.rawQuery("SELECT id FROM workouts " +
                "WHERE user_id = " + mCurrentUser.identifier + " " +
                "ORDER BY order_id", null);

        workoutCursor.moveToFirst();
        for (int i=0; i<workoutCursor.getCount(); i++) {
            Workout workout = new Workout(mDb.getWritableDatabase(), workoutCursor.getInt(0));
            mWorkouts.add(workout);

            workoutCursor.moveToNext();
        }

        workoutCursor.close();
    }

    /**
     * Reads every row of users_exercises, with no user filter, and marks each as a user exercise
     * whose weight flag depends on its equipment.
     */
    public void loadExercises() {
        mUserExercises.clear();
        SQLiteDatabase db = mDb.getReadableDatabase();
        Cursor cursorExercises = db.rawQuery("SELECT id FROM users_exercises", null);
        cursorExercises.moveToFirst();
        for (int i = 0; i < cursorExercises.getCount(); i++) {
            Exercise exercise = new Exercise(mDb.getWritableDatabase(), cursorExercises.getInt(0));
            exercise.isUser = true;
            // An equipment listed in the index gives the exercise its weight equipment and
            // hasWeight true; anything else, including equipment missing from the XML catalog,
            // makes it weightless.
            if (mEquipmentsIndex.get(exercise.equipment) != null) {
                exercise.weightEquipment = mEquipmentsIndex.get(exercise.equipment);
                exercise.hasWeight = true;
            } else {
                exercise.hasWeight = false;
            }
            mUserExercises.add(exercise);

            // Registered by lowercased number so favourites can find it; it is not added to the
            // name index, so presets never resolve to user exercises.
            mExercisesIndex.put(exercise.number.toLowerCase(), exercise);
            cursorExercises.moveToNext();
        }

        cursorExercises.close();

        // User exercises take their thumbnails through Utils.loadThumbnail rather than from the
        // expansion zip used for bundled ones.
        if (isLoadImages) {
            for (Exercise exercise : mUserExercises) {
                exercise.setImage(Utils.loadThumbnail(mContext, exercise));
            }
        }

        Collections.sort(mUserExercises, new Comparator<Exercise>() {
            @Override
            public int compare(Exercise e1, Exercise e2) {
                return e1.name.compareToIgnoreCase(e2.name);
            }
        });
    }

    /**
     * Clears every favourite flag on bundled and user exercises, then sets it again for each
     * exercise_id of the current user that resolves through the number index; ids with no matching
     * exercise are skipped.
     */
    public void loadFavoritesExercises() {
        mFavoritesExercises.clear();

        if (mCurrentUser == null)
            return;

        for (Exercise exercise : mExercises) {
            exercise.isFavourite = false;
        }

        for (Exercise exercise : mUserExercises) {
            exercise.isFavourite = false;
        }

        // Load favorites by user
        SQLiteDatabase db = mDb.getReadableDatabase();

        Cursor exerciseCursor = db.rawQuery("SELECT exercise_id FROM exercises_favourites " +
                "WHERE user_id = " + mCurrentUser.identifier, null);

        exerciseCursor.moveToFirst();
        for (int i=0; i<exerciseCursor.getCount(); i++) {
            // exercise_id is read as text and lowercased to match how the number index keys were
            // stored.
            Exercise exercise = mExercisesIndex.get(exerciseCursor.getString(0).toLowerCase());
            if (exercise != null) {
                exercise.isFavourite = true;
                mFavoritesExercises.add(exercise);
            }

            exerciseCursor.moveToNext();
        }

        exerciseCursor.close();

        // Favourites are shown by name, not in database order.
        Collections.sort(mFavoritesExercises, new Comparator<Exercise>() {
            @Override
            public int compare(Exercise e1, Exercise e2) {
                return e1.name.compareToIgnoreCase(e2.name);
            }
        });
    }

    /**
     * Resets the flag on all presets and user workouts, then marks each workout_id of the current
     * user. Ids are compared with the offset preset identifiers as well as the database ones, so a
     * preset favourite is stored under its offset id, such as 10005.
     */
    public void loadFavoritesWorkouts() {
        mFavoritesWorkouts.clear();

        if (mCurrentUser == null)
            return;

        for (Workout workouts : mPresets) {
            workouts.isFavourite = false;
        }

        for (Workout workouts : mWorkouts) {
            workouts.isFavourite = false;
        }

        // Load favorites by user
        SQLiteDatabase db = mDb.getReadableDatabase();

        Cursor workoutCursor = db.rawQuery("SELECT workout_id FROM workouts_favourites " +
                "WHERE user_id = " + mCurrentUser.identifier, null);

        workoutCursor.moveToFirst();
        for (int i=0; i<workoutCursor.getCount(); i++) {
            // Both lists are searched for every id, so an id matching a preset and a database
            // workout adds both.
            for (Workout workout : mPresets) {
                if (workout.identifier == workoutCursor.getInt(0)) {
                    workout.isFavourite = true;
                    mFavoritesWorkouts.add(workout);
                }
            }
            for (Workout workout : mWorkouts) {
                if (workout.identifier == workoutCursor.getInt(0)) {
                    workout.isFavourite = true;
                    mFavoritesWorkouts.add(workout);
                }
            }
            workoutCursor.moveToNext();
        }
        workoutCursor.close();
    }

    /**
     * One row per distinct workout_id in this user's stats, matched against presets and the user's
     * workouts in the same way as favourites; unmatched ids are ignored.
     */
    public void loadActiveWorkouts() {
        mActiveWorkouts.clear();

        if (mCurrentUser == null)
            return;

        // Load workouts by user
        SQLiteDatabase db = mDb.getReadableDatabase();

        Cursor workoutCursor = db.rawQuery("SELECT workout_id FROM stats " +
                "WHERE user_id = " + mCurrentUser.identifier + " " +
                "GROUP BY workout_id", null);

        workoutCursor.moveToFirst();
        for (int i=0; i<workoutCursor.getCount(); i++) {
            for (Workout workout : mPresets) {
                if (workout.identifier == workoutCursor.getInt(0)) {
                    mActiveWorkouts.add(workout);
                }
            }

            for (Workout workout : mWorkouts) {
                if (workout.identifier == workoutCursor.getInt(0)) {
                    mActiveWorkouts.add(workout);
                }
            }
            workoutCursor.moveToNext();
        }
        workoutCursor.close();
    }

    /**
     * Collects each distinct primary and secondary muscle of the bundled exercises, keeping
     * first-seen entries only, then sorts them ignoring case; it is not run by loadData.
     */
    public void loadMuscles() {
        mMuscles.clear();

        for (Exercise exercise : mExercises) {
            for (String primaryMuscle : exercise.getPrimaryMuscles()) {
                if (!mMuscles.contains(primaryMuscle)) {
                    mMuscles.add(primaryMuscle);
                }
            }

            for (String secondaryMuscle : exercise.getSecondaryMuscles()) {
                if (!mMuscles.contains(secondaryMuscle)) {
                    mMuscles.add(secondaryMuscle);
                }
            }
        }
        
        Collections.sort(mMuscles, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
    }

    /**
     * Fetches the XML feed at the xml_url string resource, taking the help link and every product
     * inside the avialable section. Any network or parse failure is only printed, leaving
     * mApplications with whatever was added before the failure.
     */
    public void loadRemoteData() {
        mApplications.clear();

        try {
            URL url = new URL(mContext.getString(R.string.xml_url));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);

            InputStream inputStream = connection.getInputStream();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace-aware parsing, so getName returns local tag names.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(inputStream, null);

            int event = parser.getEventType();
            boolean flagAvailable = false;
            App application = null;

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("help_pdf")) {
                            mHelpURL = parser.getAttributeValue(null, "url");
                        }

                        // Products count only inside this element; the flag is cleared at its end
                        // tag.
                        if (parser.getName().equals("avialable")) {
                            flagAvailable = true;
                        }

                        // A product outside the avialable section leaves application null, so its
                        // url and icon_url children are ignored.
                        if (parser.getName().equals("product") && flagAvailable) {
                            application = new App();
                            application.identifier = parser.getAttributeValue(null, "id");
                        }

                        if (application != null) {
                            if (parser.getName().equals("url")) {
                                application.url = parser.nextText().toString();
                            }

                            if (parser.getName().equals("icon_url")) {
                                application.iconURL = parser.nextText().toString();
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("avialable")) {
                            flagAvailable = false;
                        }

                        // A product reaches the list only at its end tag, complete with any url
                        // and icon_url children read before it.
                        if (parser.getName().equals("product") && application != null) {
                            mApplications.add(application);
                            application = null;
                        }

                        break;
                }

                event = parser.next();
            }

            inputStream.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes default weight choices for one unit code, "K" or another value, per equipment key
     * such as KettlebellValues_K. One list is reused and cleared before each key, and a key
     * already in the preferences is never overwritten.
     */
    public void fillDefaultsWeight(String converter) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        ArrayList<Number> defaultArrays = new ArrayList<Number>();
        String key;

        // Kettlebells
        key = "KettlebellValues_" + converter;
        // For "K" kettlebells this stores 10, 20, 6, 12, 16, 24 and 32; setWeightValues drops the
        // order and getWeightValues sorts it back.
        if (sharedPref.getStringSet(key, null) == null) {
            defaultArrays.add(10.0);
            defaultArrays.add(20.0);
            if (converter.equals("K")) {
                defaultArrays.add(6.0);
                defaultArrays.add(12.0);
                defaultArrays.add(16.0);
                defaultArrays.add(24.0);
                defaultArrays.add(32.0);
            } else {
                defaultArrays.add(5.0);
                defaultArrays.add(15.0);
                defaultArrays.add(25.0);
                defaultArrays.add(30.0);
                defaultArrays.add(35.0);
            }

            setWeightValues(defaultArrays, key);
        }

        // Dumbbells
        key = "DumbbellValues_" + converter;
        // The shared list must be emptied, or the previous key's values would be stored under this
        // one.
        defaultArrays.clear();
        if (sharedPref.getStringSet(key, null) == null) {
            defaultArrays.add(1.0);
            defaultArrays.add(2.0);
            defaultArrays.add(3.0);
            defaultArrays.add(4.0);
            defaultArrays.add(5.0);
            defaultArrays.add(6.0);
            defaultArrays.add(7.0);
            defaultArrays.add(8.0);
            defaultArrays.add(9.0);
            defaultArrays.add(10.0);
            defaultArrays.add(15.0);
            defaultArrays.add(20.0);
            defaultArrays.add(25.0);
            defaultArrays.add(30.0);
            defaultArrays.add(35.0);
            if (converter.equals("K")) {
                defaultArrays.add(12.5);
                defaultArrays.add(17.5);
                defaultArrays.add(22.5);
            } else {
                defaultArrays.add(40.0);
                defaultArrays.add(45.0);
                defaultArrays.add(50.0);
            }

            setWeightValues(defaultArrays, key);
        }

        // Plates
        key = "PlateValues_" + converter;
        defaultArrays.clear();
        if (sharedPref.getStringSet(key, null) == null) {
            defaultArrays.add(2.5);
            defaultArrays.add(5.0);
            defaultArrays.add(10.0);
            defaultArrays.add(20.0);
            if (converter.equals("K")) {
                defaultArrays.add(1.25);
                defaultArrays.add(15.0);
                defaultArrays.add(25.0);
            } else {
                defaultArrays.add(35.0);
                defaultArrays.add(45.0);
                defaultArrays.add(100.0);
            }
            setWeightValues(defaultArrays, key);
        }

        // Weight machine
        key = "MachineValues_" + converter;
        defaultArrays.clear();
        if (sharedPref.getStringSet(key, null) == null) {
            if (converter.equals("K")) {
                defaultArrays.add(1.5);
                defaultArrays.add(2.5);
                defaultArrays.add(4.5);
                defaultArrays.add(7.5);
                defaultArrays.add(9.5);
                defaultArrays.add(12.0);
                defaultArrays.add(14.0);
                defaultArrays.add(16.0);
                defaultArrays.add(18.5);
                defaultArrays.add(21.5);
                defaultArrays.add(23.0);
                defaultArrays.add(25.0);
                defaultArrays.add(27.5);
                defaultArrays.add(30.0);
                defaultArrays.add(32.0);
                defaultArrays.add(34.5);
                defaultArrays.add(36.5);
                defaultArrays.add(39.0);
                defaultArrays.add(41.0);
                defaultArrays.add(43.5);
            } else {
                defaultArrays.add(3.0);
                defaultArrays.add(5.0);
                defaultArrays.add(10.0);
                defaultArrays.add(15.0);
                defaultArrays.add(20.0);
                defaultArrays.add(25.0);
                defaultArrays.add(30.0);
                defaultArrays.add(35.0);
                defaultArrays.add(40.0);
                defaultArrays.add(45.0);
                defaultArrays.add(50.0);
                defaultArrays.add(55.0);
                defaultArrays.add(60.0);
                defaultArrays.add(65.0);
                defaultArrays.add(70.0);
                defaultArrays.add(75.0);
                defaultArrays.add(80.0);
                defaultArrays.add(85.0);
                defaultArrays.add(90.0);
                defaultArrays.add(95.0);
            }

            setWeightValues(defaultArrays, key);
        }

        // Ball
        key = "BallValues_" + converter;
        defaultArrays.clear();
        if (sharedPref.getStringSet(key, null) == null) {
            if (converter.equals("K")) {
                defaultArrays.add(1.0);
                defaultArrays.add(2.0);
                defaultArrays.add(3.0);
                defaultArrays.add(4.0);
                defaultArrays.add(5.0);
                defaultArrays.add(6.0);
                defaultArrays.add(7.0);
            } else {
                defaultArrays.add(2.0);
                defaultArrays.add(4.0);
                defaultArrays.add(6.0);
                defaultArrays.add(8.0);
                defaultArrays.add(10.0);
                defaultArrays.add(12.0);
                defaultArrays.add(14.0);
            }
            setWeightValues(defaultArrays, key);
        }

        // Bar
        key = "BarValues_" + converter;
        defaultArrays.clear();
        if (sharedPref.getStringSet(key, null) == null) {
            if (converter.equals("K")) {
                // "K" stores a single 20 bar weight and the other code a single 44.
                defaultArrays.add(20.0); // 44 lb
            } else {
                defaultArrays.add(44.0);
            }
            setWeightValues(defaultArrays, key);
        }
    }

    /**
     * Each number is stored through toString, so 10.0 becomes "10.0". The HashSet drops duplicates
     * and order, and commit writes synchronously.
     */
    public void setWeightValues(ArrayList<Number> weightValues, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        HashSet<String> set = new HashSet<String>();
        for (Number value: weightValues) {
            set.add(value.toString());
        }
        editor.putStringSet(key, set);
        editor.commit();
    }

    /**
     * Returns the stored values as Floats in ascending order, or an empty list when the key is
     * missing; for example the stored set {"20.0", "6.0", "10.0"} gives [6.0, 10.0, 20.0].
     */
    public ArrayList<Number> getWeightValues(String key) {
        ArrayList<Number> weightValues = new ArrayList<Number>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (sharedPref.getStringSet(key, null) != null) {
            for (String value: sharedPref.getStringSet(key, null)) {
                weightValues.add(Float.parseFloat(value));
            }
        }

        Collections.sort(weightValues, new Comparator<Number>() {
            @Override
            public int compare(Number w1, Number w2) {
                // The sign of the float difference is returned directly, because casting a small
                // difference such as 0.5 to int would give 0 and treat unequal weights as equal.
                float result = w1.floatValue() - w2.floatValue();

                if (result < 0) {
                    return -1;
                } else if (result > 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return weightValues;
    }

    /**
     * Builds every selectable weight for an equipment name by lowercase substring matching, so a
     * name matching several words gets their ranges appended one after another. The unit code
     * affects only machine, ball and bar; int steps are boxed as Integer and half steps as Double.
     */
    public ArrayList<Number> getWeightItems(String equipment, String type) {
        ArrayList<Number> values = new ArrayList<Number>();

        if (equipment.toLowerCase().contains("kettlebell")) {
            for (int i=1; i<=120; i++) {
                values.add(i);
            }
        }

        if (equipment.toLowerCase().contains("dumbbell")) {
            // Dumbbells run from 1 to 150 in steps of 0.5: 149 whole numbers, 149 halves and the
            // final 150, 299 values.
            for (int i=1; i<150; i++) {
                values.add(i);
                values.add(i + 0.5);
            }
            values.add(150);
        }

        // Plates start at 1, 1.25 and 1.5, then run from 2 to 150 in half steps, 300 values in
        // all.
        if (equipment.toLowerCase().contains("plate")) {
            values.add(1);
            values.add(1.25);
            values.add(1.5);
            for (int i=2; i<150; i++) {
                values.add(i);
                values.add(i + 0.5);
            }
            values.add(150);
        }

        if (equipment.toLowerCase().contains("machine")) {
            // "K" machines run from 1 to 150 in half steps; any other code runs from 1 to 330 in
            // whole steps.
            if (type.equals("K")) {
                for (int i=1; i<150; i++) {
                    values.add(i);
                    values.add(i + 0.5);
                }
                values.add(150);
            } else {
                for (int i=1; i<=330; i++) {
                    values.add(i);
                }
            }
        }

        if (equipment.toLowerCase().contains("ball")) {
            // "K" balls run from 1 to 50 whole; any other code runs from 1 to 30 in half steps, 59
            // values.
            if (type.equals("K")) {
                for (int i=1; i<=50; i++) {
                    values.add(i);
                }
            } else {
                for (int i=1; i<30; i++) {
                    values.add(i);
                    values.add(i + 0.5);
                }
                values.add(30);
            }
        }

        if (equipment.toLowerCase().contains("bar")) {
            // "K" bars run from 5 to 23.5 in half steps followed by 25; any other code runs from
            // 10 to 50 whole.
            if (type.equals("K")) {
                for (int i=5; i<24; i++) {
                    values.add(i);
                    values.add(i + 0.5);
                }
                values.add(25);
            } else {
                for (int i=10; i<=50; i++) {
                    values.add(i);
                }
            }
        }

        return values;
    }

    /**
     * Returns the highest attempt number among the user's completed stats rows for this exercise,
     * or -1 when there are none; the exercise number is bound as a query argument.
     */
    public int getLastAttempt(User user, Exercise exercise) {
        SQLiteDatabase db = mDb.getReadableDatabase();

        Cursor statsCursor = db.rawQuery("SELECT MAX(attempt), COUNT(*) FROM stats " +
                "WHERE user_id = " + user.identifier + " " +
                "AND exercise_number = ? " +
                "AND completed = 1", new String[] { String.valueOf(exercise.number) });

        statsCursor.moveToFirst();

        int lastAttempt = -1;

        // An aggregate query returns one row even without matches, so COUNT(*) is what tells that
        // MAX(attempt) is empty.
        if (statsCursor.getCount() > 0 && statsCursor.getInt(1) > 0)
            lastAttempt = statsCursor.getInt(0);
        
        statsCursor.close();
        
        return lastAttempt;
    }

    /**
     * Rebuilds the sets of one completed attempt in start_time order, each given its position as
     * orderID starting at 0; no matching rows gives an empty list.
     */
    public ArrayList<Set> getSets(User user, Exercise exercise, int attempt) {
        ArrayList<Set> sets = new ArrayList<Set>();
        SQLiteDatabase db = mDb.getReadableDatabase();

        Cursor statsCursor = db.rawQuery("SELECT repeats, weight, weight_type, has_weight, limbs, heart FROM stats " +
                "WHERE user_id = " + user.identifier + " " +
                "AND exercise_number = ? " +
                "AND attempt = " + attempt + " " +
                "AND completed = 1 " +
                "ORDER BY start_time", new String[] { String.valueOf(exercise.number) });

        statsCursor.moveToFirst();

        for (int i=0; i<statsCursor.getCount(); i++) {
            Set set = new Set(mDb.getWritableDatabase());
            set.repeats = statsCursor.getInt(0);
            set.weight = statsCursor.getFloat(1);
            set.weightType = statsCursor.getString(2);
            // Any non-zero has_weight value counts as true.
            set.hasWeight = statsCursor.getInt(3) == 0 ? false : true;
            set.limbs = statsCursor.getString(4);
            set.heart = statsCursor.getInt(5);
            set.orderID = i;

            sets.add(set);
            statsCursor.moveToNext();
        }

        statsCursor.close();

        return sets;
    }
    
    /**
     * Scans the database workouts of every user, not the presets, and returns true at the first
     * workout exercise whose name equals this exercise's name ignoring case. It runs one workouts
     * query per user through getUserWorkouts.
     */
    public boolean isExerciseExistsInWorkouts(Exercise exercise) {
    	for (User user : DataHelper.getInstance().getUsers()) {
	    	ArrayList<Workout> workouts = DataHelper.getInstance().getUserWorkouts(user);
    		for (Workout workout : workouts) {
	        	List<WorkoutExercise> exercises = workout.getExercises();
	        	for (WorkoutExercise ex : exercises) {
	        		if (ex.exercise.name.equalsIgnoreCase(exercise.name)) {
	        			return true;
	        		}
	        	}
	    	}
    	}
    	
    	return false;
    }
}
