/*
 * Tests the workout progress screens by writing completed sets straight into the stats table, then
 * opening the progress screen through the menu. The tests read the graph's first series, the sets
 * list, the share intents and the toasts. play records sets for whoever is the current user, so a
 * user switch between two play calls splits the sets between users. The static helpers below drive
 * menus, drop-downs, the calendar and view lookups, and MoreJobsTest imports several of them. Each
 * tap is followed by an idle call so queued UI work finishes before the next lookup.
 */
package com.zenlevio.imuscle.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenlevio.imuscle.AppLauncher.idle;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.startWithUser;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.SetStats;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DateUtils;
import com.zenlevio.imuscle.pickers.RepeatsPicker;
import com.zenlevio.imuscle.views.CalendarView;
import com.zenlevio.imuscle.views.GraphView;
import com.zenlevio.imuscle.views.PopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Workout progress (issue 12, jobs 1-3): graphs, editing and sharing of the sets recorded by playing a workout. */
@RunWith(RobolectricTestRunner.class)
public class ProgressJobsTest {

    @Test
    public void graphsOfAWorkoutForAPeriodAndAnExercise() throws Exception {
        MainActivity a = startWithUser("Ann");
        Workout upper = DataHelper.getInstance().getPresets().get(0);
        // With the default timing, 3 sets of 10 reps at 20 kg give 600 kg, about 1322.8 lb, in 3
        // working minutes: 440.92 lb/min for each exercise and 881.85 for both. At 22.5 kg, today
        // gives 496.04 each and 992.08 for both.
        play(upper, 0, 1, day(-1), 3, 10, 20f, "K");
        play(upper, 1, 1, day(-1), 3, 10, 20f, "K");
        play(upper, 0, 2, day(0), 3, 10, 22.5f, "K");
        play(upper, 1, 2, day(0), 3, 10, 22.5f, "K");
        open(a, R.id.progress_group, R.id.progress_workouts);

        assertEquals("Workout Progress", text(a, R.id.nav_title));
        assertEquals("Upper Body", text(a, R.id.workouts_button));
        assertEquals("All Exercises", text(a, R.id.exercises_button));
        assertEquals("Last 14 days", text(a, R.id.period_button));
        GraphView graph = (GraphView) a.findViewById(R.id.graph_view);
        // strength, lb/min: both exercises, yesterday and today
        assertValues(graph, 881.85f, 992.08f);

        a.findViewById(R.id.exercises_button).performClick();
        // Row 0 is All Exercises, so row 2 picks the preset's second exercise, Biceps Curl.
        choose(2);
        assertEquals("Biceps Curl", text(a, R.id.exercises_button));
        assertValues(graph, 440.92f, 496.04f);
        a.findViewById(R.id.period_button).performClick();
        // Choosing the Today period resets the exercise choice to All Exercises, as the next
        // assertion checks.
        choose(0);
        assertEquals("Today", text(a, R.id.period_button));
        assertEquals("All Exercises", text(a, R.id.exercises_button));
        assertValues(graph, 992.08f);

        a.findViewById(R.id.endurance_button).performClick();
        // Endurance: 22.5 kg is 49.6 lb against the user's 130 lb, times 10, about 3.82 for each
        // exercise and 7.63 for both.
        assertValues(graph, 7.63f);
        a.findViewById(R.id.calories_button).performClick();
        // Calories: 4.8317 a minute, by the formula in the calories test below, over 5 minutes per
        // exercise (the last set ends at 300 s) gives 24.16 each and 48.32 for both; the unit
        // toggle is hidden for calories.
        assertValues(graph, 48.32f);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.weight_type_button).getVisibility());

        a.findViewById(R.id.strength_button).performClick();
        a.findViewById(R.id.weight_type_button).performClick();
        assertEquals("kg", text(a, R.id.weight_type_button));
        // In kilograms, each exercise today is 675 kg in 3 minutes, 225 kg/min, so both together
        // give 450.
        assertValues(graph, 450f);
    }

    @Test
    public void editTheSetsOfAnAttemptPickedByDate() throws Exception {
        MainActivity a = startWithUser("Ann");
        Workout upper = DataHelper.getInstance().getPresets().get(0);
        // Yesterday holds exercise 0 under attempt 1; today holds exercises 1 and 2 of the same
        // workout under attempt 2.
        play(upper, 0, 1, day(-1), 2, 10, 40f, "K");
        play(upper, 1, 2, day(0), 3, 10, 12.5f, "K");
        play(upper, 2, 2, day(0), 2, 12, 8f, "K");
        open(a, R.id.progress_group, R.id.progress_workouts);
        ((RadioGroup) a.findViewById(R.id.progress_type)).getChildAt(1).performClick();
        idle(500);

        // the last day opens with its attempt and exercises
        assertTrue(text(a, R.id.attempts_button).endsWith(" - 10:00"));
        assertEquals(List.of("Biceps Curl", "Triceps Extension"), strip(a));
        ListView sets = (ListView) a.findViewById(R.id.sets_list);
        // The list shows the sets of the first exercise in the strip: three rows of 12.5, not the
        // two rows of 8 that belong to the next exercise.
        assertEquals(3, sets.getChildCount());
        assertEquals("12.5", text(sets.getChildAt(0), R.id.button_weight));

        sets.getChildAt(0).findViewById(R.id.button_reps).performClick();
        idle(500);
        // The repeats picker opens in the main frame, and find takes the one that is shown.
        RepeatsPicker picker = find(MainActivity.mMainFrame, RepeatsPicker.class);
        picker.findViewById(R.id.button_8).performClick();
        idle(500);
        assertEquals("20 reps", text(sets.getChildAt(0), R.id.button_reps));
        sets.getChildAt(2).findViewById(R.id.button_delete).performClick();
        // Deleting asks for confirmation first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(2, sets.getChildCount());
        // Read in the order the sets were saved, the table holds the edited first set at 20 reps
        // and one untouched set of 10, so both the edit and the deletion were written.
        assertEquals(List.of(20, 10), repeats(upper, 1));

        // another day in the calendar: its attempt and its own exercises
        a.findViewById(R.id.calendar_button).performClick();
        idle(500);
        tapDay(day(-1));
        assertEquals(List.of("Bench Press"), strip(a));
        assertEquals(2, sets.getChildCount());
        assertEquals("40", text(sets.getChildAt(0), R.id.button_weight));
    }

    // a workout left without sets, picked after another one: no attempt and none of the other's sets
    @Test
    public void aWorkoutWhoseSetsAreDeletedShowsTheHint() throws Exception {
        MainActivity a = startWithUser("Ann");
        // Preset 0 gets one set today and preset 1 gets two sets yesterday, both for the same
        // user.
        play(DataHelper.getInstance().getPresets().get(0), 0, 1, day(0), 1, 10, 20f, "K");
        play(DataHelper.getInstance().getPresets().get(1), 0, 2, day(-1), 2, 10, 20f, "K");
        open(a, R.id.progress_group, R.id.progress_workouts);
        ((RadioGroup) a.findViewById(R.id.progress_type)).getChildAt(1).performClick();
        idle(500);
        assertEquals("Upper Body", text(a, R.id.workouts_button));
        ListView sets = (ListView) a.findViewById(R.id.sets_list);
        // Deleting the only set leaves preset 0 with no recorded sets.
        sets.getChildAt(0).findViewById(R.id.button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        a.findViewById(R.id.workouts_button).performClick();
        // Picking the other workout fills the list with its two sets, so going back must clear
        // them rather than keep them.
        choose(1);
        assertEquals(2, sets.getChildCount());
        a.findViewById(R.id.workouts_button).performClick();
        choose(0);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.attempts_button).getVisibility());
        assertEquals(View.INVISIBLE, sets.getVisibility());
        assertTrue(((View) sets.getParent().getParent()).findViewById(R.id.hint_frame).isShown());
    }

    @Test
    public void shareTheGraphByMailWhileTwitterAndFacebookFail() throws Exception {
        MainActivity a = startWithUser("Ann");
        play(DataHelper.getInstance().getPresets().get(0), 0, 1, day(0), 3, 10, 20f, "K");
        open(a, R.id.progress_group, R.id.progress_workouts);

        // share opens the share menu and taps one target.
        share(a, R.id.mail_button);
        // The mail target starts a chooser, so the send intent is its EXTRA_INTENT extra.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Ann's Strength progress in iMuscle 2", send.getStringExtra(Intent.EXTRA_TEXT));
        // The attached stream is a file path; the graph must have been written there as a
        // non-empty PNG.
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);

        share(a, R.id.twitter_button);
        assertEquals("Sending failed.", ShadowToast.getTextOfLatestToast());
        // The reset stops the second check from passing on the toast left by the first.
        ShadowToast.reset();
        share(a, R.id.facebook_button);
        assertEquals("Sending failed.", ShadowToast.getTextOfLatestToast());
    }

    // The rules of the graphs: strength from tonnage per working minute less long rests, endurance from the
    // heaviest set against the user's weight, calories from heart rate, age, weight and the exercise's time
    @Test
    public void graphValuesComeFromTheRecordedSets() throws Exception {
        MainActivity a = startWithUser("Ann");
        Workout upper = DataHelper.getInstance().getPresets().get(0);
        // pounds; two quick 10 s sets (time taken as 5 s a rep); 3 sets with 2 min rests (120 s over 1 min a set)
        play(upper, 0, 1, day(-2), 2, 10, 100f, "P");
        // Exercise 1 records 10 s sets started every 130 s, in kilograms; exercise 2, a day later,
        // records 60 s sets started every 180 s.
        play(upper, 1, 1, day(-2), 2, 10, 10f, "K", 10, 130);
        play(upper, 2, 1, day(-1), 3, 10, 10f, "K", 60, 180);
        open(a, R.id.progress_group, R.id.progress_workouts);
        GraphView graph = (GraphView) a.findViewById(R.id.graph_view);
        a.findViewById(R.id.exercises_button).performClick();
        // Rows 1 to 3 pick exercises 0 to 2, since row 0 is All Exercises.
        choose(1);
        // 2000 lb in 120 s of work: 1000 lb/min
        assertValues(graph, 1000f);
        a.findViewById(R.id.exercises_button).performClick();
        choose(2);
        // 200 kg = 440.9 lb in 20 reps x 5 s
        assertValues(graph, 264.55f);
        a.findViewById(R.id.exercises_button).performClick();
        choose(3);
        // rest 240 s is 60 s over the allowance: 5 % a second takes it all, the least value is 1
        assertValues(graph, 1f);
        a.findViewById(R.id.endurance_button).performClick();
        // 10 kg = 22.05 lb against the user's 130 lb, times 10
        assertValues(graph, 1.70f);

        // calories: 25 year old man of 130 lb at 130 bpm, (0.2017 age - 0.09036 lb + 0.6309 bpm - 55.0969) / 4.184
        // a minute over the whole exercise, 7 minutes here, less 5 % for each minute of rest past a minute a set:
        // 4 minutes of rest for 3 sets
        a.findViewById(R.id.calories_button).performClick();
        // 4.8317 kcal a minute for 7 minutes is 33.82; one minute of rest past the allowance takes
        // off 5 %, leaving 32.13.
        assertValues(graph, 32.13f);
        a.findViewById(R.id.exercises_button).performClick();
        choose(0);
        // all exercises, a day each: whole minutes, 3 and 2 (140 s), with no rest past a minute a set, then 7
        assertValues(graph, 24.16f, 32.13f);
    }

    // The periods: today, yesterday, the last 7, 14 or 30 days, all history; days without sets are left out
    @Test
    public void periodsTakeTheSetsOfTheirDays() throws Exception {
        MainActivity a = startWithUser("Ann");
        Workout upper = DataHelper.getInstance().getPresets().get(0);
        int[] days = { 0, -1, -7, -8, -20, -45 };
        for (int i = 0; i < days.length; i++) {
            // Set i weighs (i + 1) times 13 lb, given in kilograms, with 1 rep on its own day and
            // attempt.
            play(upper, 0, i + 1, day(days[i]), 1, 1, (i + 1) * 13 / 2.2046225f, "K");
        }
        open(a, R.id.progress_group, R.id.progress_workouts);
        a.findViewById(R.id.endurance_button).performClick();
        GraphView graph = (GraphView) a.findViewById(R.id.graph_view);
        // endurance of a set of (i + 1) * 13 lb is i + 1: the values name the days, oldest first
        float[][] expected = { { 1 }, { 2 }, { 3, 2, 1 }, { 4, 3, 2, 1 }, { 5, 4, 3, 2, 1 }, { 6, 5, 4, 3, 2, 1 } };
        String[] titles = { "Today", "Yesterday", "Last 7 days", "Last 14 days", "Last 30 days", "All History" };
        // Periods are chosen by row, in the same order as the titles.
        for (int period = 0; period < 6; period++) {
            a.findViewById(R.id.period_button).performClick();
            choose(period);
            assertEquals(titles[period], text(a, R.id.period_button));
            assertValues(graph, expected[period]);
        }
    }

    // A progress screen left behind leaves the user events; the one shown follows them (issue 26, finds 42 and 54)
    @Test
    public void aProgressScreenLeftBehindLeavesTheUserEvents() throws Exception {
        // The first switch below moves from the first user to the second, so preset 0's set
        // belongs to the first user and preset 1's set to the second.
        MainActivity a = startWithUser("Ann", "Bea");
        play(DataHelper.getInstance().getPresets().get(0), 0, 1, day(0), 1, 10, 20f, "K");
        switchUser(a);
        play(DataHelper.getInstance().getPresets().get(1), 0, 2, day(0), 1, 10, 20f, "K");
        open(a, R.id.progress_group, R.id.progress_workouts);
        // Keeps the workouts button of this first screen, which is replaced when help and then
        // progress are opened again.
        TextView left = a.findViewById(R.id.workouts_button);
        open(a, R.id.more_group, R.id.help);
        open(a, R.id.progress_group, R.id.progress_workouts);
        assertEquals("Lower Body", text(a, R.id.workouts_button));

        switchUser(a);
        // Back on the first user, the shown screen follows the switch to Upper Body while the
        // replaced screen stays at Lower Body, no longer updated.
        assertEquals("Upper Body", text(a, R.id.workouts_button));
        assertEquals("Lower Body", left.getText().toString());
    }

    /* helpers shared by the issue 12 job tests */

    // Menu > group > item, as tapped (the open group closes, the group opens and selects its last item), then
    // the menu is closed if it is still open
    static void open(MainActivity a, int group, int item) {
        // Each idle gives the menu and group animations time to finish before the next view is
        // looked up.
        a.findViewById(R.id.menu_button).performClick();
        idle(1000);
        a.findViewById(group).performClick();
        idle(2500);
        a.findViewById(item).performClick();
        idle(1000);
        // A left margin of 0 on the left frame means the menu is still open.
        if (((ViewGroup.MarginLayoutParams) a.findViewById(R.id.left_frame).getLayoutParams()).leftMargin == 0) {
            a.findViewById(R.id.menu_button).performClick();
            idle(1000);
        }
    }

    // Profile > switch user > the other user
    static void switchUser(MainActivity a) {
        // The profile panel is opened and, after the switch, closed again with the same button.
        a.findViewById(R.id.profile_button).performClick();
        idle(1000);
        a.findViewById(R.id.switch_user).performClick();
        idle(1000);
        ((ViewGroup) a.findViewById(R.id.users_list)).getChildAt(0).performClick();
        idle(1500);
        a.findViewById(R.id.profile_button).performClick();
        idle(1000);
    }

    static Date day(int offset) {
        // Midnight of today moved by offset days, plus 10 hours: day(-1) is yesterday at 10:00.
        // This keeps each set inside its day and gives the 10:00 shown as the attempt time.
        return new Date(DateUtils.addDays(DateUtils.truncate(new Date()), offset).getTime() + 10 * 3600000L);
    }

    static void play(Workout workout, int exercise, int attempt, Date start, int sets, int reps, float weight, String type) {
        // Defaults: sets of 60 s started every 120 s, so each rest lasts 60 s.
        play(workout, exercise, attempt, start, sets, reps, weight, type, 60, 120);
    }

    // Sets recorded as the play screen records them: one completed stats row a set, for the current user
    static void play(Workout workout, int exercise, int attempt, Date start, int sets, int reps, float weight, String type, int seconds, int every) {
        WorkoutExercise workoutExercise = workout.getExercises().get(exercise);
        // Set i starts at start plus i times every seconds and ends seconds later; with every at
        // 120 and seconds at 60, three sets start at 0, 120 and 240 s, and the last ends at 300 s.
        for (int i = 0; i < sets; i++) {
            // Each set gets its own SetStats row on the writable database, and save writes it.
            SetStats set = new SetStats(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
            set.userID = DataHelper.getInstance().getCurrentUser().identifier;
            set.workoutID = workout.identifier;
            set.exerciseID = workoutExercise.identifier;
            set.exerciseNumber = workoutExercise.exercise.number;
            set.attempt = attempt;
            set.repeats = reps;
            set.weight = weight;
            set.weightType = type;
            // A fixed heart rate of 130 bpm, which the calories graph uses.
            set.heart = 130;
            set.startTime = new Date(start.getTime() + i * every * 1000L);
            set.endTime = new Date(set.startTime.getTime() + seconds * 1000L);
            set.isCompleted = true;
            set.save();
        }
    }

    // Taps a row of the drop-down list that is open
    static void choose(int index) {
        // The open drop-down is the latest popup window, and its content is the list.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // idle lets the list lay out its rows before they are read.
        idle(100);
        // The child index is the position minus the first visible position, so the row must be
        // laid out; the position also serves as the item id.
        list.performItemClick(list.getChildAt(index - list.getFirstVisiblePosition()), index, index);
        idle(300);
    }

    // Taps a day in the calendar that is shown, then beside the calendar to close it
    static void tapDay(Date date) {
        // Day cells are tagged with their midnight date, so the date is truncated to match, since
        // Date equality compares milliseconds.
        View day = tagged(MainActivity.mMainFrame, DateUtils.truncate(date));
        if (day == null) {
            // A day missing from the shown month is looked for once in the previous month, so only
            // dates up to a month back can be reached.
            find(MainActivity.mMainFrame, CalendarView.class).findViewById(R.id.prev_month).performClick();
            day = tagged(MainActivity.mMainFrame, DateUtils.truncate(date));
        }
        day.performClick();
        // Tapping the popup backdrop closes the calendar.
        find(MainActivity.mMainFrame, PopupView.class).performClick();
        idle(500);
    }

    static void share(MainActivity a, int button) {
        a.findViewById(R.id.share_button).performClick();
        idle(1000);
        a.findViewById(button).performClick();
        idle(1000);
    }

    static void assertValues(GraphView graph, float... expected) {
        // idle lets the graph take up the last change before its values are read; only series 0 is
        // compared, within 0.01, and each failure message prints the actual values.
        idle(100);
        List<Number> values = graph.getValues(0);
        assertEquals("values " + values, expected.length, values.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("values " + values, expected[i], values.get(i).floatValue(), 0.01f);
        }
    }

    static String text(View parent, int id) {
        // A missing id causes a NullPointerException, and a view that is not a TextView causes a
        // ClassCastException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(MainActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, and the first shown instance wins; a view is skipped unless it and
        // all its ancestors are visible.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View tagged(View view, Object tag) {
        // equals is called on the argument, so tag must not be null, and views without a tag never
        // match.
        if (tag.equals(view.getTag()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> strip(MainActivity a) {
        List<String> names = new ArrayList<String>();
        // The exercise strip is the first child of the workout_exercises container, and each
        // item's title is read in order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.workout_exercises)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            names.add(text(strip.getChildAt(i), R.id.item_title));
        }
        return names;
    }

    private static List<Integer> repeats(Workout workout, int exercise) {
        List<Integer> repeats = new ArrayList<Integer>();
        // The numeric ids are joined into the query, and ORDER BY id returns the sets in the order
        // they were saved.
        android.database.Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "SELECT repeats FROM stats WHERE exercise_id = " + workout.getExercises().get(exercise).identifier
                        + " AND user_id = " + DataHelper.getInstance().getCurrentUser().identifier + " ORDER BY id", null);
        while (cursor.moveToNext()) {
            repeats.add(cursor.getInt(0));
        }
        cursor.close();
        return repeats;
    }
}
