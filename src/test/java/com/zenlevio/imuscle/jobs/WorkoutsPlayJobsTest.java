/*
 * Robolectric tests that drive workout playback through the running app's screens: starting a
 * preset from the list, running sets with the start button, passing the rest overlay, leaving and
 * resuming through the confirmation dialog, switching to full screen and back, and finishing,
 * stopping or repeating. The static helpers play, doSet and leave are the steps the tests chain
 * together. The shared helpers that start the app with a user, open the lists and find views come
 * from the other job tests. Each click that changes screens is followed by AppLauncher.idle so
 * posted work and fragment transactions run before anything is asserted. Recorded sets are read
 * straight from the stats table through stats(), so the expected lists depend on completed rows
 * being written in the order the sets were done.
 */
package com.zenlevio.imuscle.jobs;

import static com.zenlevio.imuscle.jobs.ProgressJobsTest.find;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.openWorkouts;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.row;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.startWithUser;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.fragments.WorkoutFinishFragment;
import com.zenlevio.imuscle.fragments.WorkoutPlayFullscreenFragment;
import com.zenlevio.imuscle.fragments.WorkoutsEditFragment;
import com.zenlevio.imuscle.fragments.WorkoutsListFragment;
import com.zenlevio.imuscle.fragments.WorkoutsPlayFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.views.RestTimerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Playing a workout (issue 11, job 6) as a user runs it from the started app with a user. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsPlayJobsTest {

    @Test
    public void playSetsWithRestPauseResumeFullScreenAndFinish() throws Exception {
        MainActivity a = startWithUser("Ann");
        WorkoutsListFragment list = openWorkouts(a, R.id.preset_workouts);
        // Per the assertions below, Lower Body opens on Squat with two sets.
        WorkoutsPlayFragment play = play(list, "Lower Body");
        assertEquals("Lower Body", text(play, R.id.title));
        assertEquals("Squat", text(play, R.id.exercise_name));
        assertEquals("Set 1 of 2", text(play, R.id.active_set_title));

        // a set runs from Start to Done, then the rest timer counts until "next"
        doSet(play);
        // The rest overlay is searched for in the activity's main frame, not in the play fragment.
        // After the first set it announces the second set.
        RestTimerView rest = find(MainActivity.mMainFrame, RestTimerView.class);
        assertEquals("Set 2 of 2", text(rest, R.id.sets_title));
        assertEquals("00:00", text(rest, R.id.rest_time));
        rest.findViewById(R.id.next_button).performClick();
        // Next removes the overlay, so the following doSet runs Squat's second set.
        assertNull(find(MainActivity.mMainFrame, RestTimerView.class));
        doSet(play);
        rest = find(MainActivity.mMainFrame, RestTimerView.class);
        // After an exercise's last set the overlay names the next exercise instead of a set count.
        assertEquals("Kettlebell Swing", text(rest, R.id.sets_title));
        rest.findViewById(R.id.next_button).performClick();
        assertEquals("Kettlebell Swing", text(play, R.id.exercise_name));

        // paused by leaving, resumed later where it was
        play.findViewById(R.id.back_button).performClick();
        // The back button only asks; the positive button leaves, and the idle lets the transaction
        // remove the play fragment from the list.
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.play_leave_title), shadowOf(leave).getTitle().toString());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(1000);
        assertNull(find(list, WorkoutsPlayFragment.class));
        play = play(list, "Lower Body");
        // Replaying a workout with a paused attempt first shows a dialog, and its positive button
        // resumes at the exercise and set where play stopped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(500);
        assertEquals("Kettlebell Swing", text(play, R.id.exercise_name));
        assertEquals("Set 1 of 2", text(play, R.id.active_set_title));

        // full screen: the video over the app with the sets, back again
        play.findViewById(R.id.fullscreen_button).performClick();
        AppLauncher.idle(500);
        // Full screen is a separate fragment in the main frame with its own start button.
        WorkoutPlayFullscreenFragment full = find(MainActivity.mMainFrame, WorkoutPlayFullscreenFragment.class);
        assertNotNull(full.findViewById(R.id.start_button));
        // doSet looks up the start button from the window's root view rather than inside play, so
        // it still reaches a start button while full screen is on top.
        doSet(play);
        find(MainActivity.mMainFrame, RestTimerView.class).findViewById(R.id.next_button).performClick();
        full.findViewById(R.id.fullscreen_button).performClick();
        AppLauncher.idle(500);
        assertNull(find(MainActivity.mMainFrame, WorkoutPlayFullscreenFragment.class));
        assertTrue(play.findViewById(R.id.start_button).isShown());

        // Trace: the full-screen set was Kettlebell Swing set 1, this is set 2, then Hamstring
        // Stretch's two sets end the workout.
        doSet(play);
        find(MainActivity.mMainFrame, RestTimerView.class).findViewById(R.id.next_button).performClick();
        assertEquals("Hamstring Stretch", text(play, R.id.exercise_name));
        doSet(play);
        find(MainActivity.mMainFrame, RestTimerView.class).findViewById(R.id.next_button).performClick();
        doSet(play);

        // the summary, and the sets recorded as one attempt
        WorkoutFinishFragment finish = find(play, WorkoutFinishFragment.class);
        assertEquals("Lower Body", text(finish, R.id.workout_title));
        assertEquals("3", text(finish, R.id.exercises));
        // Six completed sets, two per exercise, all under attempt 1 even though the workout was
        // left and resumed between them.
        assertEquals(List.of("0007:1", "0007:1", "0006:1", "0006:1", "0011:1", "0011:1"), stats());
        // Preset index 1 is the one played here, and after playing it counts as an active workout.
        assertTrue(DataHelper.getInstance().getActiveWorkouts().contains(DataHelper.getInstance().getPresets().get(1)));
        finish.findViewById(R.id.finish_button).performClick();
        AppLauncher.idle(1000);
        assertNull(find(list, WorkoutsPlayFragment.class));
    }

    @Test
    public void attemptsAreNumberedOverAllWorkoutsAndTheLastOneFillsANewWorkout() throws Exception {
        MainActivity a = startWithUser("Ann");
        WorkoutsListFragment list = openWorkouts(a, R.id.preset_workouts);
        WorkoutsPlayFragment play = play(list, "Lower Body");
        // One set each of Lower Body and then Upper Body, leaving both. Their rows get attempts 1
        // and 2, so numbers run across workouts, not per workout.
        doSet(play);
        leave(play);
        play = play(list, "Upper Body");
        doSet(play);
        leave(play);
        // the paused attempt goes on under its number; stopped, then repeated under a new one with 20 reps
        play = play(list, "Lower Body");
        // Resuming keeps attempt 1, so this set is recorded as 0007:1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(500);
        doSet(play);
        // Stop ends the attempt early, and the summary counts only the one exercise with sets
        // done.
        play.findViewById(R.id.stop_button).performClick();
        WorkoutFinishFragment finish = find(play, WorkoutFinishFragment.class);
        assertEquals("1", text(finish, R.id.exercises));
        // Repeat starts a new attempt, numbered 3 after the two already used, and shows the sets
        // list again.
        finish.findViewById(R.id.repeat_button).performClick();
        AppLauncher.idle(500);
        ListView sets = play.findViewById(R.id.sets_list);
        // The first set's reps button opens the shared picker. Its button_8 gives the value that
        // later shows as 20 reps.
        sets.getChildAt(0).findViewById(R.id.button_reps).performClick();
        WorkoutsJobsTest.picker().findViewById(R.id.button_8).performClick();
        AppLauncher.idle(500);
        doSet(play);
        // Trace: Lower Body set (attempt 1), Upper Body set (2), resumed Lower Body set (1), and
        // the repeated set (3).
        assertEquals(List.of("0007:1", "0003:2", "0007:1", "0007:3"), stats());
        leave(play);

        // a new workout takes the squat's sets of its last attempt
        list = openWorkouts(a, R.id.my_workouts);
        // A new workout from My Workouts opens the editor inside the list fragment.
        list.findViewById(R.id.add_button).performClick();
        AppLauncher.idle(1000);
        WorkoutsEditFragment edit = find(list, WorkoutsEditFragment.class);
        EditText filter = (EditText) edit.findViewById(R.id.exercises_filter).findViewById(R.id.field);
        filter.setText("squat");
        // The editor action with IME_ACTION_DONE applies the filter as the keyboard's done key
        // would.
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        WorkoutsJobsTest.dragToStrip(a, edit, "Squat");
        assertEquals("Set 1 of 1", text(edit, R.id.set_title));
        // Squat gets one set of 20 reps, copied from its last attempt, not the preset's two sets.
        assertEquals("20 reps", text(edit, R.id.button_reps));
    }

    // calories over each exercise's whole time (heart rate, age, weight), 5 % off a minute of rest past a minute a set
    @Test
    public void finishCountsCaloriesOverTheExercisesTime() throws Exception {
        MainActivity a = startWithUser("Ann");
        WorkoutsPlayFragment play = play(openWorkouts(a, R.id.preset_workouts), "Lower Body");
        // 3 sets of 60 s every 180 s at 130 bpm: 7 minutes, 4 of them rest
        ProgressJobsTest.play(DataHelper.getInstance().getPresets().get(1), 0, 1, ProgressJobsTest.day(0), 3, 10, 10f, "K", 60, 180);
        // Stopping opens the summary for the sets the helper recorded. The expected 32.13 comes
        // from those minutes, the heart rate and the user's profile.
        play.findViewById(R.id.stop_button).performClick();
        assertEquals("32.13", text(find(play, WorkoutFinishFragment.class), R.id.calories));
    }

    // The full screen's timer ends when it is closed (issue 26, find 24)
    @Test
    public void closingTheFullScreenEndsItsTimer() throws Exception {
        WorkoutsPlayFragment play = play(openWorkouts(startWithUser("Ann"), R.id.preset_workouts), "Lower Body");
        // A snapshot of the threads taken beforehand, so only timers started by full screen are
        // counted. java.util.Timer names its threads "Timer-" followed by a number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        play.findViewById(R.id.fullscreen_button).performClick();
        AppLauncher.idle(500);
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                timers.add(thread);
            }
        }
        // At least one new timer must exist, or the loop below would pass with nothing checked.
        assertFalse(timers.isEmpty());
        find(MainActivity.mMainFrame, WorkoutPlayFullscreenFragment.class).findViewById(R.id.fullscreen_button).performClick();
        AppLauncher.idle(500);
        // the full screen's timer, and the pulse's while it was in full screen
        for (Thread timer : timers) {
            // Each timer gets up to 2 s to end after full screen closes. A thread still running
            // fails the test.
            timer.join(2000);
            assertFalse(timer.isAlive());
        }
    }

    // The pulse goes on while the sets move into full screen and back, and ends with the app's screen
    @Test
    public void thePulseGoesOnInFullScreenAndEndsWithTheApp() throws Exception {
        MainActivity a = startWithUser("Ann");
        WorkoutsListFragment list = openWorkouts(a, R.id.preset_workouts);
        WorkoutsPlayFragment play = play(list, "Lower Body");
        // Reflection reads the pulsating circle's private handler. A pending message 0 on it means
        // the pulse is still scheduled.
        Handler pulse = ReflectionHelpers.getField(play.findViewById(R.id.pulsating_circle), "timerHandler");
        play.findViewById(R.id.fullscreen_button).performClick();
        AppLauncher.idle(500);
        find(MainActivity.mMainFrame, WorkoutPlayFullscreenFragment.class).findViewById(R.id.fullscreen_button).performClick();
        AppLauncher.idle(500);
        assertTrue(pulses(pulse));
        // The shared activity controller takes the app through pause, stop and destroy. After that
        // the pulse must have stopped.
        WorkoutsJobsTest.sApp.pause().stop().destroy();
        assertFalse(pulses(pulse));
    }

    // True when the pulse's timer still ticks on its own thread
    private static boolean pulses(Handler pulse) throws InterruptedException {
        // Sleeps before and after idling the main looper, so a tick posted from another thread has
        // time to arrive and be queued again.
        Thread.sleep(200);
        AppLauncher.idle(0);
        Thread.sleep(300);
        return pulse.hasMessages(0);
    }

    static void leave(WorkoutsPlayFragment play) {
        // Back, then confirm, and the idle lets the play fragment be removed.
        play.findViewById(R.id.back_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(1000);
    }

    static WorkoutsPlayFragment play(WorkoutsListFragment list, String workout) {
        // The play button on the workout's row in the list. The idle lets the play fragment be
        // added before it is looked up.
        row(list, workout).findViewById(R.id.play_button).performClick();
        AppLauncher.idle(1000);
        return find(list, WorkoutsPlayFragment.class);
    }

    static void doSet(WorkoutsPlayFragment play) {
        // The first click starts the set and the second ends it. The idles let the set run, then
        // show the rest overlay or the summary.
        View start = play.getRootView().findViewById(R.id.start_button);
        start.performClick();
        AppLauncher.idle(1000);
        start.performClick();
        AppLauncher.idle(500);
    }

    // exercise number:attempt of each recorded set, in order
    static List<String> stats() {
        List<String> rows = new ArrayList<>();
        // Only completed sets, in insertion order by id. exercise_number is read as a string, so
        // leading zeros such as 0007 are kept.
        Cursor cursor = DatabaseHelper.getInstance(null).getReadableDatabase().rawQuery("SELECT exercise_number, attempt FROM stats WHERE completed = 1 ORDER BY id", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + ":" + cursor.getInt(1));
        }
        cursor.close();
        return rows;
    }
}
