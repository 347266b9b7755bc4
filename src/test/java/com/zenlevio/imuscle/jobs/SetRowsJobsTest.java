/*
 * Walks a user through each phone screen that lists sets (exercise, Best sets, the workout editor
 * and Play) and checks the rows there for clipped text and for views that run past the screen. One
 * recorded session supplies the set whose "12 reps" every check looks for. assertWhole uses
 * shown() to gather the visible leaf views and tests each one's right edge against the root view's
 * width and each text's first line for an ellipsis. The last check runs again after the
 * "calories_burned" preference is turned off, which changes the Play rows.
 */
package com.zenlevio.imuscle.jobs;

import static com.zenlevio.imuscle.jobs.ModelJobsTest.find;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.pick;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.tap;
import static com.zenlevio.imuscle.jobs.ModelJobsTest.tapText;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.day;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.openWorkouts;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.startWithUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.fragments.ExerciseBestSetsFragment;
import com.zenlevio.imuscle.fragments.WorkoutsEditFragment;
import com.zenlevio.imuscle.fragments.WorkoutsPlayFragment;
import com.zenlevio.imuscle.helpers.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The set rows of the phone screen (issue 20) as a user meets them: Add to workout, Best sets, the editor's set strip and Play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn
public class SetRowsJobsTest {

    @Test
    public void everySetRowShowsItsWholeValuesWithinTheScreen() throws Exception {
        MainActivity a = startWithUser("Ann");
        // Seeds history through the second preset so that the screens below have set rows to draw;
        // every later check expects the text "12 reps" among them.
        ProgressJobsTest.play(DataHelper.getInstance().getPresets().get(1), 0, 1, day(0), 2, 12, 16f, "K");
        tapText(a, "Exercises");
        tapText(a, "Squat");
        tap(a.findViewById(R.id.add_to_workout_button));
        // assertWhole first requires the reps text somewhere under the given view, then checks the
        // geometry of every shown leaf.
        assertWhole(a.findViewById(R.id.edit_sets), "12 reps");
        tap(a.findViewById(R.id.best_button));
        assertWhole(find(a.getWindow().getDecorView(), ExerciseBestSetsFragment.class), "12 reps");

        tap(a.findViewById(R.id.workouts_button));
        pick("Create New Workout");
        // The editor opens in a transition, so the test idles before looking the fragment up in
        // the decor view.
        AppLauncher.idle(1000);
        WorkoutsEditFragment editor = find(a.getWindow().getDecorView(), WorkoutsEditFragment.class);
        assertWhole(editor.findViewById(R.id.sets_edit_frame), "12 reps");
        ((EditText) editor.findViewById(R.id.workout_name)).setText("Legs Day");
        // Saving under "Legs Day" is what lets the Play step below find this workout by name in My
        // Workouts.
        tap(editor.findViewById(R.id.done_button));
        AppLauncher.idle(1000);

        // WorkoutsPlayJobsTest.play opens the named workout from the My Workouts list and returns
        // its Play fragment.
        WorkoutsPlayFragment play = WorkoutsPlayJobsTest.play(openWorkouts(a, R.id.my_workouts), "Legs Day");
        assertWhole(play.findViewById(R.id.sets_list), "12 reps");
        // with Calories Burned off the rows have no heart rate button
        tap(play.findViewById(R.id.back_button));
        // Leaving Play first makes the next opening build its rows again, after the preference
        // below has changed.
        AppLauncher.idle(1000);
        // commit() writes at once, so the Play screen opened next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("calories_burned", false).commit();
        play = WorkoutsPlayJobsTest.play(openWorkouts(a, R.id.my_workouts), "Legs Day");
        // findViewById returns null when no view in the rows carries the heart button id.
        assertNull(play.findViewById(R.id.button_heart));
        assertWhole(play.findViewById(R.id.sets_list), "12 reps");
    }

    // Each text shown in the rows is whole (the weight's beside its arrow) and each view ends within the screen
    private static void assertWhole(View rows, String reps) {
        assertTrue(ModelJobsTest.texts(rows).contains(reps));
        for (View view : shown(rows, new ArrayList<>())) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The view's x in the window plus its width is its right edge; if it exceeds the
            // root's width the view runs off screen, and the view's toString becomes the failure
            // message.
            assertTrue(view.toString(), at[0] + view.getWidth() <= view.getRootView().getWidth());
            if (view instanceof TextView) {
                // getEllipsisCount(0) counts the characters cut from the first line; zero means
                // that line is drawn in full, and the message names the text that was cut.
                assertEquals(((TextView) view).getText().toString(), 0, ((TextView) view).getLayout().getEllipsisCount(0));
            }
        }
    }

    /**
     * Depth-first: groups are descended into but never added, and a leaf is added only when
     * isShown(), which also requires every ancestor to be visible. The same list that is passed in
     * is filled and returned.
     */
    private static List<View> shown(View view, List<View> views) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), views);
            }
        } else if (view.isShown()) {
            views.add(view);
        }
        return views;
    }
}
