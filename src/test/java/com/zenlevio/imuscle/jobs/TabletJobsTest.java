/*
 * Runs the app in Robolectric on tablet screen qualifiers, landscape for the class and portrait
 * for chosen tests or after rotate(), and drives one job in each area through MainActivity's
 * views. launch() resets users and preferences, paces frames and stubs media before it starts the
 * activity. Every action is followed by idle() so that animations and popovers settle before the
 * checks. Lookups all search the decor view: tap and shown by text, find by type, text and byId by
 * id. margin() reads a left margin to tell a fixed side menu from one slid off the screen, and
 * inPopover() checks a fixed chain of four parents.
 */
package com.zenlevio.imuscle.jobs;

import static com.zenlevio.imuscle.AppLauncher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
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
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.DataPack;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.BodyStats;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.fragments.SettingsFragment;
import com.zenlevio.imuscle.fragments.WorkoutsEditFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DateUtils;
import com.zenlevio.imuscle.pickers.RepeatsPicker;
import com.zenlevio.imuscle.pickers.WeightPicker;
import com.zenlevio.imuscle.views.AddUserHintView;
import com.zenlevio.imuscle.views.BodyTrackerGraphPopupView;
import com.zenlevio.imuscle.views.ExerciseView;
import com.zenlevio.imuscle.views.GraphView;
import com.zenlevio.imuscle.views.MusclesIndexView;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.views.tablets.ExercisesFilterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The app on a large screen (issue 13): the tablet start and one job of each area, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletJobsTest.LAND)
public class TabletJobsTest {
    static final String LAND = "sw800dp-w1280dp-h800dp-land";
    static final String PORT = "sw800dp-w800dp-h1280dp-port";

    // First run in landscape: the side menu is fixed and the add-user form opens in it; after a turn to portrait
    // the menu slides in and out with the menu button
    @Test
    public void startShowsTheSideMenuAndTheMenuButtonWorksAfterTurning() throws Exception {
        // true marks the first run, which is why the add-user hint and form appear on their own.
        ActivityController<MainActivity> controller = launch(true);
        MainActivity a = controller.get();
        View left = a.findViewById(R.id.left_frame);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.splash_frame).getVisibility());
        assertEquals(17, DataHelper.getInstance().getMuscles().size());
        assertTrue(a.findViewById(R.id.plus).isShown());
        assertTrue(a.findViewById(R.id.muscles_group).isShown());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menu_button).getVisibility());
        // In landscape the content sits beside the fixed menu, so its left margin equals the
        // menu's width.
        assertEquals(left.getWidth(), margin(a.findViewById(R.id.content_frame)));
        // find returns null when no such view exists, so assertNotNull and assertNull test
        // presence.
        assertNotNull(find(a, AddUserHintView.class));
        assertTrue(a.findViewById(R.id.edit_frame).isShown());

        a.findViewById(R.id.edit_frame).findViewById(R.id.cancel).performClick();
        idle(1000);
        assertNull(find(a, AddUserHintView.class));

        // In portrait the menu leaves the screen: its left margin becomes minus its own width, and
        // the menu button appears.
        rotate(controller, PORT);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_button).getVisibility());
        assertEquals(-left.getWidth(), margin(left));
        // Each press of the menu button toggles the margin between 0 (in view) and minus the width
        // (off screen).
        a.findViewById(R.id.menu_button).performClick();
        idle(1000);
        assertEquals(0, margin(left));
        a.findViewById(R.id.menu_button).performClick();
        idle(1000);
        assertEquals(-left.getWidth(), margin(left));

        // Turning back to landscape must fix the menu in view again, whatever state the portrait
        // toggling left it in.
        rotate(controller, LAND);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menu_button).getVisibility());
        assertEquals(0, margin(left));
    }

    @Test
    public void withoutTheDataPackTheSplashMakesWayForTheDownload() throws Exception {
        // This test needs the no-pack launch, so it resets users and pauses the choreographer
        // itself instead of using launch().
        UsersJobsTest.fresh();
        ShadowChoreographer.setPaused(true);
        MainActivity a = AppLauncher.launch(false).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Once the download starts, the plain progress bar gives way to the download progress.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.downloading_progress).getVisibility());

        AppLauncher.sDownloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        idle(100);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.download_pack_error), shadowOf(error).getMessage().toString());
    }

    // The pack arrives while the app waits for it (the downloader reports it complete): the model loads
    @Test
    public void aCompletedDownloadLoadsTheModel() throws Exception {
        UsersJobsTest.fresh();
        MainActivity a = AppLauncher.launch(false).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The pack is installed before completion is reported, so the load that follows finds it.
        DataPack.install(a);
        // Completion is delivered by calling the activity's IDownloaderClient callback directly.
        a.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        AppLauncher.waitFor(a, R.id.splash_frame);
        assertEquals(17, DataHelper.getInstance().getMuscles().size());
    }

    @Test
    public void addAUserInTheSidePanel() throws Exception {
        // false is not a first run, so no add-user form opens until addUser asks for it.
        MainActivity a = launch(false).get();
        addUser(a, "Ann");
        assertEquals("Ann", DataHelper.getInstance().getCurrentUser().name);
        assertEquals(View.GONE, a.findViewById(R.id.edit_frame).getVisibility());
        assertTrue(shown(a, "Ann"));
    }

    // In portrait the menu slides in for the index and goes once a muscle is picked
    @Test
    @Config(qualifiers = PORT)
    public void musclesIndexInItsPopupThenAMusclesExercises() throws Exception {
        MainActivity a = launch(false).get();
        // In portrait the menu must slide in before the index button in it can be pressed.
        a.findViewById(R.id.menu_button).performClick();
        idle(1000);
        a.findViewById(R.id.by_list).performClick();
        idle(1000);
        MusclesIndexView index = find(a, MusclesIndexView.class);
        assertTrue(inPopover(index));

        // Picking a muscle must close the index popover and slide the menu back off screen, to
        // minus its width.
        tap(a, "Biceps Brachii");
        idle(2000);
        assertNull(find(a, MusclesIndexView.class));
        assertEquals(-a.findViewById(R.id.left_frame).getWidth(), margin(a.findViewById(R.id.left_frame)));
        assertTrue(shown(a, "Exercises for Biceps Brachii"));

        tap(a, "Biceps Curl");
        idle(2000);
        // text(a, id) picks the shown title, because several views can carry R.id.title.
        assertEquals("Biceps Curl", text(a, R.id.title));
        assertTrue(shown(a, "Add to Workout"));
    }

    @Test
    public void exercisesFilteredWithTheTabletFilter() throws Exception {
        MainActivity a = launch(false).get();
        a.findViewById(R.id.exercises_group).performClick();
        idle(2000);
        ExercisesFilterView filter = find(a, ExercisesFilterView.class);
        // Before any filter the grid shows every exercise, 12 in the test data.
        assertEquals(12, grid(a).size());

        // The first tap opens the area choices and the second picks Arms, leaving the two arm
        // exercises.
        tap(a, "Area - All");
        tap(a, "Arms");
        idle(100);
        assertEquals(List.of("Biceps Curl", "Triceps Extension"), grid(a));
        EditText search = (EditText) filter.findViewById(R.id.field);
        search.setText("curl");
        // onEditorAction with IME_ACTION_DONE runs the search as the keyboard's done key would,
        // narrowing the list to names matching "curl".
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(100);
        assertEquals(List.of("Biceps Curl"), grid(a));
    }

    @Test
    public void workoutCreatedAndItsSetsEditedInThePopovers() throws Exception {
        MainActivity a = launch(false).get();
        addUser(a, "Ann");
        a.findViewById(R.id.workouts_group).performClick();
        idle(2000);
        a.findViewById(R.id.my_workouts).performClick();
        idle(2000);
        a.findViewById(R.id.add_button).performClick();
        idle(1000);
        WorkoutsEditFragment edit = find(a, WorkoutsEditFragment.class);
        assertEquals("Add Custom Workout", text(edit, R.id.title));
        ((EditText) edit.findViewById(R.id.workout_name)).setText("Monday");
        // Dropping an exercise on the strip adds it with its sets; the strip then shows the first
        // of three.
        dragToStrip(a, edit, "Biceps Curl");
        assertEquals("Set 1 of 3", text(edit, R.id.set_title));

        edit.findViewById(R.id.button_reps).performClick();
        idle(1000);
        assertTrue(inPopover(find(a, RepeatsPicker.class)));
        // Tapping a value in the repeats picker closes its popover, which the next check requires.
        tap(a, "12");
        idle(1000);
        assertNull(find(a, RepeatsPicker.class));
        edit.findViewById(R.id.button_weight).performClick();
        idle(1000);
        WeightPicker weights = find(a, WeightPicker.class);
        ((EditText) weights.findViewById(R.id.custom_field)).setText("20");
        // The weight picker takes a typed value only through its done button.
        weights.findViewById(R.id.done_button).performClick();
        idle(1000);
        assertNull(find(a, WeightPicker.class));
        assertEquals("12 reps", text(edit, R.id.button_reps));
        edit.findViewById(R.id.done_button).performClick();
        idle(1000);

        // After a fresh launch the saved workout is expected first in the list.
        Workout saved = DataHelper.getInstance().getWorkouts().get(0);
        assertEquals("Monday", saved.name);
        Set set = saved.getExercises().get(0).getSets().get(0);
        assertEquals(12, (int) set.repeats);
        assertEquals(20f, set.weight.floatValue(), 0);
        // Only the first set was edited; the exercise still holds all three sets.
        assertEquals(3, saved.getExercises().get(0).getSets().size());
    }

    // The weight graph's point opens its popover with the day's weight, lean mass and body fat
    @Test
    public void bodyTrackerResultsWithTheGraphPopover() throws Exception {
        MainActivity a = launch(false).get();
        addUser(a, "Ann");
        // One entry a week ago and one today, so the graph's values come in date order: 180, then
        // 175.
        track(-7, 180f, 36f);
        track(0, 175f, 34f);
        a.findViewById(R.id.progress_group).performClick();
        idle(2000);
        a.findViewById(R.id.body_tracker).performClick();
        idle(2000);
        a.findViewById(R.id.results_button).performClick();
        idle(1000);
        assertFalse(a.findViewById(R.id.track_hint).isShown());
        GraphView graph = (GraphView) a.findViewById(R.id.graph_view);
        assertEquals(List.of(180f, 175f), floats(graph.getValues(0)));

        // getPointForPosition(1) is the second point, today's 175.
        Point point = graph.getPointForPosition(1);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same spot make a tap on that point.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle(1000);
        BodyTrackerGraphPopupView popup = find(a, BodyTrackerGraphPopupView.class);
        assertTrue(inPopover(popup));
        // The popover shows the weight with two decimals and its unit.
        assertEquals("175.00lb", text(popup, R.id.weight));

        // no stale title over the muscle model
        find(a, PopupView.class).performClick();
        idle(1000);
        a.findViewById(R.id.muscles_group).performClick();
        idle(2000);
        assertFalse(shown(a, "Body Tracker"));
    }

    @Test
    public void settingsInTheirPopup() throws Exception {
        MainActivity a = launch(false).get();
        a.findViewById(R.id.more_group).performClick();
        idle(2000);
        a.findViewById(R.id.settings).performClick();
        idle(1000);
        SettingsFragment settings = find(a, SettingsFragment.class);
        assertTrue(inPopover(settings));
        // In the popover, the settings show the kettlebells option and hide their back button.
        assertTrue(settings.findViewById(R.id.kettlebells).isShown());
        assertFalse(settings.findViewById(R.id.back_button).isShown());

        settings.findViewById(R.id.sets_button).performClick();
        // The sets button opens a PopupWindow whose content is a ListView of counts.
        ListView values = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The item at position 3 (passed as both position and id) must store 4 sets.
        values.performItemClick(null, 3, 3);
        // The 3 here is only getInt's fallback for a missing key; the assertion needs the stored
        // 4.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(a).getInt("default_number_of_sets", 3));
        assertEquals("4", text(settings, R.id.sets_button));

        find(a, PopupView.class).performClick();
        idle(1000);
        assertNull(find(a, SettingsFragment.class));
    }

    static ActivityController<MainActivity> launch(boolean firstRun) throws Exception {
        UsersJobsTest.fresh();
        // show_tour false keeps the tour out of every test; first_run decides whether the add-user
        // form opens at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_tour", false).putBoolean("first_run", firstRun).commit();
        // frames come at the display's rate, as on a device (a shown PopupView lays itself out again every frame)
        ShadowChoreographer.setPaused(true);
        // Every media source reports a duration of 1000 ms and no preparation delay, so players
        // the app creates can prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The launch always has the data pack; the first-run flag travels only through the
        // preference set above.
        ActivityController<MainActivity> controller = AppLauncher.launch(true);
        idle(3000);
        return controller;
    }

    // A turn of the device: the activity handles it (configChanges) in onConfigurationChanged
    static void rotate(ActivityController<MainActivity> controller, String qualifiers) {
        // setQualifiers changes the configuration, and configurationChange delivers it to the
        // running activity without recreating it.
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        idle(3000);
    }

    // The profile of no user opens the add-user form in the side panel
    static void addUser(MainActivity a, String name) {
        ((ViewGroup) a.findViewById(R.id.profile_frame)).getChildAt(0).findViewById(R.id.profile_frame).performClick();
        // The click above goes to the inner view with id profile_frame, inside the outer frame's
        // first child; the idle lets the form open before its fields are read.
        idle(1500);
        View form = a.findViewById(R.id.edit_frame);
        ((EditText) form.findViewById(R.id.name)).setText(name);
        form.findViewById(R.id.save).performClick();
        // The test idles after saving, since the form closes and the new user's name is checked by
        // the callers.
        idle(1500);
    }

    private static void track(int day, float weight, float waist) {
        // The stats row is written straight to the database, not through the screens, and takes
        // the current user's id, so addUser must come first.
        BodyStats stats = new BodyStats(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
        stats.userID = DataHelper.getInstance().getCurrentUser().identifier;
        stats.weight = weight;
        stats.weightType = "P";
        // The date is cut to the day's start and then shifted, so -7 gives the same day a week
        // earlier.
        stats.date = DateUtils.addDays(DateUtils.truncate(new Date()), day);
        stats.waist = waist;
        stats.save();
    }

    // Long-press the grid tile, then the drag the system runs, dropped at the strip's end
    private static void dragToStrip(MainActivity a, WorkoutsEditFragment edit, String exercise) {
        AdapterView<?> grid = edit.findViewById(R.id.workout_exercises_list);
        // The tile is taken by the index of its name in grid(a), which assumes the grid's children
        // follow that same order.
        View tile = grid.getChildAt(grid(a).indexOf(exercise));
        long now = SystemClock.uptimeMillis();
        // Pressing 5 pixels inside the tile and idling 1000 ms lets the long-press fire; the
        // cancel then ends the touch without a click.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tile.getLeft() + 5, tile.getTop() + 5, 0));
        idle(1000);
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_CANCEL, tile.getLeft() + 5, tile.getTop() + 5, 0));
        View strip = edit.findViewById(R.id.workout_exercises);
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        // One pixel inside the strip's right edge and halfway down, so the drop lands at the end
        // of the strip.
        float x = at[0] + strip.getWidth() - 1;
        float y = at[1] + strip.getHeight() / 2;
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // Only the location and drop events carry coordinates; start and end pass 0.
            boolean located = action == DragEvent.ACTION_DRAG_LOCATION || action == DragEvent.ACTION_DROP;
            // The last argument is the drag result, true only on the ended event, marking the drop
            // as accepted.
            a.getWindow().getDecorView().dispatchDragEvent(DragEvent.obtain(action, located ? x : 0, located ? y : 0, 0, 0, 0, null, null, null, null, null, action == DragEvent.ACTION_DRAG_ENDED));
        }
        idle(1000);
    }

    // The names on the shown grid's tiles
    private static List<String> grid(MainActivity a) {
        List<String> names = new ArrayList<>();
        collect(a.getWindow().getDecorView(), names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        // Only shown ExerciseViews placed directly in an AdapterView count as grid tiles, so
        // exercise views elsewhere are skipped and a matched tile's children are not searched.
        if (view instanceof ExerciseView && view.isShown() && view.getParent() instanceof AdapterView) {
            names.add(((ExerciseView) view).getExercise().name);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    // A tap on the shown text: its clickable view, or its row in a list
    private static void tap(MainActivity a, String text) {
        // ModelJobsTest.text finds the view showing this text in the window.
        View view = ModelJobsTest.text(a.getWindow().getDecorView(), text);
        // Climbs from the text until it reaches a clickable view or a direct child of an
        // AdapterView.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // A clickable view is clicked even if it is also a list row; only non-clickable rows go
        // through the list's item click.
        if (view.isClickable()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // The row's position is passed as both position and id.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, position);
        }
        idle(100);
    }

    private static boolean shown(MainActivity a, String text) {
        return ModelJobsTest.text(a.getWindow().getDecorView(), text) != null;
    }

    private static <T extends View> T find(MainActivity a, Class<T> type) {
        return ProgressJobsTest.find(a.getWindow().getDecorView(), type);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity a, int id) {
        View view = byId(a.getWindow().getDecorView(), id);
        return ((TextView) view).getText().toString();
    }

    // The shown view with this id (the tablet screens carry their own titles)
    private static View byId(View view, int id) {
        // isShown() requires every ancestor to be visible too, so copies on hidden screens are
        // passed over and the first shown match in depth-first order wins.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byId(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Shown in a tablet popover: PopupView > main_popup_frame > popup_frame > content_frame > the view
    private static boolean inPopover(View view) {
        // Climbs four parents (content_frame, popup_frame, main_popup_frame, PopupView), so the
        // view must sit exactly at that depth.
        return view.getParent().getParent().getParent().getParent() instanceof PopupView;
    }

    private static int margin(View view) {
        // The view's layout params must be MarginLayoutParams for the cast to hold.
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }

    private static List<Float> floats(List<Number> values) {
        // Converting to Float lets a List.of of float literals compare equal, since Number values
        // of another type would not.
        List<Float> floats = new ArrayList<>();
        for (Number value : values) {
            floats.add(value.floatValue());
        }
        return floats;
    }
}
