/*
 * Exercises the store view's home pack purchase path under Robolectric. setUp clears the
 * DatabaseHelper singleton and any recorded purchases, starts FeedServer, builds an activity and
 * hands its database to DataHelper before loading data. Each test then shows a StoreFragment as
 * the activity's content and drains the main looper before checking views, preferences and
 * DataHelper. With no purchase recorded, tapping buy leaves the pack locked. With a purchase
 * recorded, answering the questions installs the home type and presets chosen by the answers.
 */
package com.zenlevio.imuscle.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.feed.FeedServer;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

// The home pack gate (prefs home_pack_is_buying, UserProfessionId, UserInterestId) behind the billing stand-in
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {
    private Activity mActivity;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // The private static mInstance field is set to null through reflection before getInstance
        // is called below, so this test does not start from a helper built in an earlier test.
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears purchases that setPurchasedForTest recorded in an earlier test, so the unpaid
        // test sees none whatever order the tests run in.
        BillingClient.clearPurchasesForTest();
        FeedServer.start();

        // setup() takes the activity through create, start and resume, so it can host the fragment
        // as content.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper database = DatabaseHelper.getInstance(mActivity);
        database.createDataBase();
        database.openDataBase();
        DataHelper.getInstance().setContext(mActivity);
        DataHelper.getInstance().setDatabase(database);
        DataHelper.getInstance().loadData(false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    private StoreFragment openStore() {
        StoreFragment store = new StoreFragment(mActivity, null);
        mActivity.setContentView(store);
        // Runs the messages queued on the main looper, so work posted while the fragment is
        // attached and laid out has finished before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /**
     * Linear scan of the loaded presets for an exact, case-sensitive name match.
     */
    private boolean hasPreset(String name) {
        for (Workout workout : DataHelper.getInstance().getPresets()) {
            if (workout.name.equals(name)) return true;
        }
        return false;
    }

    @Test
    public void unpaidBuyLeavesTheHomePackLocked() {
        StoreFragment store = openStore();

        store.findViewById(R.id.buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With no recorded purchase, the buy tap ends with the store_unavailable status text and
        // the questions frame stays GONE.
        assertEquals(mActivity.getString(R.string.store_unavailable), ((TextView) store.findViewById(R.id.store_status)).getText().toString());
        assertEquals(View.GONE, store.findViewById(R.id.questions_frame).getVisibility());
        assertFalse(mPrefs.getBoolean("home_pack_is_buying", false));
        assertFalse(DataHelper.getInstance().getTypes().contains(mActivity.getString(R.string.home)));
    }

    @Test
    public void recordedPurchaseInstallsTheHomePackForTheAnswers() {
        BillingClient.setPurchasedForTest(Utils.SKU_HOME_PACK);
        StoreFragment store = openStore();

        // A recorded purchase shows the questions frame as soon as the store opens, without
        // tapping buy.
        assertEquals(View.VISIBLE, store.findViewById(R.id.questions_frame).getVisibility());
        ((ListView) store.findViewById(R.id.profession_list)).performItemClick(null, 0, 0);
        ((ListView) store.findViewById(R.id.interest_list)).performItemClick(null, 0, 0);
        // Position 0 in each list is stored below as id 1, one more than the list position.
        store.findViewById(R.id.questions_done_button).performClick();

        assertTrue(mPrefs.getBoolean("home_pack_is_buying", false));
        assertEquals(1, mPrefs.getInt("UserProfessionId", -1));
        assertEquals(1, mPrefs.getInt("UserInterestId", -1));
        assertTrue(DataHelper.getInstance().getTypes().contains(mActivity.getString(R.string.home)));
        // The answers pick "Desk Break" but not "Home Toning", so the presets installed depend on
        // the answers given.
        assertTrue(hasPreset("Desk Break"));
        assertFalse(hasPreset("Home Toning"));
    }
}
