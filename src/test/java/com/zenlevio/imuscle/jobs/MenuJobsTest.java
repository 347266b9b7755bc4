/*
 * Robolectric tests that drive MainActivity through its side menu, the tour, the first-run hint,
 * the rate banner and the no-user guards, using the fresh, seed, launch, tap, menu, users and
 * texts helpers from UsersJobsTest. Each test resets state with fresh(), may seed a user, then
 * launches the activity. It reads the result back through screen(), which pairs the visible
 * content view's class with the title bar text. The rate tests preset the "rate_alert_counter"
 * preference and restart through one ActivityController, so each pause and resume counts as
 * another start.
 */
package com.zenlevio.imuscle.jobs;

import static com.zenlevio.imuscle.jobs.UsersJobsTest.fresh;
import static com.zenlevio.imuscle.jobs.UsersJobsTest.launch;
import static com.zenlevio.imuscle.jobs.UsersJobsTest.menu;
import static com.zenlevio.imuscle.jobs.UsersJobsTest.seed;
import static com.zenlevio.imuscle.jobs.UsersJobsTest.tap;
import static com.zenlevio.imuscle.jobs.UsersJobsTest.texts;
import static com.zenlevio.imuscle.jobs.UsersJobsTest.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.fragments.MenuFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The menu, the first run and the rate banner (issue 9, jobs 1, 7 and 8), through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    @Test
    public void eachMenuItemOpensItsScreenWithItsTitle() throws Exception {
        seed(fresh(), "Ann", true, 80f, "K", 180f, "C");
        MainActivity activity = launch(false, false).get();
        View root = activity.getWindow().getDecorView();
        // Each step is a pair. A nonzero first entry is a group header, which opens its own screen
        // and leaves the menu expanded. Otherwise the second entry is an item, which opens its
        // screen and closes the menu. For example {R.id.exercises_group, 0} opens Exercises, and
        // the following {0, R.id.fav_exercises} is tapped without reopening the menu.
        int[][] steps = {{0, R.id.by_list}, {0, R.id.by_model}, {R.id.exercises_group, 0}, {0, R.id.fav_exercises}, {0, R.id.add_exercise},
            {0, R.id.all_exercises}, {R.id.workouts_group, 0}, {0, R.id.my_workouts}, {0, R.id.fav_workouts}, {R.id.progress_group, 0},
            {0, R.id.body_tracker}, {R.id.more_group, 0}, {0, R.id.help}, {0, R.id.about}};
        List<String> screens = new ArrayList<String>();
        // Only a group tap leaves the menu open, so the menu button is tapped before the first
        // step and before every step that follows an item.
        boolean menuOpen = false;
        for (int[] step : steps) {
            if (!menuOpen) {
                tap(root, R.id.menu_button);
            }
            tap(root, step[0] != 0 ? step[0] : step[1]);
            // A group tap gets 1500 ms of idle time before the screen is read; an item tap is read
            // after idle(0).
            AppLauncher.idle(step[0] != 0 ? 1500 : 0);
            menuOpen = step[0] != 0;
            screens.add(screen(activity));
        }
        // Each entry is screen(): class name, a space, then the title. The muscle index and model
        // screens show an empty title, so those entries end in a space. The exercises group and
        // the all_exercises item both land on the same "Exercises" list.
        assertEquals("[MusclesIndexView , ModelFragment , ExercisesListFragment Exercises, ExercisesListFragment Favorite Exercises, "
                + "ExercisesEditFragment Add Custom Exercise, ExercisesListFragment Exercises, WorkoutsListFragment Preset Workouts, "
                + "WorkoutsListFragment My Workouts, WorkoutsListFragment Favorite Workouts, ProgressWorkoutsFragment Workout Progress, "
                + "BodyTrackerFragment Body Tracker, SettingsFragment Settings, HelpFragment Help, AboutFragment About & Contact]", screens.toString());

        // The tour opened from the menu is laid over the current screen; once Close removes its
        // title view, the About screen from the last step is still the one shown.
        tap(root, R.id.menu_button);
        tap(root, R.id.tour);
        assertEquals("Welcome", ((TextView) root.findViewById(R.id.title_view)).getText().toString());
        tap(root, R.id.close_button);
        assertNull(root.findViewById(R.id.title_view));
        assertEquals("AboutFragment About & Contact", screen(activity));
    }

    @Test
    public void withNoUserWorkoutsProgressAndFavouritesAskToCreateOne() throws Exception {
        fresh();
        MainActivity activity = launch(false, false).get();
        View root = activity.getWindow().getDecorView();
        tap(root, R.id.menu_button);
        // refusal taps the guarded group and checks the "No Users" dialog. Here it is answered
        // with the negative button, and the message returned must be the no-user string for that
        // group.
        assertEquals(activity.getString(R.string.workout_access_no_users), refusal(root, R.id.workouts_group, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(activity.getString(R.string.progress_access_no_users), refusal(root, R.id.progress_group, DialogInterface.BUTTON_NEGATIVE));
        // Exercises need no user, so this group opens its list even with no user.
        tap(root, R.id.exercises_group);
        AppLauncher.idle(1500);
        assertEquals("ExercisesListFragment Exercises", screen(activity));
        // The favourites item is refused too, but it is answered with the positive button. After
        // 1500 ms idle the screen is still Exercises, and the users panel shows its add form.
        assertEquals(activity.getString(R.string.exercise_fav_access_no_users), refusal(root, R.id.fav_exercises, DialogInterface.BUTTON_POSITIVE));
        AppLauncher.idle(1500);

        assertEquals("ExercisesListFragment Exercises", screen(activity));
        // The first child of the users panel's edit frame is the add-user form that the positive
        // answer left showing; saving a name through it makes that user the current one.
        View form = ((ViewGroup) users(activity).findViewById(R.id.edit_frame)).getChildAt(0);
        assertTrue(form.isShown());
        ((EditText) form.findViewById(R.id.name)).setText("Ann");
        tap(form, R.id.save);
        assertEquals("Ann", DataHelper.getInstance().getCurrentUser().name);
    }

    @Test
    public void firstRunShowsTheTourOnceAndTheAddUserHint() throws Exception {
        fresh();
        MainActivity activity = launch(true, false).get();
        View root = activity.getWindow().getDecorView();
        TextView title = root.findViewById(R.id.title_view);
        // One title is read before the tour starts, then four while pressing Next, then the last
        // one, six in all, from Welcome to "That's it!".
        List<String> pages = new ArrayList<String>();
        pages.add(title.getText().toString());
        tap(root, R.id.take_tour_button);
        for (int i = 0; i < 4; i++) {
            pages.add(title.getText().toString());
            tap(root, R.id.next_button);
        }
        pages.add(title.getText().toString());
        assertEquals("[Welcome, Working with Muscles, Working with Exercises, Workouts, Progress, That's it!]", pages.toString());
        // On the last page Next is hidden, so Close is the only way out; after it, the title view
        // is gone from the window.
        assertFalse(root.findViewById(R.id.next_button).isShown());
        tap(root, R.id.close_button);
        assertNull(root.findViewById(R.id.title_view));

        // With no user, the content frame shows the add-user hint after the tour. Tapping the
        // profile button removes the hint, and add_user in the users panel shows the edit form.
        assertTrue(texts(activity.findViewById(R.id.content_frame)).contains("Tap the profile button to add a user"));
        tap(root, R.id.profile_button);
        assertFalse(texts(activity.findViewById(R.id.content_frame)).contains("Tap the profile button to add a user"));
        tap(users(activity), R.id.add_user);
        assertTrue(((ViewGroup) users(activity).findViewById(R.id.edit_frame)).getChildAt(0).isShown());

        // A second fresh() and launch shows neither the tour title nor the hint.
        fresh();
        View again = launch(true, false).get().getWindow().getDecorView();
        assertNull(again.findViewById(R.id.title_view));
        assertFalse(texts(again).contains("Tap the profile button to add a user"));
    }

    // The banner comes when the starts counted pass 10; Later counts again from 0, Yes opens the store and ends it
    @Test
    public void rateBannerAfterMoreThanTenStartsAndItsButtons() throws Exception {
        fresh();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The counter is preset to 9, so this launch brings it to 10, which is not past 10, and no
        // banner shows. The first restart then counts 11 and the banner appears.
        prefs.edit().putInt("rate_alert_counter", 9).commit();
        ActivityController<MainActivity> controller = launch(false, true);
        MainActivity activity = controller.get();
        // 2500 ms idle lets any delayed banner appear before its absence is checked.
        AppLauncher.idle(2500);
        assertNull(activity.findViewById(R.id.later_button));

        assertTrue(restartShowsBanner(controller));
        tap(activity.getWindow().getDecorView(), R.id.later_button);
        // After Later, the counter must read 0; the default of -1 makes a removed key fail this
        // check.
        assertEquals(0, prefs.getInt("rate_alert_counter", -1));
        assertNull(activity.findViewById(R.id.later_button));

        // Presetting 10 means the next restart counts 11 and brings the banner back.
        prefs.edit().putInt("rate_alert_counter", 10).commit();
        assertTrue(restartShowsBanner(controller));
        tap(activity.getWindow().getDecorView(), R.id.now_button);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getString(R.string.google_app_id), store.getDataString());
        // Once rate_alert_shown is set, the following restart shows no banner, even though the
        // counter was past 10.
        assertTrue(prefs.getBoolean("rate_alert_shown", false));
        assertFalse(restartShowsBanner(controller));
    }

    // The menu tells the item chosen; once its activity is gone, its menu leaves the user events (issue 24, finds 5, 35)
    @Test
    public void theMenuTellsItsItemAndLeavesTheEventsWithItsActivity() throws Exception {
        seed(fresh(), "Ann", true, 80f, "K", 180f, "C");
        ActivityController<MainActivity> controller = launch(false, false);
        View root = controller.get().getWindow().getDecorView();
        menu(root, R.id.progress_group, R.id.body_tracker);
        // The menu fragment is the first child of the left frame, and the test keeps this
        // reference after its activity is destroyed.
        MenuFragment old = (MenuFragment) ((ViewGroup) controller.get().findViewById(R.id.left_frame)).getChildAt(0);
        assertEquals(MenuFragment.Item.BODY_TRACKER, old.getSelectedItem());

        // The first activity is paused, stopped and destroyed before a second one is launched, so
        // two menus exist: the old one and the live one.
        controller.pause().stop().destroy();
        MainActivity again = launch(false, false).get();
        MenuFragment menu = (MenuFragment) ((ViewGroup) again.findViewById(R.id.left_frame)).getChildAt(0);
        // a purchase through the store, which tells the users' change
        BillingClient.setPurchasedForTest(Utils.SKU_HOME_PACK);
        // The purchase runs with the BillingClient test purchase set, and is cleared right after.
        // The two checks then compare the menus: the live one holds no extra_exercises view, while
        // the old one still holds it.
        ImportJobsTest.buyHomePack(again, 0);
        BillingClient.clearPurchasesForTest();
        assertNull(menu.findViewById(R.id.extra_exercises));
        assertNotNull(old.findViewById(R.id.extra_exercises));
    }

    // Yes on a device without a store app: the banner goes and the app goes on
    @Test
    public void rateNowWithNoStoreOnTheDevice() throws Exception {
        fresh();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("rate_alert_counter", 10).commit();
        ActivityController<MainActivity> controller = launch(false, true);
        // With checkActivities(true), starting an intent that no activity resolves throws, as on a
        // device without a store app. The test checks that Yes still removes the banner.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppLauncher.idle(2500);
        tap(controller.get().getWindow().getDecorView(), R.id.now_button);
        assertNull(controller.get().findViewById(R.id.now_button));
    }

    // Pauses and resumes the app (a start as the banner counts them); true when the banner then shows on screen
    private static boolean restartShowsBanner(ActivityController<MainActivity> controller) {
        // Pause then resume counts as one start for the banner; 2500 ms lets it show.
        controller.pause().resume();
        AppLauncher.idle(2500);
        View yes = controller.get().findViewById(R.id.now_button);
        if (yes == null) {
            return false;
        }
        // Yes counts as on screen only if it has a width and lies horizontally inside the decor
        // view; a button laid out past either edge returns false.
        int[] at = new int[2];
        yes.getLocationOnScreen(at);
        return yes.getWidth() > 0 && at[0] >= 0 && at[0] + yes.getWidth() <= controller.get().getWindow().getDecorView().getWidth();
    }

    // Taps a guarded menu entry, answers the no-user dialog and returns its message
    private static String refusal(View root, int id, int answer) {
        tap(root, id);
        // The dialog the tap opened is the latest one. Calling reset after the click clears that
        // record, so the next refusal call can't read this dialog by mistake.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Users", shadowOf(dialog).getTitle().toString());
        dialog.getButton(answer).performClick();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    // The shown content (its newest view) and the title bar
    private static String screen(MainActivity activity) {
        ViewGroup content = activity.findViewById(R.id.content_frame);
        String shown = "";
        // Later children overwrite earlier ones, so the last visible child, the newest added,
        // gives the name. With none visible, the result starts with a space.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown = content.getChildAt(i).getClass().getSimpleName();
            }
        }
        return shown + " " + ((TextView) activity.findViewById(R.id.nav_title)).getText();
    }
}
