/*
 * Runs the workout screens of the started app under Robolectric: listing and searching presets,
 * editing a preset into the user's own workout, building a workout from the filtered exercise
 * grid, editing sets through each equipment's picker, and reordering, copying, deleting and
 * favouriting workouts. Every test begins with startWithUser, which makes a new process-like state
 * through UsersJobsTest.fresh and creates users through the same profile form a person would use.
 * Lists are read through titles() and row(), the edit screen through find() and text(), and saved
 * results through DataHelper. Drags that the system would run are fed in by hand as DragEvents or
 * MotionEvents sent to the root view or the list, each followed by idle time.
 */
package com.zenlevio.imuscle.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.find;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.fragments.WorkoutCopyFragment;
import com.zenlevio.imuscle.fragments.WorkoutsEditFragment;
import com.zenlevio.imuscle.fragments.WorkoutsListFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.ShareHelper;
import com.zenlevio.imuscle.pickers.BallPicker;
import com.zenlevio.imuscle.pickers.BarbellPicker;
import com.zenlevio.imuscle.pickers.DumbbellPicker;
import com.zenlevio.imuscle.pickers.KettlebellPicker;
import com.zenlevio.imuscle.pickers.MachinePicker;
import com.zenlevio.imuscle.pickers.PlatePicker;
import com.zenlevio.imuscle.views.ExerciseView;
import com.zenlevio.imuscle.views.PopupPickerView;
import com.zenlevio.imuscle.views.PopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The workout jobs (issue 11, jobs 1-5) as a user runs them from the started app with a user. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsJobsTest {

    /**
     * The list shown after the list assertions is checked against what was seeded by the app
     * itself, not by this class.
     */
    @Test
    public void listsShowPresetsMineAndFavouritesWithSearchAndInfo() throws Exception {
        MainActivity a = startWithUser("Ann");
        WorkoutsListFragment list = openWorkouts(a, R.id.preset_workouts);
        assertEquals(List.of("Upper Body", "Lower Body", "Core and Back"), titles(list));

        EditText search = (EditText) list.findViewById(R.id.search_field).findViewById(R.id.field);
        // The search only runs when the Done action is sent; as the assertion shows, "body"
        // matches two titles whatever their case.
        search.setText("body");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("Upper Body", "Lower Body"), titles(list));

        row(list, "Lower Body").findViewById(R.id.info_button).performClick();
        AppLauncher.idle(500);
        // The info popup is found among main_frame's children by its class.
        PopupView info = find(MainActivity.mMainFrame, PopupView.class);
        assertTrue(info.findViewById(R.id.note).isShown());
        assertEquals("Legs and hips, finishing with a stretch.", text(info, R.id.note));
        // A tap on the popup closes it, and find then returns null.
        info.performClick();
        AppLauncher.idle(500);
        assertNull(find(MainActivity.mMainFrame, PopupView.class));

        list = openWorkouts(a, R.id.my_workouts);
        // A new user has no own workouts, so the list is empty and the hint frame is shown
        // instead.
        assertTrue(titles(list).isEmpty());
        assertTrue(list.findViewById(R.id.hint_frame).isShown());
        list = openWorkouts(a, R.id.fav_workouts);
        assertTrue(list.findViewById(R.id.hint_fav_frame).isShown());
    }

    @Test
    public void editAPresetIntoOwnWorkoutThenEditThat() throws Exception {
        MainActivity a = startWithUser("Ann");
        WorkoutsListFragment list = openWorkouts(a, R.id.preset_workouts);
        row(list, "Lower Body").findViewById(R.id.edit_button).performClick();
        AppLauncher.idle(1000);
        assertEquals(a.getString(R.string.edit_preset_workout), text(a.getWindow().getDecorView(), R.id.nav_title));
        WorkoutsEditFragment edit = find(list, WorkoutsEditFragment.class);
        // The edit screen suggests the preset's name followed by the copy string as the new name.
        assertEquals("Lower Body " + a.getString(R.string.copy), text(edit, R.id.workout_name));
        edit.findViewById(R.id.done_button).performClick();
        AlertDialog own = ShadowAlertDialog.getLatestAlertDialog();
        // Done on a preset asks before saving it as the user's own workout.
        assertEquals(a.getString(R.string.preset_edit_title), shadowOf(own).getTitle().toString());
        own.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(1000);
        // The preset list still has its three entries after the copy is saved.
        assertEquals(3, titles(list).size());

        list = openWorkouts(a, R.id.my_workouts);
        assertEquals(List.of("Lower Body Copy"), titles(list));
        row(list, "Lower Body Copy").findViewById(R.id.edit_button).performClick();
        AppLauncher.idle(1000);
        edit = find(list, WorkoutsEditFragment.class);
        ((EditText) edit.findViewById(R.id.workout_name)).setText("Legs");
        edit.findViewById(R.id.done_button).performClick();
        AppLauncher.idle(1000);
        assertEquals(List.of("Legs"), titles(list));
        Workout legs = DataHelper.getInstance().getWorkouts().get(0);
        // The renamed workout keeps the preset's exercises in order and its note.
        assertEquals(List.of("Squat", "Kettlebell Swing", "Hamstring Stretch"), names(legs));
        assertEquals("Legs and hips, finishing with a stretch.", legs.note);
    }

    // a strip tile dragged past the last one: saved in the order shown
    @Test
    public void dragAStripTileToTheEnd() throws Exception {
        MainActivity a = startWithUser("Ann");
        WorkoutsListFragment list = openWorkouts(a, R.id.preset_workouts);
        row(list, "Lower Body").findViewById(R.id.edit_button).performClick();
        AppLauncher.idle(1000);
        WorkoutsEditFragment edit = find(list, WorkoutsEditFragment.class);
        ViewGroup strip = edit.findViewById(R.id.workout_exercises);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performLongClick();
        dropAtStripEnd(a, strip);
        edit.findViewById(R.id.done_button).performClick();
        // Saves the edited preset as the user's own through the confirm dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(1000);
        // Squat, the first tile, is now last in the saved workout.
        assertEquals(List.of("Kettlebell Swing", "Hamstring Stretch", "Squat"), names(DataHelper.getInstance().getWorkouts().get(0)));
    }

    @Test
    public void createWorkoutFromTheFilteredGridEditingSetsWithThePickerOfEachEquipment() throws Exception {
        MainActivity a = startWithUser("Ann");
        WorkoutsListFragment list = openWorkouts(a, R.id.my_workouts);
        list.findViewById(R.id.add_button).performClick();
        AppLauncher.idle(1000);
        WorkoutsEditFragment edit = find(list, WorkoutsEditFragment.class);
        // The edit screen's main frame is opaque while it is open.
        assertTrue(edit.findViewById(R.id.main_frame).isOpaque());
        ((EditText) edit.findViewById(R.id.workout_name)).setText("All kit");
        ((EditText) edit.findViewById(R.id.workout_description)).setText("Every weight");
        EditText filter = (EditText) edit.findViewById(R.id.exercises_filter).findViewById(R.id.field);
        String[] exercises = {"Kettlebell Swing", "Biceps Curl", "Bench Press", "Plate Front Raise", "Lat Pulldown", "Medicine Ball Slam", "Push-up"};
        // The pickers are in the same order as the first six exercises; Push-up, the seventh, has
        // no picker.
        Class<?>[] pickers = {KettlebellPicker.class, DumbbellPicker.class, BarbellPicker.class, PlatePicker.class, MachinePicker.class, BallPicker.class};
        for (String exercise : exercises) {
            filter.setText(exercise);
            filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
            AppLauncher.idle(100);
            // The filter narrows the grid to this one exercise before it is dragged.
            assertEquals(List.of(exercise), gridNames(edit));
            dragToStrip(a, edit, exercise);
        }
        // the last one dropped has its 3 default sets open
        assertEquals("Set 1 of 3", text(edit, R.id.set_title));
        assertTrue(edit.findViewById(R.id.sets_edit_frame).isOpaque());
        // each tile's weight button opens its equipment's picker; the exercise without weight has it off
        ViewGroup strip = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.workout_exercises)).getChildAt(0);
        for (int i = 0; i < exercises.length; i++) {
            strip.getChildAt(i).performClick();
            // Looks up the tile's exercise by name in exercises, so the check does not rely on the
            // strip keeping the drop order.
            int e = Arrays.asList(exercises).indexOf(((ExerciseView) strip.getChildAt(i)).getExercise().name);
            // Index 6 equals pickers.length, so it can only be Push-up, whose weight button is
            // disabled.
            if (e == pickers.length) {
                assertFalse(edit.findViewById(R.id.button_weight).isEnabled());
                continue;
            }
            edit.findViewById(R.id.button_weight).performClick();
            assertEquals(exercises[e], pickers[e], picker().getClass());
            EditText custom = picker().findViewById(R.id.custom_field);
            // Each exercise gets its own weight, 10 + e: the kettlebell gets 10 and Plate Front
            // Raise (e = 3) gets 13, which is checked after the save.
            custom.setText(String.valueOf(10 + e));
            custom.onEditorAction(EditorInfo.IME_ACTION_DONE);
            picker().findViewById(R.id.done_button).performClick();
            AppLauncher.idle(500);
            assertEquals(String.valueOf(10 + e), text(edit, R.id.button_weight));
        }
        // the kettlebell's set 1: reps, unit and side; a copy of it added as set 4; set 2 deleted: set 3 becomes set 2
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((ExerciseView) strip.getChildAt(i)).getExercise().name.equals("Kettlebell Swing")) {
                strip.getChildAt(i).performClick();
            }
        }
        // Reps button_5 and, further down, button_9 show as 10 and 25 reps, as the assertions
        // read.
        edit.findViewById(R.id.button_reps).performClick();
        picker().findViewById(R.id.button_5).performClick();
        AppLauncher.idle(500);
        // Switching the weight unit after 10 was typed stores 10 / 2.2046 ≈ 4.54 in K, as checked
        // after the save.
        edit.findViewById(R.id.button_weight_type).performClick();
        edit.findViewById(R.id.button_side).performClick();
        picker().findViewById(R.id.left).performClick();
        AppLauncher.idle(500);
        assertEquals("10 reps", text(edit, R.id.button_reps));
        assertEquals("Left", text(edit, R.id.button_side));
        edit.findViewById(R.id.button_add).performClick();
        // Moves back from the new set 4 to set 3 and sets 25 reps; the second prev then shows set
        // 2, which is deleted.
        edit.findViewById(R.id.button_prev).performClick();
        edit.findViewById(R.id.button_reps).performClick();
        picker().findViewById(R.id.button_9).performClick();
        AppLauncher.idle(500);
        edit.findViewById(R.id.button_prev).performClick();
        edit.findViewById(R.id.button_delete).performClick();
        assertEquals("Set 2 of 3", text(edit, R.id.set_title));
        assertEquals("25 reps", text(edit, R.id.button_reps));
        edit.findViewById(R.id.done_button).performClick();
        AppLauncher.idle(1000);

        assertEquals(List.of("All kit"), titles(list));
        Workout saved = DataHelper.getInstance().getWorkouts().get(0);
        assertEquals("Every weight", saved.note);
        assertEquals(7, saved.getExercises().size());
        List<Set> sets = saved.getExercises().get(names(saved).indexOf("Kettlebell Swing")).getSets();
        // Three sets are left: 10 reps on the left, the former set 3 with 25 reps, and the copy,
        // which keeps Left.
        assertEquals(3, sets.size());
        assertEquals(10, (int) sets.get(0).repeats);
        assertEquals("K", sets.get(0).weightType);
        assertEquals(10f / 2.2046f, sets.get(0).weight, 0.01f);
        assertEquals("Left", sets.get(0).limbs);
        assertEquals(25, (int) sets.get(1).repeats);
        // orderID is zero-based, so the moved set has 1.
        assertEquals(1, (int) sets.get(1).orderID);
        assertEquals("Left", sets.get(2).limbs);
        assertEquals(13f, saved.getExercises().get(names(saved).indexOf("Plate Front Raise")).getSets().get(0).weight, 0.01f);
    }

    @Test
    public void eachSetEditAloneAsksBeforeLeavingAndLeavingDropsIt() throws Exception {
        MainActivity a = startWithUser("Ann");
        // The saved copy's first set has the values checked at the end of each pass: 12 reps, 40
        // in K, Both.
        saveAsOwn(a, "Upper Body");
        WorkoutsListFragment list = openWorkouts(a, R.id.my_workouts);
        // Each pair is a set button and the picker button that confirms it; 0 means the button
        // changes the set without opening a picker.
        int[][] edits = {{R.id.button_reps, R.id.button_1}, {R.id.button_weight, R.id.done_button}, {R.id.button_weight_type, 0}, {R.id.button_side, R.id.left}};
        for (int[] edit : edits) {
            row(list, "Upper Body Copy").findViewById(R.id.edit_button).performClick();
            AppLauncher.idle(1000);
            WorkoutsEditFragment editor = find(list, WorkoutsEditFragment.class);
            ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.workout_exercises)).getChildAt(0)).getChildAt(0).performClick();
            editor.findViewById(edit[0]).performClick();
            if (edit[1] != 0) {
                if (edit[0] == R.id.button_weight) {
                    ((EditText) picker().findViewById(R.id.custom_field)).setText("1");
                }
                picker().findViewById(edit[1]).performClick();
                AppLauncher.idle(500);
            }
            // Clears dialogs from earlier passes and from saveAsOwn, so the latest dialog is the
            // one the back button opens.
            ShadowAlertDialog.reset();
            editor.findViewById(R.id.back_button).performClick();
            AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.workouts_edit_leave_title), shadowOf(leave).getTitle().toString());
            leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppLauncher.idle(1000);
            Set set = DataHelper.getInstance().getWorkouts().get(0).getExercises().get(0).getSets().get(0);
            // Every pass finds the first set unchanged, so leaving after confirming throws the
            // edit away.
            assertEquals(List.of(12, 40f, "K", "Both"), List.of(set.repeats, set.weight, set.weightType, set.limbs));
        }
    }

    // A count typed in the reps picker over the preset the set had: the preset shows as picked no more
    @Test
    public void aTypedRepsCountUnselectsThePreset() throws Exception {
        MainActivity a = startWithUser("Ann");
        row(openWorkouts(a, R.id.preset_workouts), "Upper Body").findViewById(R.id.edit_button).performClick();
        AppLauncher.idle(1000);
        WorkoutsEditFragment edit = find(a.getWindow().getDecorView(), WorkoutsEditFragment.class);
        ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.workout_exercises)).getChildAt(0)).getChildAt(0).performClick();
        edit.findViewById(R.id.button_reps).performClick();
        TextView mass = picker().findViewById(R.id.mass);
        // The preset that matches the set's count shows in bold when the reps picker opens.
        assertEquals(Typeface.BOLD, mass.getTypeface().getStyle());
        EditText custom = picker().findViewById(R.id.custom_field);
        custom.setText("7");
        custom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After a count is typed, the preset's label has no typeface set at all.
        assertNull(mass.getTypeface());
        assertEquals("7 reps", text(edit, R.id.button_reps));
    }

    @Test
    public void reorderCopyToAnotherUserDeleteAndFavourite() throws Exception {
        // Ann is made last, so she is current and owns the copies; Bob is the user the workout is
        // copied to.
        MainActivity a = startWithUser("Bob", "Ann");
        saveAsOwn(a, "Upper Body");
        saveAsOwn(a, "Lower Body");
        WorkoutsListFragment list = openWorkouts(a, R.id.my_workouts);
        assertEquals(List.of("Upper Body Copy", "Lower Body Copy"), titles(list));

        // edit mode: the first row dragged below the second
        toggleEdit(list);
        ListView rows = list.findViewById(R.id.workouts_list);
        // Touches 20 px below each row's top, so the press lands inside the row.
        int from = rows.getChildAt(0).getTop() + 20;
        int to = rows.getChildAt(1).getTop() + 20;
        touch(rows, MotionEvent.ACTION_DOWN, from);
        // A short move comes before the move to the target row, so the list sees a drag under way
        // before the touch reaches it.
        touch(rows, MotionEvent.ACTION_MOVE, from + 40);
        touch(rows, MotionEvent.ACTION_MOVE, to);
        touch(rows, MotionEvent.ACTION_UP, to);
        AppLauncher.idle(500);
        assertEquals(List.of("Lower Body Copy", "Upper Body Copy"), titles(list));
        // The new order is also the order DataHelper returns the workouts in.
        assertEquals(List.of("Lower Body Copy", "Upper Body Copy"), List.of(DataHelper.getInstance().getWorkouts().get(0).name, DataHelper.getInstance().getWorkouts().get(1).name));

        // copied to Bob under a new name
        row(list, "Upper Body Copy").findViewById(R.id.copy_button).performClick();
        AppLauncher.idle(500);
        WorkoutCopyFragment copying = find(list, WorkoutCopyFragment.class);
        copying.findViewById(R.id.user_button).performClick();
        ListView users = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 1 of the users popup is Bob, as the getUsers check below confirms.
        users.performItemClick(null, 1, 0);
        ((EditText) copying.findViewById(R.id.workout_copy_name)).setText("Bob's upper");
        copying.findViewById(R.id.done_button).performClick();
        AppLauncher.idle(1000);
        User bob = DataHelper.getInstance().getUsers().get(1);
        assertEquals("Bob", bob.name);
        Workout copy = DataHelper.getInstance().getUserWorkouts(bob).get(0);
        assertEquals("Bob's upper", copy.name);
        assertEquals(List.of("Bench Press", "Biceps Curl", "Triceps Extension", "Shoulder Press"), names(copy));
        // The copy keeps each exercise's note and its sets, not just the names.
        assertEquals("Warm up with a light set first.", copy.getExercises().get(0).note);
        assertEquals(3, copy.getExercises().get(0).getSets().size());

        // deleted after asking
        toggleEdit(list);
        row(list, "Lower Body Copy").findViewById(R.id.edit_frame).findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(500);
        assertEquals(List.of("Upper Body Copy"), titles(list));
        // Only one workout is left for the current user.
        assertEquals(1, DataHelper.getInstance().getUserWorkouts(DataHelper.getInstance().getCurrentUser()).size());

        // a favourite preset in Favourites, and out of it again
        list = openWorkouts(a, R.id.preset_workouts);
        row(list, "Core and Back").findViewById(R.id.fav_button).performClick();
        // The favourite toggle gets two seconds of idle before the favourites list is opened.
        AppLauncher.idle(2000);
        list = openWorkouts(a, R.id.fav_workouts);
        assertEquals(List.of("Core and Back"), titles(list));
        row(list, "Core and Back").findViewById(R.id.fav_button).performClick();
        AppLauncher.idle(2000);
        assertTrue(titles(list).isEmpty());
    }

    // The started app and the users made as the app makes them (the last one current)
    static MainActivity startWithUser(String... names) throws Exception {
        // Turns off the tour and first-run screens before the restart, so the profile panel opens
        // straight away.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_tour", false).putBoolean("first_run", false).commit();
        MainActivity a = restart();
        a.findViewById(R.id.profile_button).performClick();
        AppLauncher.idle(1000);
        for (String name : names) {
            // Each name goes through the add form and Save, so the user just saved becomes the
            // current one.
            a.findViewById(R.id.add_user).performClick();
            AppLauncher.idle(1000);
            ((EditText) a.findViewById(R.id.edit_frame).findViewById(R.id.name)).setText(name);
            a.findViewById(R.id.edit_frame).findViewById(R.id.save).performClick();
            AppLauncher.idle(1000);
        }
        // Closes the profile panel again before the caller goes on.
        a.findViewById(R.id.profile_button).performClick();
        AppLauncher.idle(1000);
        return a;
    }

    /**
     * The controller of the last app started by restart().
     */
    static ActivityController<MainActivity> sApp;

    // A fresh app process, as on a device, and the app started in it
    static MainActivity restart() throws Exception {
        // the app's singletons would outlive a Robolectric test or a restart
        UsersJobsTest.fresh();
        // ShareHelper is a singleton too, but fresh() does not reset it, so it gets a new instance
        // here.
        ReflectionHelpers.setStaticField(ShareHelper.class, "mInstance", ReflectionHelpers.callConstructor(ShareHelper.class));
        // the device plays the exercise videos
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        sApp = AppLauncher.launch(true);
        AppLauncher.idle(3000);
        return sApp.get();
    }

    // Menu > Workouts > the item, then the menu closes
    static WorkoutsListFragment openWorkouts(MainActivity a, int item) {
        menu(a, true);
        a.findViewById(R.id.workouts_group).performClick();
        AppLauncher.idle(2500);
        a.findViewById(item).performClick();
        AppLauncher.idle(1500);
        menu(a, false);
        // The nav title must match the tapped item's text, so a wrong tap fails here rather than
        // later.
        assertEquals(((TextView) a.findViewById(item)).getText(), text(a.getWindow().getDecorView(), R.id.nav_title));
        return find(a.getWindow().getDecorView(), WorkoutsListFragment.class);
    }

    // Presets > the preset's edit > done > save as own
    static void saveAsOwn(MainActivity a, String preset) {
        WorkoutsListFragment list = openWorkouts(a, R.id.preset_workouts);
        row(list, preset).findViewById(R.id.edit_button).performClick();
        AppLauncher.idle(1000);
        // Confirming the dialog saves the preset as the user's own under its suggested name.
        find(list, WorkoutsEditFragment.class).findViewById(R.id.done_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(1000);
    }

    // The picker shown over the app
    static View picker() {
        // The picker's content is the first child of the first child of the PopupPickerView.
        return ((ViewGroup) ((ViewGroup) find(MainActivity.mMainFrame, PopupPickerView.class)).getChildAt(0)).getChildAt(0);
    }

    static List<String> names(Workout workout) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < workout.getExercises().size(); i++) {
            names.add(workout.getExercises().get(i).exercise.name);
        }
        return names;
    }

    // Opens or closes the menu (it also closes by itself after some seconds of real time)
    static void menu(MainActivity a, boolean open) {
        // The menu is taken as open when center_frame is pushed right; the button is tapped only
        // when the state differs, so repeated calls do nothing more.
        if ((a.findViewById(R.id.center_frame).getLeft() > 0) != open) {
            a.findViewById(R.id.menu_button).performClick();
            AppLauncher.idle(1000);
        }
    }

    static void touch(View view, int action, int y) {
        long now = SystemClock.uptimeMillis();
        // Touches the middle of the view's width at height y, with the same down time and event
        // time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
        AppLauncher.idle(50);
    }

    static void toggleEdit(WorkoutsListFragment list) {
        // The list's edit button switches edit mode on or off.
        list.findViewById(R.id.edit_button).performClick();
        AppLauncher.idle(100);
    }

    // The titles of the list's rows, scrolled in or not
    static List<String> titles(WorkoutsListFragment list) {
        AppLauncher.idle(100);
        ListView rows = list.findViewById(R.id.workouts_list);
        List<String> titles = new ArrayList<>();
        // getView with a null convertView builds every row from the adapter, so rows that are not
        // on screen are read too.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(text(rows.getAdapter().getView(i, null, rows), R.id.workout_title));
        }
        return titles;
    }

    // The row of this workout, scrolled into sight
    static View row(WorkoutsListFragment list, String title) {
        int position = titles(list).indexOf(title);
        ListView rows = list.findViewById(R.id.workouts_list);
        // setSelection scrolls the row into view, and its child index is its position minus the
        // first visible position.
        rows.setSelection(position);
        AppLauncher.idle(100);
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    static List<String> gridNames(WorkoutsEditFragment edit) {
        // Only tiles that have been laid out are counted, which is enough once the filter leaves a
        // single match.
        AdapterView<?> grid = edit.findViewById(R.id.workout_exercises_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((ExerciseView) grid.getChildAt(i)).getExercise().name);
        }
        return names;
    }

    // Long-press the grid tile, then the drag the system runs: started, over the strip's end, dropped, ended
    static void dragToStrip(MainActivity a, WorkoutsEditFragment edit, String exercise) {
        AppLauncher.idle(100);
        AdapterView<?> grid = edit.findViewById(R.id.workout_exercises_list);
        int position = gridNames(edit).indexOf(exercise);
        View tile = grid.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tile.getLeft() + 5, tile.getTop() + 5, 0));
        // One second of idle with the finger down goes past the long-press timeout, which starts
        // the drag.
        AppLauncher.idle(1000);
        // The cancel ends the touch without a click, and the drop events that follow finish the
        // drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_CANCEL, tile.getLeft() + 5, tile.getTop() + 5, 0));
        dropAtStripEnd(a, edit.findViewById(R.id.workout_exercises));
        AppLauncher.idle(500);
    }

    // The drag the system runs: started, over the strip's end, dropped, ended
    static void dropAtStripEnd(MainActivity a, View strip) {
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        View root = a.getWindow().getDecorView();
        drag(root, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        // The location and the drop use the strip's last pixel column at half its height, in
        // window coordinates, so the tile lands after the last one.
        drag(root, DragEvent.ACTION_DRAG_LOCATION, at[0] + strip.getWidth() - 1, at[1] + strip.getHeight() / 2);
        drag(root, DragEvent.ACTION_DROP, at[0] + strip.getWidth() - 1, at[1] + strip.getHeight() / 2);
        drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
    }

    static void drag(View root, int action, float x, float y) {
        // The result flag is true only for ACTION_DRAG_ENDED, which reports the drag as having
        // succeeded.
        root.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, null, null, null, null, action == DragEvent.ACTION_DRAG_ENDED));
    }
}
