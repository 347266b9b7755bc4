/*
 * Date arithmetic on java.util.Date, each call through a new Calendar in the default time zone and
 * locale, so every result is in local time. truncate is the base step: beginOfMonth, endOfMonth,
 * daysCountBetween and equals all cut their inputs to local midnight first, so the time of day
 * never changes their result.
 */
package com.zenlevio.imuscle.helpers;

import java.util.Calendar;
import java.util.Date;

// Day arithmetic in local time
public class DateUtils {

    /**
     * Zeroes the hour, minute, second and millisecond and keeps the day, so 14:35 on the 9th
     * becomes 00:00 on the 9th in local time.
     */
    public static Date truncate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Adding through DAY_OF_MONTH rolls the month and year over, so 30 April plus 3 gives 3 May; a
     * negative count goes back.
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Calendar clamps to the length of the target month, so 31 January plus one month gives the
     * last day of February.
     */
    public static Date addMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public static Date beginOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncate(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date endOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncate(date));
        // getActualMaximum is the length of this date's month, e.g. 30 for April or 29 for a leap
        // February; the result is midnight at the start of that last day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static int day(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    // Whole calendar days from one date to the other, the time of day ignored
    public static int daysCountBetween(Date from, Date to) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncate(from));
        Date end = truncate(to);
        int count = 0;
        // Stepping one day at a time, not dividing milliseconds, counts a 23- or 25-hour
        // daylight-saving day as one day: 1 March to 4 March gives 3, the reverse gives -3, and
        // equal days give 0.
        if (calendar.getTime().before(end)) {
            while (calendar.getTime().before(end)) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                count++;
            }
        } else {
            while (calendar.getTime().after(end)) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                count--;
            }
        }
        return count;
    }

    /**
     * A null on either side gives false; otherwise only the local calendar day is compared.
     */
    public static boolean equals(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return truncate(date1).equals(truncate(date2));
    }
}
