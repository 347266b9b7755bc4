/*
 * Robolectric tests of the data layer against the bundled database and XML. setUp resets the
 * DatabaseHelper singleton, and load() repeats the app's loading sequence. Each test then creates
 * rows through the model classes' save methods and checks them by reloading with fresh objects by
 * identifier or with COUNT queries. mData and mDb are set only by load(), so each test calls it
 * first.
 */
package com.zenlevio.imuscle.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context mContext;
    private DataHelper mData;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() throws Exception {
        // Each test has a new app folder: drop the database singleton of the previous test
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        // The field is private static, hence the reflection. The old helper is closed before the
        // field is nulled so its connection is released. If the field is renamed, getDeclaredField
        // throws and every test fails here.
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
        mContext = RuntimeEnvironment.getApplication();
    }

    // As MainActivity's DataLoader
    private void load() {
        // The database is created, then opened, then handed to DataHelper, and loadData runs last,
        // after both the context and the database are set.
        DatabaseHelper database = DatabaseHelper.getInstance(mContext);
        database.createDataBase();
        database.openDataBase();
        // setUp resets only DatabaseHelper, so the context and database of this test are given to
        // DataHelper here.
        mData = DataHelper.getInstance();
        mData.setContext(mContext);
        mData.setDatabase(database);
        mData.loadData(false);
        // mDb comes from the same helper that was handed to DataHelper, so the test's rows go
        // through that helper too.
        mDb = database.getWritableDatabase();
    }

    private User saveUser(String name, boolean isMale) {
        User user = new User(mDb);
        user.name = name;
        user.isMale = isMale;
        user.save();
        return user;
    }

    /**
     * Returns the first column of the first row as a long, which suits the COUNT(*) queries below.
     */
    private long count(String sql) {
        return DatabaseUtils.longForQuery(mDb, sql, null);
    }

    @Test
    public void loadDataReadsExercisesAndPresetsFromXml() throws Exception {
        load();
        // These counts, names and orders come from the bundled XML and must change with it.
        assertEquals(12, mData.getExercises().size());
        assertEquals(Arrays.asList("Arms", "Chest", "Back", "Shoulders", "Abs", "Legs"), mData.getAreas());
        assertEquals(Arrays.asList("Favorites", "My Exercises", "Stretching", "Bodyweight", "Strength", "Power"), mData.getTypes());
        assertEquals(7, mData.getEquipments().size());
        assertEquals("Plate", mData.getEquipmentsIndex().get("Weight Plate"));
        assertEquals(4, mData.getRemoveMusclesLevel1().size());

        Exercise swing = mData.getExercisesIndex().get("0006");
        assertEquals("Kettlebell Swing", swing.name);
        assertEquals("Legs", swing.area);
        assertEquals("Power", swing.type);
        assertEquals("Kettlebell", swing.weightEquipment);
        assertEquals(Arrays.asList("Gluteus Maximus", "Hamstrings"), swing.getPrimaryMuscles());
        Exercise stretch = mData.getExercisesIndex().get("0011");
        assertTrue(stretch.stretch);
        assertFalse(stretch.hasWeight);

        assertEquals(3, mData.getPresets().size());
        Workout upper = mData.getPresets().get(0);
        assertEquals(10001, (int) upper.identifier);
        assertEquals(4, upper.getExercises().size());
        WorkoutExercise bench = upper.getExercises().get(0);
        assertEquals("0003", bench.exercise.number);
        assertEquals(3, bench.getSets().size());
        assertEquals(45f, bench.getSets().get(1).weight, 0);
        assertEquals("K", bench.getSets().get(1).weightType);
        assertFalse(mData.getPresets().get(2).getExercises().get(3).getSets().get(0).hasWeight);

        // Every muscle of every exercise has its highlight entry and pictures
        for (Exercise exercise : mData.getExercises()) {
            for (String muscle : exercise.getPrimaryMuscles()) {
                // The highlight index is keyed by lower-case muscle name. Opening the picture
                // throws IOException if the asset is missing, which fails the test; closing
                // releases it.
                HighlightMuscle highlight = mData.getHighlightMusclesIndex().get(muscle.toLowerCase());
                assertNotNull(muscle, highlight);
                mContext.getAssets().open("gfx/left/" + highlight.getImageName()).close();
            }
        }
        // Rect arguments are left, top, right and bottom, so the front area is 50 wide and 90
        // high.
        assertEquals(new Rect(90, 210, 140, 300), mData.getHighlightMusclesIndex().get("biceps brachii").getFront());
    }

    @Test
    public void userSavedLoadedSwitchedToAndDeleted() {
        load();
        User zoe = saveUser("Zoe", false);
        User adam = saveUser("Adam", true);
        adam.weight = 180.5f;
        adam.height = 70f;
        // Saving again after setting weight and height updates the same row, because the reload
        // below uses the unchanged identifier.
        adam.save();
        Workout workout = new Workout(mDb);
        workout.userID = zoe.identifier;
        workout.name = "Zoe's";
        workout.save();

        mData.loadUsers();
        assertEquals(2, mData.getUsers().size());
        // Zoe was saved first, yet the asserts expect Adam to be current and Zoe to be at index 1.
        assertEquals("Adam", mData.getCurrentUser().name);
        User loaded = new User(mDb, adam.identifier);
        assertEquals(180.5f, loaded.weight, 0);
        assertEquals(70f, loaded.height, 0);
        assertTrue(loaded.isMale);

        mData.setCurrentUser(mData.getUsers().get(1));
        assertEquals(zoe.identifier.intValue(),
                PreferenceManager.getDefaultSharedPreferences(mContext).getInt("current_user", -1));
        assertEquals("Zoe's", mData.getWorkouts().get(0).name);

        // Deleting Zoe is expected to leave one user, to make Adam current again, and to remove
        // her workout: 0 rows.
        mData.getCurrentUser().delete();
        mData.loadUsers();
        assertEquals(1, mData.getUsers().size());
        assertEquals("Adam", mData.getCurrentUser().name);
        assertEquals(0, count("SELECT COUNT(*) FROM workouts"));
    }

    @Test
    public void workoutSavedReloadedCopiedAndDeleted() {
        load();
        User user = saveUser("Adam", true);
        Workout workout = new Workout(mDb);
        workout.userID = user.identifier;
        workout.name = "Arms";
        workout.isUser = true;
        // Two exercises of two sets each, with repeats 10 and 20 at 12.5 kilograms, so the saved
        // workout holds 2 exercise rows and 4 set rows.
        for (String number : new String[] { "0001", "0002" }) {
            WorkoutExercise exercise = new WorkoutExercise(mDb);
            exercise.exercise = mData.getExercisesIndex().get(number);
            exercise.note = "slow";
            for (int i = 1; i <= 2; i++) {
                Set set = new Set(mDb);
                set.repeats = 10 * i;
                set.weight = 12.5f;
                set.weightType = "K";
                exercise.addSet(set);
            }
            workout.addExercise(exercise);
        }
        workout.save();

        Workout loaded = new Workout(mDb, workout.identifier);
        assertEquals("Arms", loaded.name);
        assertEquals(2, loaded.getExercises().size());
        WorkoutExercise second = loaded.getExercises().get(1);
        assertEquals("Triceps Extension", second.exercise.name);
        assertEquals("slow", second.note);
        assertEquals(20, (int) second.getSets().get(1).repeats);
        assertEquals(12.5f, second.getSets().get(1).weight, 0);

        // After the copy is saved there are 2 workouts, 4 exercise rows and 8 set rows. Deleting
        // the original leaves 1, 2 and 4, all belonging to the copy, which shows the copy has rows
        // of its own.
        Workout copy = loaded.copy();
        copy.userID = user.identifier;
        copy.save();
        Workout copyLoaded = new Workout(mDb, copy.identifier);
        assertEquals(2, copyLoaded.getExercises().size());
        assertEquals("slow", copyLoaded.getExercises().get(1).note);
        assertEquals(2, copyLoaded.getExercises().get(1).getSets().size());

        loaded.delete();
        assertEquals(1, count("SELECT COUNT(*) FROM workouts"));
        assertEquals(2, count("SELECT COUNT(*) FROM workouts_exercises"));
        assertEquals(4, count("SELECT COUNT(*) FROM workouts_sets"));
        assertEquals(2, new Workout(mDb, copy.identifier).getExercises().size());
    }

    // A temporary user, workout or own exercise loaded by identifier and saved again stays temporary
    @Test
    public void temporaryRowsStayTemporaryWhenSavedAgain() {
        load();
        User user = new User(mDb);
        user.isTemp = true;
        user.save();
        // A fresh object loaded by identifier and saved again must keep isTemp.
        new User(mDb, user.identifier).save();
        assertTrue(new User(mDb, user.identifier).isTemp);
        Workout workout = new Workout(mDb);
        workout.isTemp = true;
        workout.save();
        new Workout(mDb, workout.identifier).save();
        assertTrue(new Workout(mDb, workout.identifier).isTemp);
        Exercise exercise = new Exercise(mDb);
        exercise.isTemp = true;
        exercise.save();
        new Exercise(mDb, exercise.identifier).save();
        assertTrue(new Exercise(mDb, exercise.identifier).isTemp);
    }

    // The statements are ExercisesDetailsFragment.toggleFavorites' and WorkoutsListFragment.favorite's
    @Test
    public void exerciseAndWorkoutFavourites() {
        load();
        User user = saveUser("Adam", true);
        mData.loadUsers();
        Exercise plank = new Exercise(mDb);
        plank.name = "My Plank";
        plank.save();
        mData.loadExercises();

        // A built-in exercise is referred to by its number, the own exercise by its name; the
        // index below finds the own exercise under the lower-case "my plank".
        for (String number : new String[] { "0003", "My Plank" }) {
            SQLiteStatement statement = mDb.compileStatement("INSERT INTO exercises_favourites (user_id, exercise_id) VALUES (?, ?)");
            statement.bindLong(1, user.identifier);
            statement.bindString(2, number);
            statement.executeUpdateDelete();
        }
        SQLiteStatement statement = mDb.compileStatement("INSERT INTO workouts_favourites (user_id, workout_id) VALUES (?, ?)");
        statement.bindLong(1, user.identifier);
        // 10002 is a preset identifier; the assert below expects its name to be Lower Body.
        statement.bindLong(2, 10002);
        statement.executeUpdateDelete();

        // Both favourite lists are loaded again after the inserts, since they are read from the
        // table.
        mData.loadFavoritesExercises();
        mData.loadFavoritesWorkouts();
        assertEquals(2, mData.getFavoritesExercises().size());
        assertTrue(mData.getExercisesIndex().get("0003").isFavourite);
        assertEquals("Lower Body", mData.getFavoritesWorkouts().get(0).name);

        // Deleting the own exercise removes its favourite
        mData.getExercisesIndex().get("my plank").delete();
        assertEquals(0, count("SELECT COUNT(*) FROM exercises_favourites WHERE exercise_id = 'My Plank'"));
    }

    @Test
    public void recordedSetAndBodyStatsReadBack() {
        load();
        User user = saveUser("Adam", true);
        Exercise curl = mData.getExercisesIndex().get("0001");
        SetStats stats = new SetStats(mDb);
        stats.userID = user.identifier;
        stats.workoutID = 10001;
        stats.exerciseID = 2;
        stats.exerciseNumber = curl.number;
        stats.repeats = 10;
        stats.weight = 12.5f;
        stats.weightType = "K";
        stats.limbs = "Left";
        stats.attempt = 1;
        stats.startTime = new Date(1000000L);
        // The set lasted 60 seconds; the end time is checked to the millisecond after the reload.
        stats.endTime = new Date(1060000L);
        stats.isCompleted = true;
        stats.save();

        SetStats loaded = new SetStats(mDb, stats.identifier);
        assertEquals("0001", loaded.exerciseNumber);
        assertEquals(12.5f, loaded.weight, 0);
        assertEquals(1060000L, loaded.endTime.getTime());
        assertTrue(loaded.isCompleted);
        assertEquals(1, mData.getLastAttempt(user, curl));
        // The recorded stats row is expected back as a Set that keeps its weight and limbs.
        Set last = mData.getSets(user, curl, 1).get(0);
        assertEquals(12.5f, last.weight, 0);
        assertEquals("Left", last.limbs);

        BodyStats body = new BodyStats(mDb);
        body.userID = user.identifier;
        body.weight = 180f;
        body.weightType = "P";
        body.waist = 34f;
        body.hip = 40f;
        body.date = new Date();
        body.save();
        BodyStats read = new BodyStats(mDb, user.identifier, true, new Date());
        assertEquals(180f, read.weight, 0);
        assertEquals(40f, read.hip, 0);
        // 180 lb with a 34 inch waist for a man is expected to give 17.7 percent, the same case as
        // row 0 of bodyFatRules.
        assertEquals(17.7f, read.fat, 0.05f);
    }

    @Test
    public void bodyFatRules() {
        load();
        User man = saveUser("Adam", true);
        User woman = saveUser("Eve", false);
        // weight (kg is converted to lb), waist, hip, lower arm, upper arm
        float[][] rows = { { 81.65f, 34, 0, 0, 0 }, { 180, 20, 0, 0, 0 }, { 140, 28, 36, 10, 11 }, { 140, 28, 0, 10, 11 } };
        User[] users = { man, man, woman, woman };
        // Row 0 is 81.65 kg, about 180 lb, with a 34 inch waist, so it must give the same 17.7 as
        // a 180 lb entry. Rows 1 and 3, a 20 inch waist for the man and the woman without a hip
        // measure, are expected to give 0.
        float[] fat = { 17.7f, 0, 24.2f, 0 };
        for (int i = 0; i < rows.length; i++) {
            // The table is cleared before each row, so the read returns only the row just saved.
            mDb.execSQL("DELETE FROM stats_body");
            BodyStats body = new BodyStats(mDb);
            body.userID = users[i].identifier;
            body.weight = rows[i][0];
            // Only row 0 is in kilograms; it checks the conversion to pounds.
            body.weightType = i == 0 ? "K" : "P";
            body.waist = rows[i][1];
            body.hip = rows[i][2];
            body.lowerArm = rows[i][3];
            body.upperArm = rows[i][4];
            body.save();
            // The row index in the message names the failing case, and 0.05 allows for rounding of
            // the one-decimal expectations.
            assertEquals("row " + i, fat[i], new BodyStats(mDb, users[i].identifier, users[i].isMale, new Date()).fat, 0.05f);
        }
    }
}
