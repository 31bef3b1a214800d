/*
 * Counts calendar days between two instants in the time zone of the given Calendar, which it moves
 * around while working.
 */
package com.facebook.adx.commons;

import java.util.Calendar;

public class TimeUtils {

    public static int numDaysBetween(Calendar c, long startTime, long endTime)
    {
        // Ends at or before the start give 0, and so do two instants on the same day.
        if (endTime <= startTime) {
            return 0;
        }
        else {
            c.setTimeInMillis(endTime);
            int endYear = c.get(Calendar.YEAR);
            int endDay = c.get(Calendar.DAY_OF_YEAR);

            c.setTimeInMillis(startTime);
            int startDay = c.get(Calendar.DAY_OF_YEAR);

            int diffDay = endDay - startDay;
            // Starting on day 365 of a 365-day year and ending on day 2 of the next: 2 − 365 =
            // −363, plus 365 gives 2. Afterwards c is left near the start time, moved forward by
            // whole years.
            while (c.get(Calendar.YEAR) < endYear) {
                diffDay += c.getActualMaximum(Calendar.DAY_OF_YEAR);
                c.add(Calendar.YEAR, 1);
            }
            return diffDay;
        }
    }
}
