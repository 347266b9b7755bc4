/*
 * Checks the rules of helper code under Robolectric: Utils unit conversions and shown values,
 * DecimalDigitsInputFilter on an EditText, Utils.md5, Utils.loadAnimation frame order, DateUtils
 * calendar arithmetic, and EventService dispatch. The tests share no setup. The date test changes
 * the JVM default time zone and restores it in finally, so later tests keep the zone they started
 * with.
 */
package com.zenlevio.imuscle.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.text.InputFilter;
import android.widget.EditText;

import com.zenlevio.imuscle.data.Exercise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void unitConversionsAndShownValues() {
        // 10 in the "K" unit gives 22.046 in "P", a factor of about 2.2046, and the reverse gives
        // 4.536. Equal unit codes return the value unchanged.
        assertEquals(22.046f, Utils.convertKgLb(10, "K", "P"), 0.001f);
        assertEquals(4.536f, Utils.convertKgLb(10, "P", "K"), 0.001f);
        assertEquals(10f, Utils.convertKgLb(10, "K", "K"), 0);
        // Converting there and back must come within 0.001 of the start.
        assertEquals(73.5f, Utils.convertKgLb(Utils.convertKgLb(73.5f, "K", "P"), "P", "K"), 0.001f);
        // 10 in "F" gives 25.4 in "C", a factor of 2.54, and 10 "C" gives 3.937 "F".
        assertEquals(25.4f, Utils.convertCmInch(10, "F", "C"), 0.001f);
        assertEquals(3.937f, Utils.convertCmInch(10, "C", "F"), 0.001f);
        // Inches are shown in quarters
        assertEquals(66f, Utils.roundInches(66.05f), 0);
        // Rounds to the nearest quarter: 66.05 gives 66, 66.2 gives 66.25, 66.4 gives 66.5 and
        // 66.8 gives 66.75.
        assertEquals(66.25f, Utils.roundInches(66.2f), 0);
        assertEquals(66.5f, Utils.roundInches(66.4f), 0);
        assertEquals(66.75f, Utils.roundInches(66.8f), 0);
        // A whole number loses its decimal point, while 12.5 and 1.25 keep the digits they have.
        assertEquals("12", Utils.formattedValue(12f));
        assertEquals("12.5", Utils.formattedValue(12.5f));
        assertEquals("1.25", Utils.formattedValue(1.25f));
    }

    // As the weight pickers set up their field
    @Test
    public void weightFieldTakesFourDigitsAndOneDecimal() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        // The assertions below show the limits: up to four digits before the separator and one
        // after it.
        field.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(4, 1) });
        // Both '.' and ',' act as the separator, and a separator with no digits before it is
        // accepted.
        for (String accepted : new String[] { "1234", "12.5", "12,5", ".5" }) {
            field.setText(accepted);
            assertEquals(accepted, field.getText().toString());
        }
        field.setText("1234");
        // A fifth digit before the separator is refused and the text stays "1234".
        field.append("5");
        assertEquals("1234", field.getText().toString());
        field.setText("12");
        // Trace from "12": "a" is refused, "." gives "12.", "," is refused as a second separator,
        // "5" gives "12.5", and the second "5" is refused as a second decimal digit.
        field.append("a");
        field.append(".");
        field.append(",");
        field.append("5");
        field.append("5");
        assertEquals("12.5", field.getText().toString());
    }

    @Test
    public void md5HasTwoHexDigitsPerByte() {
        // The expected value has 32 lowercase hex characters for 16 bytes, and its zero byte shows
        // as "00", so each byte needs two digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
    }

    // Frame i of the sequence is i + 1 pixels wide
    @Test
    public void animationFramesPlayInNameOrder() throws Exception {
        Exercise exercise = new Exercise();
        exercise.number = "0001";
        // Frames are read from animations/<number>-Sequence under the content path.
        File dir = new File(Utils.getContentPath(RuntimeEnvironment.getApplication()) + "/animations/0001-Sequence");
        dir.mkdirs();
        for (int i = 0; i < 6; i++) {
            // Writes files 0001_00 to 0001_05, each i + 1 pixels wide, so each frame's width shows
            // which file it came from.
            ImageIO.write(new BufferedImage(i + 1, 1, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "0001_0" + i + ".png"));
        }
        AnimationDrawable animation = Utils.loadAnimation(RuntimeEnvironment.getApplication(), exercise);
        for (int i = 0; i < 6; i++) {
            assertEquals(i + 1, animation.getFrame(i).getIntrinsicWidth());
        }
    }

    @Test
    public void calendarDaysInLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        // Fixing the zone to London puts the start of summer time between the two dates below.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            // Summer time starts on 31 March 2024
            Date before = date(2024, Calendar.MARCH, 30, 23);
            Date after = date(2024, Calendar.APRIL, 2, 0);
            // In UTC the dates are 48 hours apart, which dividing by 24 would count as 2 days.
            // They are 3 calendar days apart (30 March to 2 April), so days are counted by date,
            // and the reversed order gives -3.
            assertEquals(3, DateUtils.daysCountBetween(before, after));
            assertEquals(-3, DateUtils.daysCountBetween(after, before));
            // addDays lands on 31 March at 23:00 and equals 31 March 08:00, so DateUtils.equals
            // compares calendar days, not instants. A null argument gives false rather than an
            // exception.
            assertTrue(DateUtils.equals(DateUtils.addDays(before, 1), date(2024, Calendar.MARCH, 31, 8)));
            assertFalse(DateUtils.equals(before, null));
            // truncate moves the date back to local midnight of the same day.
            assertEquals(date(2024, Calendar.MARCH, 30, 0), DateUtils.truncate(before));
            assertEquals(date(2024, Calendar.MARCH, 1, 0), DateUtils.beginOfMonth(before));
            // One month back from 30 March falls in February 2024, a leap year. endOfMonth gives
            // midnight at the start of its last day, 29 February.
            assertEquals(date(2024, Calendar.FEBRUARY, 29, 0), DateUtils.endOfMonth(DateUtils.addMonths(before, -1)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static Date date(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds, so two dates built with
        // the same arguments are equal as Date objects.
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTime();
    }

    @Test
    public void subscriberMayRemoveItselfWhileCalled() {
        final List<String> calls = new ArrayList<String>();
        final EventService bus = EventService.getInstance();
        // EventService is a shared singleton, so this test uses a topic name no other code posts
        // to.
        bus.addSubscription("RulesTest", new EventService.Command() {
            public void onCommand(Object data) {
                calls.add("once " + data);
                // Removing itself during dispatch must not stop the second subscriber from
                // receiving the same post.
                bus.removeSubscription("RulesTest", this);
            }
        });
        bus.addSubscription("RulesTest", new EventService.Command() {
            public void onCommand(Object data) {
                calls.add("always " + data);
            }
        });
        bus.post("RulesTest", 1);
        bus.post("RulesTest", 2);
        // Posting to a topic with no subscribers delivers nothing and does not throw.
        bus.post("RulesTestNobody", 3);
        // Subscribers run in the order they subscribed. The first is called only for post 1, and
        // the second for both posts.
        assertEquals(Arrays.asList("once 1", "always 1", "always 2"), calls);
    }
}
