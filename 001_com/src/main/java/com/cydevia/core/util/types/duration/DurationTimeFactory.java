package com.cydevia.core.util.types.duration;

import com.cydevia.core.util.ObjectUtils;

/**
 * Creates duration instances and parses duration strings
 */
@Deprecated
public class DurationTimeFactory 
{
    /**
     * Must stay equal to the constant in DurationTime; all hour conversions in this class use it.
     */
    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000l;

    // all supported units
    public static final String [] ALL_UNITS = {"y", "m", "d", "h", "min"};

    // allowed units for estimations
    public static final String[] ESTIMATE_UNITS = { "d", "h" };

    // allowed units for Time Accuracy
    public static final String[] ACCURACY_UNITS = { "h", "min" };

    private DurationTimeFactory()
    {
    }

    public static DurationTime durationTime()
    {
        return durationTime(null, null);
    }

    public static DurationTime defaultEstimateInstance()
    {
        // One day with no hours part.
        return durationTime(1, -1);
    }

    public static DurationTime durationTime(Fraction days, Fraction hours)
    {
        DurationTime dt = new DurationTime(false, ESTIMATE_UNITS, true);
        // Positions follow ESTIMATE_UNITS: index 0 is days and index 1 is hours. A null
        // coefficient means the unit is absent, not zero.
        Fraction[] coefficients = new Fraction[2];
        coefficients[0] = days;
        coefficients[1] = hours;
        dt.setCoefficients(coefficients);
        return dt;
    }
    
    /**
     * Creates new fractional duration with the given number of days and hours
     * @param days number of days or -1 if the value is absent
     * @param hours number of hours or -1 if the value is absent
     */
    public static DurationTime durationTime(int days, int hours) {
        // Negative input means absent, so this method never builds a negative coefficient.
        Fraction daysFraction = (days < 0 ? null : new Fraction(days));
        Fraction hoursFraction = (hours < 0 ? null : new Fraction(hours));
        return durationTime(daysFraction, hoursFraction);
    }

    /**
     * Returns instanse of DurationTime as combination of days and hours
     * @param time the measuring interval
     * @param dayLength the amount of milliseconds in one day
     * @return created DurationTime instance, maybe collapsed if
     * appropriate
     */
    public static DurationTime getInstance(long time, long dayLength) {
        // Time is split before collapsing, and hours are rounded to tenths, so up to three minutes
        // can be lost or gained. For example, 13h with an 8h day gives 1 whole day and 50/10
        // hours, which collapse to 1d 5h.
        Fraction days = getDays(time, dayLength);
        Fraction hours = getHours(time, dayLength);
        DurationTime result = durationTime(days, hours);
        result.toCollapsedForm(dayLength);
        return result;
    }

    public static DurationTime timeAccuracy()
    {
        // Mixed units are off, so isValid refuses more than one unit in the string. Both
        // coefficients start absent.
        DurationTime timeAccuracy = new DurationTime(false, ACCURACY_UNITS, false);
        timeAccuracy.setCoefficients(new Fraction[] { null, null });
        return timeAccuracy;
    }

    /**
     * Returns the hours remaining after whole days, rounded to tenths
     * @param time the interval in milliseconds
     * @param oneDayLength the length of one day in milliseconds
     */
    private static Fraction getHours(long time, long oneDayLength) {
        // Java % and / truncate towards zero, so for a negative time both days and hours come out
        // negative. For example, 20 minutes gives 3.33 tenths, which rounds to 3/10. A zero
        // remainder returns null, so the unit is absent rather than 0.
        long adjTime = time % oneDayLength;
        int factor = 1 * 10; 
        int hours = Math.round(((float) adjTime) / ONE_HOUR_MILLIS * factor);
        return adjTime == 0 ? null : new Fraction(hours, factor);
    }

    /**
     * Returns the number of whole days
     * @param time the interval in milliseconds
     * @param oneDayLength the length of one day in milliseconds
     */
    private static Fraction getDays(long time, long oneDayLength) {
        // Truncates to whole days; the cast assumes the count fits an int. Zero days returns null.
        int days = (int) (time / oneDayLength);
        return days == 0 ? null : new Fraction(days);
    }

    /**
     * Parse duration string in with default limitation for Duration Time class
     * @param s the string to parse
     */
    public static DurationTime parseDuration(String s)
    {
        if (ObjectUtils.emptyString(s))
        {
            return null;
        }

        // Any string with neither '/' nor 'd' is read as decimal hours. So "13" means 13 hours and
        // is collapsed with the configured day length, giving 1d5h with 8 hours. Other strings go
        // to the fraction parser with units d and h.
        boolean decimalFormat = !s.contains("/") && !s.contains("d");
        
        if (decimalFormat)
        {
            DurationTime duration = parseDecimal(s);
        	duration.toCollapsedForm(DurationTime.getMillisPerDay());
        	return duration;
        }
        
        // Only the instance's units and mixed-unit flag matter; its one-day value is not kept in
        // the result.
        return defaultEstimateInstance().parseDuration(s);
    }

    /**
     * Assuming input string is in decimal format
     * @param str a string like "7.25" ->  7 1/4 hours
     */
    private static DurationTime parseDecimal(String str)
    {
        if (ObjectUtils.emptyString(str))
        {
            return null;
        }

        str = str.trim();

        // Only one trailing 'h' is removed.
        if (str.endsWith("h"))
        {
            str = str.substring(0, str.length() - 1);
        }

        // Throws a RuntimeException rather than returning null for any character other than
        // digits, '.', 'h' and a leading '-'.
        if (!isValidDecimalDuration(str))
        {
            throw new RuntimeException("Not valid decimal duration: " + str);
        }
        // The sign is kept apart, as in DurationTime: the hours below are a magnitude.
        boolean negative = str.startsWith("-");
        if (negative)
        {
            str = str.substring(1);
        }

        int index = str.indexOf(".");
        Fraction hours;
        if (index < 0)
        {
            hours = new Fraction(Integer.parseInt(str), 1);
        } else
        {
            String whole = str.substring(0, index);
            int wholeNum = whole.length() > 0 ? Integer.parseInt(whole) : 0;
            index++;
            if (index < str.length())
            {
                String decimal = str.substring(index);
                // Extra digits are cut, not rounded: "7.2509" keeps "250".
                if (decimal.length() > 3)
                {
                    decimal = decimal.substring(0, 3);
                }
                int decimalNum = Integer.parseInt(decimal);
                if (decimalNum < 0)
                {
                    throw new RuntimeException("Wrong fomat.");// Wrong decimal part format
                }
                // Repeating decimals such as "1.33" become an exact 4/3 before the plain base-10
                // reading is tried.
                hours = smartParseDecimal(wholeNum, decimal);
                if (hours == null)
                {
                    if (decimal.length() == 1)
                    {
                        // For example, "7.25" gives (700 + 25)/100, which prints as 7 1/4.
                        hours = new Fraction((wholeNum * 10) + decimalNum, 10);
                    } else
                    {
                        if (decimal.length() == 2)
                        {
                            hours = new Fraction((wholeNum * 100) + decimalNum, 100);
                        } else
                        {
                            hours = new Fraction((wholeNum * 1000) + decimalNum, 1000);
                        }
                    }
                }
            } else
            {
                // A trailing dot, as in "7.", means whole hours.
                hours = new Fraction(wholeNum);
            }
        }
        
        DurationTime duration = durationTime(null, hours);
        duration.setNegative(negative);
        return duration;
    }

    private static String DECIMAL_ALLOWED_CHARS = "0123456789.h";
    /**
     * @param str the string to check
     * @return <code>true</code> if the string is empty or contains only digits,
     * '.' and 'h' after an optional leading '-'
     */
    private static boolean isValidDecimalDuration(String str)
    {
        if (ObjectUtils.emptyString(str))
        {
            return true;
        }
        str = str.trim();
        if (str.charAt(0) == '-')
        {
            str = str.substring(1);
        }
        for (int i = 0; i < str.length(); i++)
        {
            if (DECIMAL_ALLOWED_CHARS.indexOf(str.charAt(i)) < 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Recognizes rounded decimal forms of twelfths, sixths and thirds of an hour
     * @param wholeNum only hours
     * @param decimal the digits after the decimal point
     * @return the exact fraction or <code>null</code> if the decimal part is not recognized
     */
    private static Fraction smartParseDecimal(int wholeNum, String decimal)
    {
        // A single digit is never treated as repeating, so "0.3" stays 3/10 rather than 1/3. Each
        // accepted form is a two- or three-digit truncation or rounding of a twelfth, sixth or
        // third.
        if (decimal.length() < 2)
        {
            return null;
        }

        char firstChar = decimal.charAt(0);
        switch (firstChar)
        {
        case '0':
            if (decimal.equals("08") || decimal.equals("083"))
            {
                return new Fraction((wholeNum * 12) + 1, 12);
            }
            break;
        case '1':
            if (decimal.equals("16") || decimal.equals("166") || decimal.equals("17") || decimal.equals("167"))
            {
                return new Fraction((wholeNum * 6) + 1, 6);
            }
            break;
        case '3':
            if (decimal.equals("33") || decimal.equals("333"))
            {
                return new Fraction((wholeNum * 3) + 1, 3);
            }
            break;
        case '4':
            if (decimal.equals("41") || decimal.equals("416") || decimal.equals("42") || decimal.equals("417"))
            {
                return new Fraction((wholeNum * 12) + 5, 12);
            }
            break;
        case '5':
            if (decimal.equals("58") || decimal.equals("583"))
            {
                return new Fraction((wholeNum * 12) + 7, 12);
            }
            break;
        case '6':
            if (decimal.equals("66") || decimal.equals("666") || decimal.equals("67") || decimal.equals("667"))
            {
                return new Fraction((wholeNum * 3) + 2, 3);
            }
            break;
        case '8':
            if (decimal.equals("83") || decimal.equals("833"))
            {
                return new Fraction((wholeNum * 6) + 5, 6);
            }
            break;
        case '9':
            if (decimal.equals("91") || decimal.equals("916") || decimal.equals("92") || decimal.equals("917"))
            {
                return new Fraction((wholeNum * 12) + 11, 12);
            }
        default:
            break;
        }
        return null;
    }
}
