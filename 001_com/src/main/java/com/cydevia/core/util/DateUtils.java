package com.cydevia.core.util;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Date arithmetic helpers.
 */
public final class DateUtils
{
    private DateUtils()
    {
    }

    /**
     * Moves the date by the given number of whole days, forward when up is true and back
     * otherwise. Month and year change as needed.
     */
    @NotNull
    public static Date roolDay(@NotNull Date date, int days, boolean up)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, up ? days : -days);
        return calendar.getTime();
    }
}
