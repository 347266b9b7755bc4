/*
 * Drives the More screens and the first start through the real UI under Robolectric. Each test
 * starts the app, either with a user or without the exercise data, then taps menu entries and
 * buttons with the helpers imported from ProgressJobsTest. It then checks the views, the shared
 * preferences, the DataHelper singleton or the intents the activity started. Order matters inside
 * each test: later taps look up views in the screen that earlier taps left open, and idle calls
 * let queued work run between steps. Native graphics mode makes text measurement real, so line
 * counts can be checked.
 */
package com.zenlevio.imuscle.jobs;

import static com.zenlevio.imuscle.jobs.ProgressJobsTest.choose;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.find;
import static com.zenlevio.imuscle.AppLauncher.idle;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.open;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.startWithUser;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.fragments.StoreFragment;
import com.zenlevio.imuscle.fragments.WeightValuesFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.pickers.KettlebellPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

/** More: settings, help, about, the store, and a start without the data pack (issue 12, jobs 6-9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn
public class MoreJobsTest {

    @Test
    public void settingsKeepDefaultsAndTheWeightsThePickersOffer() throws Exception {
        MainActivity a = startWithUser("Ann");
        open(a, R.id.more_group, R.id.settings);
        assertEquals("Settings", text(a, R.id.nav_title));
        a.findViewById(R.id.sets_button).performClick();
        // Row 4 of the drop-down gives 5 and row 11 gives 12, as the button assertions show, so
        // here each row index is one less than its value.
        choose(4);
        a.findViewById(R.id.reps_button).performClick();
        choose(11);
        // The tap turns the calories option off; the stored flag is checked below.
        a.findViewById(R.id.calories_box).performClick();
        assertEquals("5", text(a, R.id.sets_button));
        assertEquals("12", text(a, R.id.reps_button));
        // idle lets layout run so the line count reflects the measured text; a two-digit value
        // must fit on one line.
        idle(100);
        assertEquals(1, ((TextView) a.findViewById(R.id.reps_button)).getLineCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // The defaults passed to getInt and getBoolean are the opposite of the expected values, so
        // a key that was never written fails the test.
        assertEquals(5, prefs.getInt("default_number_of_sets", 0));
        assertEquals(12, prefs.getInt("default_number_of_reps", 0));
        assertFalse(prefs.getBoolean("calories_burned", true));

        // kettlebells: all 7 in use, so 8 lb only comes in for 5 lb
        a.findViewById(R.id.weights_button).performClick();
        idle(500);
        a.findViewById(R.id.kettlebells).performClick();
        idle(1000);
        // find returns the first shown WeightValuesFragment in the window, so the list searched
        // below is the one on screen.
        View values = find(a.getWindow().getDecorView(), WeightValuesFragment.class);
        assertEquals("Kettlebells", text(values, R.id.title));
        assertEquals("7/7", text(values, R.id.count));
        // With 7/7 selected, tapping 8 is refused and the count stays the same; freeing 5 drops it
        // to 6/7, and only then does tapping 8 take the free place.
        tapRow(values, 8);
        assertEquals("7/7", text(values, R.id.count));
        tapRow(values, 5);
        assertEquals("6/7", text(values, R.id.count));
        tapRow(values, 8);
        // Done stores the choice before the picker below reads it.
        values.findViewById(R.id.done_button).performClick();
        idle(500);

        // The picker is built with the same P that ends the key read at the end of the test, and
        // it is added to the main frame so it is attached and laid out before its first button is
        // tapped.
        KettlebellPicker picker = new KettlebellPicker(a, "P");
        MainActivity.mMainFrame.addView(picker);
        idle(100);
        picker.findViewById(R.id.button_1).performClick();
        idle(1000);
        // The first button yields 8, matching the first entry of the stored list, where 8 has
        // taken the place of 5 and the order stays ascending.
        assertEquals("8", text(picker, R.id.result));
        assertEquals(List.of(8f, 10f, 15f, 20f, 25f, 30f, 35f), DataHelper.getInstance().getWeightValues("KettlebellValues_P"));
    }

    @Test
    public void helpAndAboutShowTheFeedsAddressesAndApps() throws Exception {
        MainActivity a = startWithUser("Ann");
        // the feed is read in the background at start
        for (int i = 0; i < 200 && DataHelper.getInstance().getHelpURL().isEmpty(); i++) {
            Thread.sleep(50);
        }
        open(a, R.id.more_group, R.id.help);
        assertEquals("Help", text(a, R.id.nav_title));
        // The WebView shadow records the last address loaded, which must be the help document on
        // the local test server.
        assertEquals("http://127.0.0.1:8765/help.pdf", shadowOf((WebView) a.findViewById(R.id.help_view)).getLastLoadedUrl());

        a.findViewById(R.id.menu_button).performClick();
        idle(1000);
        a.findViewById(R.id.about).performClick();
        idle(2000);
        assertEquals("About & Contact", text(a, R.id.nav_title));
        a.findViewById(R.id.mail_button).performClick();
        // The mail button starts a chooser, so the send intent is read from its EXTRA_INTENT
        // extra; getNextStartedActivity also removes the intent, so the next call sees the social
        // button's one.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        a.findViewById(R.id.facebook_button).performClick();
        assertEquals("https://www.facebook.com/ExampleStudio", shadowOf(a).getNextStartedActivity().getDataString());

        // The apps scroll view holds one container whose children are the app tiles; exactly two
        // are expected.
        ViewGroup apps = (ViewGroup) ((ViewGroup) a.findViewById(R.id.apps_scroll_view)).getChildAt(0);
        assertEquals(2, apps.getChildCount());
        // Waits up to 400 times at 50 ms, about 20 s, while either tile's spinner is visible,
        // idling 16 ms each round so results posted to the main thread are applied.
        for (int i = 0; i < 400 && (apps.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.VISIBLE
                || apps.getChildAt(1).findViewById(R.id.progress).getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(50);
            idle(16);
        }
        // After the wait, both thumbnails must hold a drawable and both spinners must be hidden; a
        // wait that timed out fails here.
        for (int i = 0; i < 2; i++) {
            assertNotNull(((ImageView) apps.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable());
            assertEquals(View.INVISIBLE, apps.getChildAt(i).findViewById(R.id.progress).getVisibility());
        }
        apps.getChildAt(1).performClick();
        assertEquals("http://127.0.0.1:8765/app2.html", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeOffersTheHomePackAndBuyingIsAnsweredUnpaid() throws Exception {
        MainActivity a = startWithUser("Ann");
        open(a, R.id.exercises_group, R.id.extra_exercises);
        // isShown requires the buy button and all its ancestors to be visible, so the store must
        // really be on screen.
        assertTrue(find(a.getWindow().getDecorView(), StoreFragment.class).findViewById(R.id.buy_button).isShown());
        a.findViewById(R.id.buy_button).performClick();
        idle(500);
        // With no store service, buying is answered with the status text, leaves the buying flag
        // unset and adds no Home exercise type.
        assertEquals("The store is not available.", text(a, R.id.store_status));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("home_pack_is_buying", false));
        assertFalse(DataHelper.getInstance().getTypes().contains("Home"));

        a.findViewById(R.id.close_button).performClick();
        idle(1000);
        // After closing, the store's views are gone from the activity while the menu item that
        // opened it remains.
        assertEquals(null, a.findViewById(R.id.buy_button));
        assertNotNull(a.findViewById(R.id.extra_exercises));
    }

    @Test
    public void withoutTheDataPackTheDownloadIsOfferedAndCancelClosesTheApp() throws Exception {
        // With the choreographer paused, frame callbacks run only as idle moves the clock, so the
        // dialog and views can be checked between steps.
        ShadowChoreographer.setPaused(true);
        MainActivity a = AppLauncher.launch(false).get();
        AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The exercise data must be downloaded before first use.", shadowOf(noData).getMessage().toString());
        // Cancel must finish the activity.
        noData.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(a.isFinishing());

        // a second start takes the download: its title and bar show, and the refused licence ends in the error
        a = AppLauncher.launch(false).get();
        // Accepting the download shows the downloading title and progress bar.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(a.findViewById(R.id.downloading_title).isShown());
        assertTrue(a.findViewById(R.id.downloading_progress).isShown());
        // Robolectric only records started services, so the recorded intent is handed to the
        // downloader's service controller and its start command is run by hand with flags 0 and
        // start id 1.
        AppLauncher.sDownloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        idle(100);
        assertEquals("Download", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // Taps the row of this weight in the list of weights of an equipment
    private static void tapRow(View values, int weight) {
        // Only the rows laid out as children are searched, so the weight must be on screen; the
        // adapter position is the first visible position plus the child index.
        ListView list = (ListView) values.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(String.valueOf(weight))) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                idle(300);
                return;
            }
        }
        // A weight with no matching row fails the test, naming that weight.
        throw new AssertionError("no row " + weight);
    }
}
