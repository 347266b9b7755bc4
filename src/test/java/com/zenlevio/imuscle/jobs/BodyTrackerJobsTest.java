/*
 * End-to-end Robolectric tests of the body tracker screens in MainActivity, using navigation,
 * calendar and idle helpers imported from the other job tests. The tests either enter a day
 * through the track screen or write BodyStats rows straight to the database with track. They then
 * read the results graph, the body fat change and the measurement table. Weights are stored with
 * their unit code and lengths in inches. The screens convert weights to the chosen unit, and
 * lengths to centimetres once switchHeightUnit has changed the profile. The last test checks that
 * the views of a tracker left behind keep their text while the tracker shown later follows unit
 * changes.
 */
package com.zenlevio.imuscle.jobs;

import static com.zenlevio.imuscle.jobs.ProgressJobsTest.day;
import static com.zenlevio.imuscle.AppLauncher.idle;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.open;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.share;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.startWithUser;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.tapDay;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.BodyStats;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DateUtils;
import com.zenlevio.imuscle.views.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The body tracker (issue 12, jobs 4 and 5, and the weight graph of job 3). */
@RunWith(RobolectricTestRunner.class)
public class BodyTrackerJobsTest {

    @Test
    public void trackWeightAndMeasurementsOfADay() throws Exception {
        MainActivity a = startWithUser("Ann");
        open(a, R.id.progress_group, R.id.body_tracker);
        assertEquals("Body Tracker", text(a, R.id.nav_title));
        assertEquals(date(day(0)), text(a, R.id.calendar_button));
        // Before any day is tracked, the weight button shows 130.0.
        assertEquals("130.0", text(a, R.id.weight_button));

        a.findViewById(R.id.calendar_button).performClick();
        idle(500);
        tapDay(day(-1));
        assertEquals(date(day(-1)), text(a, R.id.calendar_button));
        a.findViewById(R.id.weight_button).performClick();
        idle(300);
        // The weight popup holds two lists. Position 180 - 66 in the first picks 180, so that list
        // starts at 66, and position 2 in the second adds .5, giving 180.5.
        ViewGroup weights = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ListView) weights.getChildAt(0)).performItemClick(null, 180 - 66, 0);
        ((ListView) weights.getChildAt(1)).performItemClick(null, 2, 0);
        assertEquals("180.5", text(a, R.id.weight_button));
        ((EditText) a.findViewById(R.id.edit_waist)).setText("34");
        ((EditText) a.findViewById(R.id.edit_neck)).setText("15.5");
        a.findViewById(R.id.save_button).performClick();
        idle(300);

        assertEquals("Data saved", ShadowToast.getTextOfLatestToast());
        BodyStats saved = stats(day(-1));
        assertEquals(180.5f, saved.weight, 0);
        assertEquals(34f, saved.waist, 0);
        assertEquals(15.5f, saved.neck, 0);
        // Saving also copies the day's weight to the current user.
        assertEquals(180.5f, DataHelper.getInstance().getCurrentUser().weight, 0);
        // the profile follows: weight and the body fat of the last day tracked
        assertEquals("180.5", text(a, R.id.weight));
        // With the lean mass rule in the next test, 1.082 × 180.5 + 94.42 − 4.15 × 34 ≈ 148.62 lb
        // lean. That leaves about 31.88 lb of fat in 180.5, or 17.7%, shown as 17%.
        assertEquals("17%", text(a, R.id.body_fat));

        a.findViewById(R.id.weight_type_button).performClick();
        // 180.5 lb / 2.2046 ≈ 81.87 kg, shown as 81.9.
        assertEquals("81.9", text(a, R.id.weight_button));
        assertEquals("kg", text(a, R.id.weight_type_button));
        // the day's weight, stored in lb, opens in kg
        a.findViewById(R.id.calendar_button).performClick();
        idle(500);
        tapDay(day(-1));
        assertEquals("81.9", text(a, R.id.weight_button));
    }

    @Test
    public void resultsOfWeightLeanMassBodyFatAndMeasurements() throws Exception {
        MainActivity a = startWithUser("Ann");
        // Two rows a week apart, both in "P", with waist and neck in inches.
        track(day(-7), 180f, "P", 36f, 15f);
        track(day(0), 175f, "P", 34f, 15.5f);
        open(a, R.id.progress_group, R.id.body_tracker);
        a.findViewById(R.id.results_button).performClick();
        idle(500);

        assertEquals(date(day(-7)), text(a, R.id.from_date_button));
        assertEquals(date(day(0)), text(a, R.id.to_date_button));
        GraphView graph = (GraphView) a.findViewById(R.id.graph_view);
        assertValues(graph.getValues(0), 180f, 175f);
        // lean mass: 1.082 lb + 94.42 - 4.15 waist
        assertValues(graph.getValues(1), 139.78f, 142.67f);
        // Fat is 40.22 of 180 lb (about 22.3%) on the first day and 32.33 of 175 lb (about 18.5%)
        // on the last. The change of about −3.8 points shows as −3%, dropping the fraction.
        assertEquals("Body fat: -3%", text(a, R.id.progress_body_fat));

        share(a, R.id.mail_button);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ann's body tracker progress in iMuscle 2", send.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.measurement_button).performClick();
        idle(500);
        // Counts both ends, day -7 through day 0.
        assertEquals("8 days", text(a, R.id.progress_days));
        // Each row has the first value, the last value and the signed change. Chest was never
        // tracked, so its row shows dashes.
        assertEquals(List.of("36.0\"", "34.0\"", "-2.0\""), row(a, "waist"));
        assertEquals(List.of("15.0\"", "15.5\"", "+0.5\""), row(a, "neck"));
        assertEquals(List.of("-", "-", "-"), row(a, "chest"));

        // centimetres once the user's height is in metres
        switchHeightUnit(a);
        // 36 × 2.54 = 91.44 → 91.4, 34 × 2.54 = 86.36 → 86.4, and −2 × 2.54 = −5.08 → −5.1.
        assertEquals(List.of("91.4cm", "86.4cm", "-5.1cm"), row(a, "waist"));
    }

    // Lean mass is the weight less its body fat, in the user's unit, on the days between the dates chosen that
    // have a weight; the body fat change is that of the two dates, a day without a waist having none
    @Test
    public void leanMassAndBodyFatChangeBetweenTheDatesChosen() throws Exception {
        MainActivity a = startWithUser("Ann");
        // Mixed units: 81.65 kg is about 180 lb, 80 kg is about 176.37 lb, and the last day is
        // already in lb. A waist of 0 marks a day without a waist.
        track(day(-3), 81.65f, "K", 34f, 0f);
        track(day(-2), 80f, "K", 0f, 0f);
        track(day(-1), 176f, "P", 32f, 0f);
        open(a, R.id.progress_group, R.id.body_tracker);
        a.findViewById(R.id.results_button).performClick();
        idle(500);
        GraphView graph = (GraphView) a.findViewById(R.id.graph_view);
        // Day -2 has no waist, so its lean mass equals its weight, 176.37. The other two days
        // follow the formula, for example 1.082 × 176 + 94.42 − 4.15 × 32 ≈ 152.05.
        assertValues(graph.getValues(0), 180f, 176.37f, 176f);
        assertValues(graph.getValues(1), 148.09f, 176.37f, 152.05f);
        // Fat falls from about 17.7% to 13.6%, a change of about −4.1 points shown as −4%.
        assertEquals("Body fat: -4%", text(a, R.id.progress_body_fat));
        a.findViewById(R.id.weight_type_button).performClick();
        idle(300);
        assertEquals("kg", text(a, R.id.weight_type_button));
        // The same values in kg, for example 176 lb → 79.83 kg and 148.09 lb lean → 67.17 kg.
        assertValues(graph.getValues(0), 81.65f, 80f, 79.83f);
        assertValues(graph.getValues(1), 67.17f, 80f, 68.97f);

        a.findViewById(R.id.to_date_button).performClick();
        idle(500);
        tapDay(day(-2));
        // Moving the end date to day -2 drops day -1 from the weight series.
        assertValues(graph.getValues(0), 81.65f, 80f);
        // Day -2 has no waist, so its body fat counts as 0: about 0 − 17.7 points, shown as −17%.
        assertEquals("Body fat: -17%", text(a, R.id.progress_body_fat));
        a.findViewById(R.id.from_date_button).performClick();
        idle(500);
        tapDay(day(-2));
        assertValues(graph.getValues(1), 80f);
        assertEquals(date(day(-2)), text(a, R.id.from_date_button));
        // With both dates on day -2, there is no change.
        assertEquals("Body fat: 0%", text(a, R.id.progress_body_fat));
    }

    // A body tracker left behind leaves the events; the one shown follows them on the tab shown later (issue 26, finds 20, 22, 45)
    @Test
    public void aBodyTrackerLeftBehindLeavesTheEventsAndTheShownOneFollowsThem() throws Exception {
        MainActivity a = startWithUser("Ann");
        track(day(-1), 180f, "P", 36f, 15f);
        open(a, R.id.progress_group, R.id.body_tracker);
        // Keeps references to the first tracker's views, so their text can be checked after
        // leaving it.
        TextView trackUnit = a.findViewById(R.id.weight_type_button);
        a.findViewById(R.id.results_button).performClick();
        idle(500);
        TextView graphUnit = a.findViewById(R.id.weight_type_button);
        a.findViewById(R.id.measurement_button).performClick();
        idle(500);
        TextView waist = a.findViewById(R.id.result_from_waist);
        // Leaving for help and coming back shows a body tracker whose views are looked up afresh
        // below.
        open(a, R.id.more_group, R.id.help);
        open(a, R.id.progress_group, R.id.body_tracker);

        // Saving today without picking a weight stores the shown 130, so the graph has 180 then
        // 130.
        a.findViewById(R.id.save_button).performClick();
        a.findViewById(R.id.results_button).performClick();
        idle(500);
        assertValues(((GraphView) a.findViewById(R.id.graph_view)).getValues(0), 180f, 130f);
        a.findViewById(R.id.weight_type_button).performClick();
        a.findViewById(R.id.track_button).performClick();
        idle(500);
        assertEquals("kg", text(a, R.id.weight_type_button));
        // 130 lb / 2.2046 ≈ 58.97 kg, shown as 59.0 after the unit was switched on the results
        // screen.
        assertEquals("59.0", text(a, R.id.weight_button));
        switchHeightUnit(a);
        // The views kept from the tracker left behind still show lb and inches after both unit
        // switches.
        assertEquals(List.of("lb", "lb", "36.0\""), List.of(trackUnit.getText().toString(), graphUnit.getText().toString(), waist.getText().toString()));
    }

    // The user's height unit switched in the profile editor, and saved
    private static void switchHeightUnit(MainActivity a) {
        a.findViewById(R.id.profile_button).performClick();
        idle(1000);
        a.findViewById(R.id.edit_profile).performClick();
        idle(1000);
        // A single tap on height_type in the edit frame changes the height unit before saving.
        a.findViewById(R.id.edit_frame).findViewById(R.id.height_type).performClick();
        a.findViewById(R.id.edit_frame).findViewById(R.id.save).performClick();
        idle(1000);
    }

    // Measurements as the track screen saves them: weight in the user's unit, lengths in inches
    private static void track(Date date, float weight, String unit, float waist, float neck) {
        // Writes the row directly to the database, bypassing the track screen. Truncating the date
        // to midnight makes it match days picked on the calendar.
        BodyStats stats = new BodyStats(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
        stats.userID = DataHelper.getInstance().getCurrentUser().identifier;
        stats.weight = weight;
        stats.weightType = unit;
        stats.date = DateUtils.truncate(date);
        stats.waist = waist;
        stats.neck = neck;
        stats.save();
    }

    private static BodyStats stats(Date date) {
        return new BodyStats(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                DataHelper.getInstance().getCurrentUser().identifier, true, date);
    }

    private static String date(Date date) {
        // Same pattern as the date buttons' text, so values can be compared as strings.
        return new SimpleDateFormat("MM/dd/yy").format(date);
    }

    private static List<String> row(MainActivity a, String name) {
        android.content.res.Resources res = a.getResources();
        String[] cells = { "result_from_", "result_to_", "result_total_" };
        String[] texts = new String[3];
        for (int i = 0; i < 3; i++) {
            // Looks up the ids by name at runtime, for example result_from_waist, result_to_waist
            // and result_total_waist.
            texts[i] = text(a, res.getIdentifier(cells[i] + name, "id", a.getPackageName()));
        }
        return List.of(texts);
    }

    private static void assertValues(List<Number> values, float... expected) {
        // Lets pending graph updates run before the values are read. Each value must then match
        // within 0.01.
        idle(100);
        assertEquals("values " + values, expected.length, values.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("values " + values, expected[i], values.get(i).floatValue(), 0.01f);
        }
    }
}
