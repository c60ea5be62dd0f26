package com.cydevia.qcentre.factbase.tools;

import java.sql.Date;
import java.util.Calendar;

/**
 * Tags are java.sql.Date strings, "yyyy-mm-dd" in the default time zone.
 */
public class DateTagUtils {
    public static String[] prevDaysTags(int count) {
        return prevDaysTags(System.currentTimeMillis(), count);
    }

    /**
     * @param date the last day to tag, in milliseconds
     * @param count number of days
     * @return tags of the count days ending with date, oldest first
     */
    public static String[] prevDaysTags(long date, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count is negative");
        }
        if (count == 0) {
            return new String[] {};
        }
        String[] tags = new String[count];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // The array fills backwards from the given day, one calendar day at a time, across month
        // ends. So count 3 gives day-2, day-1, day.
        tags[count - 1] = getTag(calendar.getTimeInMillis());
        for (int i = count - 2; i >= 0; i--) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            tags[i] = getTag(calendar.getTimeInMillis());
        }
        return tags;
    }

    public static String todayTag() {
        return getTag(System.currentTimeMillis());
    }

    private static String getTag(long date) {
        return new Date(date).toString();
    }
}
