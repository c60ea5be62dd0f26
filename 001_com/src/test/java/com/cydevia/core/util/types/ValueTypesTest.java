/*
 * Checks parsing, arithmetic and printing of DurationTime, Currency, DateOnly, TimeOnly and
 * Fraction through fixed examples, covering signs, rounding modes and time zones.
 */
package com.cydevia.core.util.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.core.util.types.duration.Fraction;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ValueTypesTest
{
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    void parsesAddsAndPrintsValues() throws Exception
    {
        DurationTime estimate = DurationTime.fromString("13");
        // Thirteen plain hours print as one day and five hours, so a day here counts eight hours.
        assertEquals("1d 5h", estimate.toString());
        estimate.add(DurationTime.fromString("1d 4h"));
        // 13 h plus 1d 4h is 13 + 12 = 25 h, which at eight hours a day prints as 3d 1h.
        assertEquals("3d 1h", estimate.toString());
        assertEquals(25 * HOUR, estimate.getMillis());
        assertEquals("-1d 5h", DurationTime.fromString("-13").toString());

        // Three decimals round half up to two places: 2.345 becomes 2.35.
        assertEquals("2.35", Currency.parse("2.345").toString());
        assertEquals("2024-03-05", DateOnly.parse("2024-03-05").toString());
        // Parsing keeps only the time and shifts 11:15:30.250 at +0100 to 10:15:30.250 UTC, so
        // getTime equals the milliseconds since midnight UTC.
        assertEquals(((10 * 60 + 15) * 60 + 30) * 1000L + 250, TimeOnly.parse("11:15:30.250 +0100").getDate().getTime());
    }

    @Test
    void negativeDecimalHoursKeepTheirSign()
    {
        DurationTime thirteen = DurationTime.fromString("-13");
        assertEquals("-1d 5h", thirteen.toString());
        assertEquals(-13 * HOUR, thirteen.getMillis());
        // 1.33 hours prints as 1 1/3h, and the minus sign stays in front of the mixed number.
        assertEquals("-1 1/3h", DurationTime.fromString("-1.33").toString());
        assertEquals("-1/2h", DurationTime.fromString("-0.5").toString());
        assertEquals("-2 1/2h", DurationTime.fromString("-2.5h").toString());
        assertEquals(-HOUR / 2, DurationTime.fromHours(-0.5f).getMillis());

        DurationTime sum = DurationTime.fromString("3h");
        sum.add(DurationTime.fromString("-5h"));
        // 3 h plus -5 h gives -2 h, so addition works on signed values.
        assertEquals("-2h", sum.toString());
        assertEquals(-2 * HOUR, sum.getMillis());
    }

    @Test
    void currencyRoundsHalfUpAtItsScale()
    {
        assertEquals(new BigDecimal("-2.35"), Currency.parse("-2.345").getValue());
        // 2.3449 gives 2.34: the value is rounded once at scale 2, not first to 2.345 and then up.
        assertEquals("2.34", Currency.parse("2.3449").toString());
        assertEquals("0.00", Currency.parse("").toString());
        assertEquals("1.3", Currency.parse("1.25", 1, BigDecimal.ROUND_HALF_UP).toString());
        // At scale 1, 1.25 becomes 1.3 half up but 1.2 half even, since 2 is the even neighbour.
        assertEquals("1.2", Currency.parse("1.25", 1, BigDecimal.ROUND_HALF_EVEN).toString());
        Currency narrow = new Currency(new BigDecimal("1.5"), 1, BigDecimal.ROUND_HALF_UP);
        assertEquals(0, narrow.compareTo(Currency.parse("1.5")));
        // compareTo sees only the numbers, while equals tells the two apart by their scale or
        // rounding mode.
        assertNotEquals(narrow, Currency.parse("1.5"));
    }

    @Test
    void dateAndTimeOnlyParsing() throws Exception
    {
        // 23:30 twelve hours west of Greenwich is already the next day in most time zones
        Date instant = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").parse("2024-03-05 23:30:00.000 -1200");
        // A time twelve hours west of UTC yields the date of that instant in the default time
        // zone, which the expected value computes with the same formatter.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(instant), DateOnly.parse("2024-03-05 23:30:00.000 -1200").toString());
        // The time of day is dropped, so a date built from an afternoon moment equals the parsed
        // date alone.
        assertEquals(DateOnly.parse("2024-03-05"), new DateOnly(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 17:45")));
        assertThrows(ParseException.class, () -> DateOnly.parse("05.03.2024"));

        TimeOnly now = new TimeOnly(new Date());
        // Printing and parsing back gives an equal value, so toString keeps everything equals
        // compares.
        assertEquals(now, TimeOnly.parse(now.toString()));
        assertEquals(-1, TimeOnly.parse("09:00:00.000 +0000").compareTo(TimeOnly.parse("10:00:00.000 +0000")));
        assertThrows(ParseException.class, () -> TimeOnly.parse("9 o'clock"));
    }

    @Test
    void aSecondNumberWithoutASlashIsNoFraction()
    {
        // Two numbers without a slash are rejected as a whole, giving null rather than just the
        // first number.
        assertNull(Fraction.parse("5 3"));
        assertEquals("5 1/2", Fraction.parse("5 1/2").toString());
    }

    @Test
    void aPlainNumberIsValidForUnmixedUnitsWithDays()
    {
        assertTrue(new DurationTime(false, new String[] {"d", "h"}, false).isValid("5"));
        // A bare number is valid for the day-and-hour instance but not for the factory's
        // timeAccuracy one.
        assertFalse(DurationTimeFactory.timeAccuracy().isValid("5"));
    }
}
