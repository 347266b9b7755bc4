/*
 * Drives the app's exercise screens end to end under Robolectric. Each test starts MainActivity
 * through helpers shared with ModelJobsTest, taps views, and then checks the grid, the title,
 * dialogs and the DataHelper singleton's indexes. Several tests write rows straight into the same
 * SQLiteDatabase the app uses: custom exercises, recorded sets and favourite rows. They then call
 * DataHelper's load methods so the in-memory indexes match before any screen reads them. The
 * private helpers at the end read state back, and AppLauncher.idle is called wherever a step
 * finishes asynchronously, such as opening details or loading highlight pictures.
 */
package com.zenlevio.imuscle.jobs;

import static com.zenlevio.imuscle.jobs.ModelJobsTest.find;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.items;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.pick;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.start;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.tap;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.tapText;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.HighlightMuscle;
import com.zenlevio.imuscle.data.SetStats;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.fragments.ExercisesDetailsFragment;
import com.zenlevio.imuscle.fragments.ExercisesEditFragment;
import com.zenlevio.imuscle.fragments.MusclePopupFragment;
import com.zenlevio.imuscle.fragments.UsersEditFragment;
import com.zenlevio.imuscle.fragments.WorkoutsEditFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.views.ExerciseVideoView;
import com.zenlevio.imuscle.views.GraphView;
import com.zenlevio.imuscle.views.HighlightMuscleView;
import com.zenlevio.imuscle.views.MusclesIndexView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** The exercise jobs (issue 10, jobs 3-9) run from the started app, and the filtering and favourite rules. */
@RunWith(RobolectricTestRunner.class)
public class ExercisesJobsTest {

    /**
     * The twelve bundled exercises in the alphabetical order the unfiltered grid shows them. Tests
     * compare grid(a) against the whole list, so adding, renaming or re-sorting a bundled exercise
     * breaks every such assert.
     */
    private static final List<String> ALL = List.of("Bench Press", "Biceps Curl", "Crunch", "Hamstring Stretch",
            "Kettlebell Swing", "Lat Pulldown", "Medicine Ball Slam", "Plate Front Raise", "Push-up", "Shoulder Press",
            "Squat", "Triceps Extension");

    @Test
    public void allExercisesSearchFilterAndClear() throws Exception {
        MainActivity a = start();
        tapText(a, "Exercises");
        assertEquals("Exercises", title(a));
        assertEquals(ALL, grid(a));

        // The search box is the field inside the exercises_filter include, so it is found in two
        // steps. The test applies the text through the Done editor action after setting it.
        EditText search = (EditText) a.findViewById(R.id.exercises_filter).findViewById(R.id.field);
        search.setText("PRESS");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Matching ignores case: "PRESS" finds the two names containing "Press" and nothing else.
        assertEquals(List.of("Bench Press", "Shoulder Press"), grid(a));
        tap(a.findViewById(R.id.filter_button));
        tap(a.findViewById(R.id.area_button));
        tapText(a, "Chest");
        // The area filter narrows the text search instead of replacing it. Of the two press
        // exercises only Bench Press is in Chest, and the filter button label switches to "Filter
        // - On".
        assertEquals(List.of("Bench Press"), grid(a));
        assertEquals("Filter - On", ((TextView) a.findViewById(R.id.filter_button)).getText().toString());

        tapText(a, "Done");
        tap(a.findViewById(R.id.clear_filter_button));
        // Clear resets the area choice and the search text together, since the grid is back to all
        // twelve exercises and the label reads "Filter - Off".
        assertEquals(ALL, grid(a));
        assertEquals("Filter - Off", ((TextView) a.findViewById(R.id.filter_button)).getText().toString());
        tap(a.findViewById(R.id.filter_button));
        tap(a.findViewById(R.id.type_button));
        tapText(a, "Strength");
        tap(a.findViewById(R.id.equipment_button));
        tapText(a, "Dumbbell");
        // Type and equipment are combined: only exercises that are both Strength and Dumbbell
        // remain, which gives three.
        assertEquals(List.of("Biceps Curl", "Shoulder Press", "Triceps Extension"), grid(a));
        tapText(a, "Done");

        // favourites need a user
        tapText(a, "Favorite Exercises");
        // Without a user the Favorite Exercises tab is answered with an alert, and the title check
        // on the next line shows the screen never switched.
        assertEquals("Create a user to add exercises to favorites.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Exercises", title(a));
    }

    @Test
    public void detailsShowDescriptionMusclesHighlightsAndVideo() throws Exception {
        MainActivity a = start();
        tapText(a, "Exercises");
        tapText(a, "Bench Press");
        // Details open after queued work, so the test idles before searching the decor view for
        // the fragment.
        AppLauncher.idle(1000);
        ExercisesDetailsFragment details = find(a.getWindow().getDecorView(), ExercisesDetailsFragment.class);
        assertEquals("Bench Press", title(a));
        assertTrue(texts(details).contains("Lie on a bench and press the barbell up from the chest."));
        // The muscle list starts on the primary muscles; secondary_button switches it to the
        // secondary ones, in the order stored for the exercise.
        assertEquals(List.of("Pectoralis Major"), items(details.findViewById(R.id.muscles_list)));
        // highlight idles 500 ms before reading the bitmap, so a non-null result means the front
        // picture loaded within that time.
        assertNotNull(highlight(details, R.id.highlight_muscle_front));
        tap(details.findViewById(R.id.secondary_button));
        assertEquals(List.of("Triceps Brachii", "Anterior Deltoid"), items(details.findViewById(R.id.muscles_list)));

        // the video is copied out of the data pack and handed to the player
        ExerciseVideoView video = find(details, ExerciseVideoView.class);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video).getVisibility());
        // Once the clip is ready the player is visible and the progress spinner is INVISIBLE,
        // which hides it but keeps its space in the layout.
        assertEquals(View.INVISIBLE, video.findViewById(R.id.video_progress).getVisibility());
        tap(details.findViewById(R.id.back_button));
        // Back removes the details fragment from the view tree, so find returns null.
        assertNull(find(a.getWindow().getDecorView(), ExercisesDetailsFragment.class));
    }

    // An exercise with secondary muscles only shows them, opened from one of them on the model or from the list
    @Test
    public void secondaryMusclesOnlyAreShown() throws Exception {
        MainActivity a = start();
        // Empties Squat's primary list in the shared index (the favourite test shows "0007" is
        // Squat) before any screen reads it. Nothing is saved to the database.
        DataHelper.getInstance().getExercisesIndex().get("0007").setPrimaryMuscles(new ArrayList<>());
        tapText(a, "By List");
        ((EditText) find(a.getWindow().getDecorView(), MusclesIndexView.class).findViewById(R.id.field)).setText("erec");
        AppLauncher.idle(300);
        tapText(a, "Erector Spinae");
        // The popup loads the model view for the muscle, hence the long idle before the popup
        // fragment is searched for.
        AppLauncher.idle(2000);
        // Squat lists Erector Spinae only as a secondary muscle, so it shows up under the popup's
        // secondary tab.
        tap(find(a.getWindow().getDecorView(), MusclePopupFragment.class).findViewById(R.id.secondary_button));
        tapText(a, "Squat");
        AppLauncher.idle(1000);
        // With no primary muscles the details list opens straight on the secondary ones. The same
        // list is checked below when Squat is opened from the Exercises grid instead.
        assertEquals(List.of("Hamstrings", "Erector Spinae"), items(a.findViewById(R.id.muscles_list)));
        tap(a.findViewById(R.id.back_button));
        tapText(a, "Exercises");
        tapText(a, "Squat");
        assertEquals(List.of("Hamstrings", "Erector Spinae"), items(a.findViewById(R.id.muscles_list)));
    }

    // Details opened from a muscle's popup highlight the exercise's muscle, then at once the popup's one
    @Test
    public void eachHighlightJobKeepsTheRectItWasStartedWith() throws Exception {
        // start() is needed only to load DataHelper's data; the highlight view under test is built
        // directly, outside the activity.
        start();
        HighlightMuscle abs = DataHelper.getInstance().getHighlightMusclesIndex().get("rectus abdominis");
        HighlightMuscle lats = DataHelper.getInstance().getHighlightMusclesIndex().get("latissimus dorsi");
        List<Throwable> crashes = new ArrayList<>();
        // Background job threads have no other place to report an exception, so the default
        // handler collects them for the empty-list assert after the joins. It stays installed for
        // the rest of the JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // the muscle pictures open on the job's thread, here only once both jobs have started
        Set<Thread> jobs = ConcurrentHashMap.newKeySet();
        CountDownLatch open = new CountDownLatch(1);
        // Each call to getAssets records its thread and blocks on the latch. Both highlight jobs
        // are therefore parked before either one reads its picture, which forces them to overlap.
        Context assets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                jobs.add(Thread.currentThread());
                try {
                    open.await();
                } catch (InterruptedException e) {
                    // An interrupt surfaces as an AssertionError on the job thread, which the
                    // handler adds to crashes, so the test fails instead of hanging.
                    throw new AssertionError(e);
                }
                return super.getAssets();
            }
        };
        // the right view of the details: the left side, flipped
        HighlightMuscleView right = new HighlightMuscleView(assets, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flipped, "true").addAttribute(R.attr.side, "left").build());
        // The id lets highlight(right, id) find the view, because findViewById on a view returns
        // the view itself when its own id matches.
        right.setId(R.id.highlight_muscle_right);
        right.setHighlightMuscle(abs, abs.getLeft());
        // Spins until the first job, started with the abdominal muscle's rect, is waiting inside
        // getAssets.
        while (jobs.size() < 1) {
            Thread.sleep(1);
        }
        // The second job starts while the first is still blocked, so the view's current muscle
        // changes under a running job.
        right.setHighlightMuscle(lats, lats.getLeft());
        while (jobs.size() < 2) {
            Thread.sleep(1);
        }
        // Releases both jobs at once; the joins then wait for both to finish before any assert
        // runs.
        open.countDown();
        for (Thread job : jobs) {
            job.join();
        }
        assertEquals(List.of(), crashes);
        Bitmap shown = highlight(right, R.id.highlight_muscle_right);
        // The bitmap on show has the size of the latissimus rect, and no job threw, so the jobs
        // did not mix up their rects.
        assertEquals(List.of(lats.getLeft().width(), lats.getLeft().height()), List.of(shown.getWidth(), shown.getHeight()));
    }

    @Test
    public void favouriteAnExerciseAndTakeItBack() throws Exception {
        MainActivity a = startWithUser("Ann");
        tapText(a, "Exercises");
        tapText(a, "Squat");
        // The star toggles the flag in the shared exercises index immediately, with no reload in
        // between.
        tap(a.findViewById(R.id.fav_button));
        assertTrue(DataHelper.getInstance().getExercisesIndex().get("0007").isFavourite);
        tap(a.findViewById(R.id.back_button));
        tapText(a, "Favorite Exercises");
        assertEquals("Favorite Exercises", title(a));
        assertEquals(List.of("Squat"), grid(a));

        tapText(a, "Squat");
        tap(a.findViewById(R.id.fav_button));
        tap(a.findViewById(R.id.back_button));
        tapText(a, "All Exercises");
        // Leaving for All Exercises and coming back shows the favourites grid again after the star
        // was taken off.
        tapText(a, "Favorite Exercises");
        assertTrue(grid(a).isEmpty());
        // An empty favourites grid shows the hint frame in its place.
        assertTrue(a.findViewById(R.id.hint_fav_frame).isShown());
    }

    @Test
    public void createCustomExerciseWithAPhotoAndRefuseAnEmptyName() throws Exception {
        MainActivity a = startWithUser("Ann");
        tapText(a, "Exercises");
        tapText(a, "Add Custom Exercise");
        assertEquals("Add Custom Exercise", title(a));
        tap(a.findViewById(R.id.save_button));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // Saving with no name is refused by an alert; its positive button only closes it, and the
        // form stays open to be filled.
        assertEquals("Please enter an exercise name.", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        choosePhoto(a);
        ((EditText) a.findViewById(R.id.exercise_name)).setText("Wall Sit");
        ((EditText) a.findViewById(R.id.exercise_description)).setText("Sit against a wall.");
        tap(a.findViewById(R.id.exercise_area));
        pick("Legs");
        tap(a.findViewById(R.id.exercise_type));
        pick("Bodyweight");
        tap(a.findViewById(R.id.exercise_equipment));
        pick("None");
        tap(a.findViewById(R.id.exercise_difficulty));
        pick("Beginner");
        tap(a.findViewById(R.id.exercise_muscles));
        pick("Quadriceps");
        tap(a.findViewById(R.id.save_button));

        assertEquals("Exercises", title(a));
        assertTrue(grid(a).contains("Wall Sit"));
        // A custom exercise is indexed under its lowercased name ("wall sit"), while bundled ones
        // are looked up by number such as "0007".
        Exercise created = DataHelper.getInstance().getExercisesIndex().get("wall sit");
        assertEquals(List.of("Legs", "Bodyweight", "None", "Beginner", "Sit against a wall."),
                List.of(created.area, created.type, created.equipment, created.difficulty, created.description));
        assertEquals(List.of("Quadriceps"), created.getPrimaryMuscles());

        // its details show the photo in place of a video
        tapText(a, "Wall Sit");
        ImageView photo = a.findViewById(R.id.image);
        assertTrue(photo.isShown());
        // The chosen photo is written under the pictures path as imageName + ".png", and the
        // details show it in an ImageView where bundled exercises play a video.
        assertTrue(new File(com.zenlevio.imuscle.helpers.Utils.getPicturesPath(), created.imageName + ".png").isFile());
        // Only custom exercises get an edit button on their details.
        assertTrue(a.findViewById(R.id.edit_button).isShown());
    }

    @Test
    public void renameACustomExerciseThenDeleteOnlyOneNotInAWorkout() throws Exception {
        MainActivity a = startWithUser("Ann");
        SQLiteDatabase db = DatabaseHelper.getInstance(a).getWritableDatabase();
        // Both custom exercises are saved first and the index is reloaded once, so the workout
        // below can reference "wall sit" from the index.
        Exercise wallSit = custom(db, "Wall Sit");
        custom(db, "Step Up");
        DataHelper.getInstance().loadExercises();
        Workout workout = new Workout(db);
        workout.name = "Legs Day";
        workout.userID = DataHelper.getInstance().getCurrentUser().identifier;
        workout.isUser = true;
        WorkoutExercise inWorkout = new WorkoutExercise(db);
        inWorkout.exercise = DataHelper.getInstance().getExercisesIndex().get("wall sit");
        workout.addExercise(inWorkout);
        workout.save();
        DataHelper.getInstance().loadWorkouts();
        // The history row is keyed by the exercise number, which for a custom exercise equals its
        // name, "Wall Sit".
        record(db, wallSit.number, 1, 12, 0f);
        // The favourite row uses the same number key, so the rename must carry all three
        // references: workout, stats and favourite.
        db.execSQL("INSERT INTO exercises_favourites (user_id, exercise_id) VALUES (?, ?)", new Object[] { workout.userID, "Wall Sit" });
        DataHelper.getInstance().loadFavoritesExercises();

        tapText(a, "Exercises");
        tapText(a, "Wall Sit");
        tap(a.findViewById(R.id.edit_button));
        ExercisesEditFragment edit = find(a.getWindow().getDecorView(), ExercisesEditFragment.class);
        assertEquals("Edit Custom Exercise", title(a));
        // left without saving: the exercise stays as it was
        tap(edit.findViewById(R.id.exercise_area));
        pick("Arms");
        tap(edit.findViewById(R.id.back_button));
        // The positive button of the leave dialog discards the edit. Area is still "Legs"
        // afterwards, so nothing from the unsaved screen reached the index.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(1000);
        assertEquals("Legs", DataHelper.getInstance().getExercisesIndex().get("wall sit").area);
        tap(a.findViewById(R.id.edit_button));
        edit = find(a.getWindow().getDecorView(), ExercisesEditFragment.class);
        ((EditText) edit.findViewById(R.id.exercise_name)).setText("Wall Squat");
        tap(edit.findViewById(R.id.save_button));
        // After saving, the details title already shows the new name.
        assertEquals("Wall Squat", title(a));
        tap(a.findViewById(R.id.back_button));
        assertTrue(grid(a).contains("Wall Squat"));
        assertFalse(grid(a).contains("Wall Sit"));

        // The favourite flag follows the rename to the new index key "wall squat".
        assertTrue(DataHelper.getInstance().getExercisesIndex().get("wall squat").isFavourite);

        // its workout, history and favourite follow the new name, also once reloaded from the database
        DataHelper.getInstance().loadUsers();
        assertEquals("Wall Squat", DataHelper.getInstance().getWorkouts().get(0).getExercises().get(0).exercise.name);
        // The stats row's exercise_number was rewritten to the new name in the database itself,
        // not only in memory.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM stats WHERE exercise_number = 'Wall Squat'"));
        assertEquals(List.of("Wall Squat"), names(DataHelper.getInstance().getFavoritesExercises()));

        tap(tile(a, "Wall Squat").findViewById(R.id.delete_button));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting an exercise that a workout uses is refused with an alert, and the exercise
        // stays in the grid.
        assertEquals("This exercise is used in a workout and can't be deleted.", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap(tile(a, "Step Up").findViewById(R.id.delete_button));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(500);
        assertFalse(grid(a).contains("Step Up"));
        // Step Up was deleted after its confirmation, so only the renamed exercise's row is left
        // in users_exercises.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM users_exercises"));
    }

    @Test
    public void historyByPeriodWeightOrRepsAndBestSets() throws Exception {
        MainActivity a = startWithUser("Ann");
        SQLiteDatabase db = DatabaseHelper.getInstance(a).getWritableDatabase();
        for (int i = 0; i < 3; i++) {
            // Three sets of attempt 1 at 8 reps and 50, then two sets of attempt 2 at 10 reps and
            // 70.
            record(db, "0007", 1, 8, 50f);
        }
        record(db, "0007", 2, 10, 70f);
        record(db, "0007", 2, 10, 70f);

        tapText(a, "Exercises");
        tapText(a, "Squat");
        tap(a.findViewById(R.id.add_to_workout_button));
        assertEquals("Add Squat to Workout", title(a));
        tap(a.findViewById(R.id.best_button));
        // the attempt with the most reps times weight: 2 x 10 x 70 over 3 x 8 x 50
        List<String> best = texts(a.findViewById(R.id.add_tab2));
        // Attempt 2 totals 2 × 10 × 70 = 1400 against 3 × 8 × 50 = 1200 for attempt 1, so its two
        // sets are the ones shown.
        assertTrue(best.containsAll(List.of("Set 1 of 2", "10 reps", "70.0")));
        assertFalse(best.contains("8 reps"));

        tap(a.findViewById(R.id.history_button));
        GraphView graph = a.findViewById(R.id.graph_view);
        // A positive width shows the graph has been laid out before its values are read.
        assertTrue(graph.getWidth() > 0);
        assertEquals("Last 14 days", ((TextView) a.findViewById(R.id.period_button)).getText().toString());
        // One point per recorded set, in recording order. All five sets were stamped now, so they
        // fall inside the default last 14 days.
        assertEquals(List.of(50f, 50f, 50f, 70f, 70f), floats(graph));
        tapText(a, "Reps");
        assertEquals(List.of(8f, 8f, 8f, 10f, 10f), floats(graph));
        tapText(a, "Weight");
        tap(a.findViewById(R.id.weight_type_button));
        assertEquals("kg", ((TextView) a.findViewById(R.id.weight_type_button)).getText().toString());
        // The sets were recorded with weight type "P". After switching to kg the first point is
        // about 22.7 for the stored 50, that is 50 × 0.4536.
        assertEquals(22.7f, floats(graph).get(0), 0.1f);
        tap(a.findViewById(R.id.period_button));
        pick("Yesterday");
        // Every set was stamped with the current time, so the Yesterday period has no values and
        // shows its own hint text.
        assertTrue(graph.getValues(0).isEmpty());
        assertEquals("No history yesterday.", ((TextView) a.findViewById(R.id.history_hint_period)).getText().toString());
    }

    @Test
    public void addToANewWorkoutThenToAnExistingOne() throws Exception {
        MainActivity a = startWithUser("Ann");
        SQLiteDatabase db = DatabaseHelper.getInstance(a).getWritableDatabase();
        record(db, "0007", 1, 10, 70f);
        // One attempt of two sets, at 10 and 9 reps, becomes the template for the new workout's
        // sets.
        record(db, "0007", 1, 9, 70f);

        tapText(a, "Exercises");
        tapText(a, "Squat");
        tap(a.findViewById(R.id.add_to_workout_button));
        // With no workout for the current user, the picker button reads "No workouts".
        assertEquals("No workouts", ((TextView) a.findViewById(R.id.workouts_button)).getText().toString());
        tap(a.findViewById(R.id.workouts_button));
        // Choosing Create New Workout opens the workout editor with Squat already in it, which the
        // later asserts on its sets confirm.
        pick("Create New Workout");
        AppLauncher.idle(1000);
        WorkoutsEditFragment editor = find(a.getWindow().getDecorView(), WorkoutsEditFragment.class);
        ((EditText) editor.findViewById(R.id.workout_name)).setText("Legs Day");
        tap(editor.findViewById(R.id.done_button));
        AppLauncher.idle(1000);
        Workout legs = DataHelper.getInstance().getWorkouts().get(0);
        assertEquals("Legs Day", legs.name);
        // the sets come from the last attempt
        WorkoutExercise squat = legs.getExercises().get(0);
        assertEquals("Squat", squat.exercise.name);
        // The set count and the reps are copied from the last attempt, and so are its limbs,
        // "Left".
        assertEquals(List.of(10, 9), List.of(squat.getSets().get(0).repeats, squat.getSets().get(1).repeats));
        assertEquals("Left", squat.getSets().get(0).limbs);
        tap(a.findViewById(R.id.back_button));

        tapText(a, "Push-up");
        tap(a.findViewById(R.id.add_to_workout_button));
        // The user now has a workout, so the picker preselects it by name instead of showing "No
        // workouts".
        assertEquals("Legs Day", ((TextView) a.findViewById(R.id.workouts_button)).getText().toString());
        // the sets to be added show before Done
        assertTrue(((ListView) a.findViewById(R.id.edit_sets)).getChildCount() > 0);
        // Done on the details only opens the workout editor; the workout is saved by the editor's
        // own Done.
        tap(find(a.getWindow().getDecorView(), ExercisesDetailsFragment.class).findViewById(R.id.done_button));
        AppLauncher.idle(1000);
        tap(find(a.getWindow().getDecorView(), WorkoutsEditFragment.class).findViewById(R.id.done_button));
        AppLauncher.idle(1000);
        // Read through the current user's workouts to show the exercise was added to the same
        // workout, not a new one.
        legs = DataHelper.getInstance().getUserWorkouts(DataHelper.getInstance().getCurrentUser()).get(0);
        assertEquals(List.of("Squat", "Push-up"), List.of(legs.getExercises().get(0).exercise.name, legs.getExercises().get(1).exercise.name));
        // with no attempt yet: the default 3 sets of 8
        assertEquals(3, legs.getExercises().get(1).getSets().size());
        assertEquals(8, (int) legs.getExercises().get(1).getSets().get(0).repeats);
    }

    @Test
    public void addToTheChosenUsersWorkoutOnceAfterACancel() throws Exception {
        MainActivity a = startWithUser("Ann");
        SQLiteDatabase db = DatabaseHelper.getInstance(a).getWritableDatabase();
        Workout legs = new Workout(db);
        legs.name = "Legs Day";
        legs.userID = DataHelper.getInstance().getCurrentUser().identifier;
        legs.isUser = true;
        // The workout is saved straight to the database for the first user.
        legs.save();
        tap(a.findViewById(R.id.add_user));
        UsersEditFragment bob = find(a.getWindow().getDecorView(), UsersEditFragment.class);
        ((EditText) bob.findViewById(R.id.name)).setText("Bob");
        // Saving the second user makes that user the current one, as startWithUser checks for its
        // own user.
        tap(bob.findViewById(R.id.save));

        tapText(a, "Exercises");
        tapText(a, "Push-up");
        tap(a.findViewById(R.id.add_to_workout_button));
        ExercisesDetailsFragment details = find(a.getWindow().getDecorView(), ExercisesDetailsFragment.class);
        View done = details.findViewById(R.id.done_button);
        // The newly current user has no workout, so there is nothing to add to and Done starts
        // disabled.
        assertFalse(done.isEnabled());
        tap(a.findViewById(R.id.users_button));
        pick("Ann");
        // Choosing the first user switches the workout picker to that user's saved workout.
        assertEquals("Legs Day", ((TextView) a.findViewById(R.id.workouts_button)).getText().toString());
        tap(done);
        AppLauncher.idle(1000);
        // Backing out of the editor opened by the first Done must not keep the exercise.
        tap(find(details, WorkoutsEditFragment.class).findViewById(R.id.back_button));
        AppLauncher.idle(1000);
        tap(done);
        AppLauncher.idle(1000);
        tap(find(details, WorkoutsEditFragment.class).findViewById(R.id.done_button));
        AppLauncher.idle(1000);
        // Reloaded from the database by identifier. The single exercise shows that the cancelled
        // attempt left nothing behind and the second one added it once.
        legs = new Workout(db, legs.identifier);
        assertEquals(1, legs.getExercises().size());
        assertEquals("Push-up", legs.getExercises().get(0).exercise.name);

        // back to Bob, who has no workout: nothing to add to
        tap(a.findViewById(R.id.add_to_workout_button));
        tap(a.findViewById(R.id.users_button));
        pick("Bob");
        assertEquals("No workouts", ((TextView) a.findViewById(R.id.workouts_button)).getText().toString());
        // The same `done` view is checked again after switching to the second user, who has no
        // workout.
        assertFalse(done.isEnabled());
    }

    @Test
    public void favouritesAreKeyedByExerciseNumberAndFilterAsATypeWithMyExercises() throws Exception {
        MainActivity a = startWithUser("Ann");
        SQLiteDatabase db = DatabaseHelper.getInstance(a).getWritableDatabase();
        Exercise wallSit = custom(db, "Wall Sit");
        DataHelper.getInstance().loadExercises();
        int user = DataHelper.getInstance().getCurrentUser().identifier;
        // Three rows: a bundled number, a custom exercise's number (its name), and a number no
        // exercise has.
        for (String number : List.of("0007", "Wall Sit", "9999")) {
            db.execSQL("INSERT INTO exercises_favourites (user_id, exercise_id) VALUES (?, ?)", new Object[] { user, number });
        }
        DataHelper.getInstance().loadFavoritesExercises();
        // The row without a matching exercise is left out of the favourites list.
        assertEquals(List.of("Squat", "Wall Sit"), names(DataHelper.getInstance().getFavoritesExercises()));

        tapText(a, "Exercises");
        tap(a.findViewById(R.id.filter_button));
        tap(a.findViewById(R.id.type_button));
        // Favorites is offered as one of the type filter's choices.
        tapText(a, "Favorites");
        assertEquals(List.of("Squat", "Wall Sit"), grid(a));
        tap(a.findViewById(R.id.type_button));
        tapText(a, "My Exercises");
        // My Exercises keeps only custom exercises, so Squat drops out.
        assertEquals(List.of("Wall Sit"), grid(a));

        // deleting the exercise takes its favourite row, keyed by its number, with it
        wallSit.delete();
        // The favourite row is matched by the exercise's number, which for a custom exercise is
        // its name.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM exercises_favourites WHERE exercise_id = 'Wall Sit'"));
    }

    // Creates the user through the profile's Add User screen
    private static MainActivity startWithUser(String name) throws Exception {
        MainActivity a = start();
        tap(a.findViewById(R.id.add_user));
        UsersEditFragment edit = find(a.getWindow().getDecorView(), UsersEditFragment.class);
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        tap(edit.findViewById(R.id.save));
        // Saving the new user makes it the current one, which the rest of each test relies on.
        assertEquals(name, DataHelper.getInstance().getCurrentUser().name);
        return a;
    }

    // The photo library hands back a 600 px picture
    private static void choosePhoto(MainActivity a) throws Exception {
        // A real PNG in the app's cache directory, so the app can decode whatever the returned URI
        // points at.
        File file = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(a.findViewById(R.id.exercise_image));
        // Tapping the image slot starts a chooser for a result, and the result is delivered to
        // that same intent below.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppLauncher.idle(500);
        // The slot's caption changes once the picture has been taken in.
        assertEquals("Press to change image", ((TextView) a.findViewById(R.id.select_image_title)).getText().toString());
    }

    // A custom exercise saved as the edit screen saves it
    private static Exercise custom(SQLiteDatabase db, String name) {
        Exercise exercise = new Exercise(db);
        exercise.name = name;
        // The number is set to the name, so later lookups by number, such as stats and favourite
        // rows, use "Wall Sit".
        exercise.number = name;
        exercise.area = "Legs";
        exercise.setPrimaryMuscles("Quadriceps");
        exercise.save();
        return exercise;
    }

    // A completed set as the play screen records it, here of the first exercise of workout 1
    private static void record(SQLiteDatabase db, String number, int attempt, int reps, float weight) {
        SetStats set = new SetStats(db);
        set.userID = DataHelper.getInstance().getCurrentUser().identifier;
        // Fixed workout and exercise ids of 1: the tests filter history only by user and exercise
        // number.
        set.workoutID = 1;
        set.exerciseID = 1;
        set.exerciseNumber = number;
        set.attempt = attempt;
        set.repeats = reps;
        set.weight = weight;
        // Weight type "P" is the unit the kg conversion in the history test starts from.
        set.weightType = "P";
        set.hasWeight = true;
        set.limbs = "Left";
        set.heart = 0;
        // Both times are now, so the sets fall inside "Last 14 days" and outside "Yesterday".
        set.startTime = new Date();
        set.endTime = new Date();
        set.isCompleted = true;
        set.save();
    }

    private static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.nav_title)).getText().toString();
    }

    /**
     * Reads the adapter rather than the child views, so items scrolled off screen are included, in
     * adapter order.
     */
    private static List<String> grid(MainActivity a) {
        GridView grid = a.findViewById(R.id.exercises_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Exercise) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private static View tile(MainActivity a, String name) {
        GridView grid = a.findViewById(R.id.exercises_list);
        // getChildAt counts only the visible children, so the adapter index is shifted by the
        // first visible position. The result is null if the tile is off screen.
        return grid.getChildAt(grid(a).indexOf(name) - grid.getFirstVisiblePosition());
    }

    private static List<String> names(List<Exercise> exercises) {
        List<String> names = new ArrayList<>();
        for (Exercise exercise : exercises) {
            names.add(exercise.name);
        }
        return names;
    }

    /**
     * Only series 0 of the graph is read; values are turned into floats so they compare with float
     * literals.
     */
    private static List<Float> floats(GraphView graph) {
        List<Float> values = new ArrayList<>();
        for (Number value : graph.getValues(0)) {
            values.add(value.floatValue());
        }
        return values;
    }

    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // The queries are single-value COUNT(*), which always return one row, so column 0 of
            // the first row is the answer.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Idles 500 ms so a pending picture job can finish, then reads the view's private
     * mMuscleBitmap by reflection. The result is null if nothing has loaded yet.
     */
    private static Bitmap highlight(View details, int id) throws Exception {
        AppLauncher.idle(500);
        Field bitmap = HighlightMuscleView.class.getDeclaredField("mMuscleBitmap");
        bitmap.setAccessible(true);
        return (Bitmap) bitmap.get(details.findViewById(id));
    }
}
