package com.cydevia.core.util.types.duration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * Represents duration of some event. The duration can be expressed in units of
 * different granularity, for example, days, minutes, hours, months, years and
 * so on. This class provides methods to work with duration, like retrieving its
 * length, recalculating to a more compact form etc.
 * </p>
 * <p>
 * Duration is expressed as combination of units. If
 * mixed units have different "weight", i.e., actual time length depends on a
 * context, the class performs calculation of length. By default, day is
 * intepreted as 8 hours and month is 30 days.
 * </p>
 * <p>
 * The class is not thread-safe (the implication is that the instances of this
 * class should not be shared between thread).
 * </p>
 */
@SuppressWarnings("rawtypes")
public class DurationTime implements Serializable, Cloneable
{
    /** serial version id */
    private static final long serialVersionUID = -6389068508786658594L;

    /**
     * These strings are also the keys for coefficients in the combination, so they must match the
     * entries of the unit arrays in DurationTimeFactory.
     */
    public static final String DAY = "d";
    public static final String HOUR = "h";
    @Deprecated
    public static final String MONTH = "m";
    @Deprecated
    public static final String YEAR = "y";
    @Deprecated
    public static final String MIN = "min";
    
    // 1 hour
    private static long ONE_HOUR_MILLIS = 60 * 60 * 1000l;
    // 1 minute
    private static long ONE_MIN_MILLIS = ONE_HOUR_MILLIS / 60;
    // 1 month
    private static long ONE_MONTH_DAYS = 30l;
    // 1 year
    private static long ONE_YEAR_DAYS = 365l;
    // # of displayed decimal places for hours
    private static final int DECIMAL_PLACES = 1;

    /**
     * The sign is kept apart from the coefficients, which hold magnitudes. getLengthInternal
     * applies it only after summing.
     */
    private boolean negative;
    private String[] units;
    private boolean allowMixedUnits;
    private FractionalCombination combination;

    /**
     * Initializes new non-negative duration instance
     * 
     * @param units
     *            array of valid units
     * @param allowMixedUnits
     *            if <code>false</code> {@link #isValid(String)} method checks
     *            that entered duration string contains only one unit
     */
    @Deprecated
    public DurationTime(String[] units, boolean allowMixedUnits)
    {
        this(false, units, allowMixedUnits);
    }

    /**
     * Initializes new duration instance
     * 
     * @param negative
     *            if <code>true</code> the supplied duration will be negative
     * @param units
     *            array of valid units
     * @param allowMixedUnits
     *            if <code>false</code> {@link #isValid(String)} method checks
     *            that entered duration string contains only one unit
     */
    @Deprecated
    public DurationTime(boolean negative, String[] units, boolean allowMixedUnits)
    {
        this.negative = negative;
        this.units = units;
        this.allowMixedUnits = allowMixedUnits;
        combination = new FractionalCombination(units);
    }

    private FractionalCombination getCombination()
    {
        return combination;
    }

    /**
     * Set the fractional coefficients
     * 
     * @param coefficients
     *            array t specify new coefficients values, length must match the
     *            number of units
     */
    @Deprecated
    public void setCoefficients(Fraction[] coefficients)
    {
        combination.setCoefficients(coefficients);
    }

    /**
     * Returns <code>true</code> if the duration is negative
     */
    public boolean isNegative()
    {
        return negative;
    }

    /**
     * Sets sign of the duration
     * 
     * @param negative
     *            if <code>true</code> the new duration is negative
     */
    public void setNegative(boolean negative)
    {
        this.negative = negative;
    }

    /**
     * # of milliseconds in a day (depends on system setting
     * 'com.cydevia.durationHoursPerDay')
     */
    private static final long millisPerDay = Integer.getInteger("com.cydevia.durationHoursPerDay", 8).intValue()
            * ONE_HOUR_MILLIS;
    
    /**
     * This value is read once when the class loads, so later changes to the property are ignored.
     * With the default of 8 it is 28,800,000. Its initializer uses ONE_HOUR_MILLIS, a non-final
     * static declared above it. Moving this field above that one would make it read 0.
     */
    public static long getMillisPerDay()
    {
    	return millisPerDay;
    }

    /**
     * @return length of the duration in milliseconds, the length depends on
     *         {@link #millisPerDay} if mixed units (days, hours) are present
     */
    public long getMillis()
    {
        return getLengthInternal(getMillisPerDay());
    }

    /**
     * @return length of the duration in hours, the length depends on {@link #millisPerDay}
     * if mixed units (days, hours) are present
     */
    public float getHours()
    {
        return (float) getMillis() / ONE_HOUR_MILLIS;
    }

    /**
     * Creates duration from the number of hours
     * @param hours the number of hours
     * @return created duration instance
     */
    public static DurationTime fromHours(float hours)
    {
        // Locale.ENGLISH forces '.' as the separator, which the decimal parser splits on. Three
        // places match the three digits it keeps. For example, 1.5f becomes "1.500h", is parsed as
        // 1500/1000 hours, and is then collapsed by day length.
        return fromString(String.format(Locale.ENGLISH, "%.3f", hours) + HOUR);
    }

    /**
     * Creates duration from string representation
     * @param s the string containing duration representation,
     * for example, 7.5h
     * @return created duration instance
     */
    public static DurationTime fromString(String s)
    {
        return DurationTimeFactory.parseDuration(s);
    }

    /**
     * Adds the specified duration to this instance
     * @param durationTime duration instance
     */
    public void add(DurationTime durationTime)
    {
        // With opposite signs the coefficients cannot simply be added. The sum is taken in
        // milliseconds and stored back as hours only, rounded to tenths. For example, 3h plus -5h
        // gives -7,200,000 ms, so the result is a negative 2h and days become 0.
        if (isNegative() ^ durationTime.isNegative())
        {
            long result = getMillis() + durationTime.getMillis();
            setNegative(result < 0);
            if (result < 0)
            {
                result = -result;
            }
            // Every present unit is reset to zero before hours are written, so no day part carries
            // over. Absent units stay null.
            for (Fraction coeff : combination.getCoefficients())
            {
                if (coeff != null)
                {
                    coeff.set(new Fraction(0));
                }
            }
            combination.setCoefficient(HOUR, getHoursFraction(result));
        }
        else
        {
            // With equal signs the magnitudes add unit by unit and the shared sign is kept.
            combination.add(durationTime.getCombination());
        }
    }

    /**
     * Converts milliseconds to hours rounded to {@link #DECIMAL_PLACES} decimal places
     */
    private static Fraction getHoursFraction(long millis)
    {
        // For example, 5,400,000 ms gives 1.5, stored as 15/10.
        return Fraction.getFraction(((float) millis) / ONE_HOUR_MILLIS, DECIMAL_PLACES);
    }

    /**
     * Returns length of the duration in milliseconds
     * 
     * @param oneDayLength
     *            the length of one day in milliseconds (if there are mixed units
     *            (days, hours) in the duration string they will be recalculates
     *            according to this parameter
     */
    private long getLengthInternal(long oneDayLength)
    {
        Fraction m = combination.getCoefficient(MONTH);
        Fraction y = combination.getCoefficient(YEAR);
        Fraction d = combination.getCoefficient(DAY);
        Fraction h = combination.getCoefficient(HOUR);
        Fraction min = combination.getCoefficient(MIN);
        float yVal = (y == null ? 0 : y.toFloat());
        float mVal = (m == null ? 0 : m.toFloat());
        float dVal = (d == null ? 0 : d.toFloat());
        float hVal = (h == null ? 0 : h.toFloat());
        float minVal = (min == null ? 0 : min.toFloat());
        // Missing units count as zero. Months and years are turned into days before the day length
        // applies, while hours and minutes use fixed lengths. Adding 0.5 before the cast rounds
        // the magnitude half up. The sign is applied afterwards, so negative values round the same
        // way. With an 8h day, 1d 2h gives 36,000,000.
        long result = (long) ((yVal * ONE_YEAR_DAYS + mVal * ONE_MONTH_DAYS + dVal) * oneDayLength + hVal * ONE_HOUR_MILLIS
                + minVal * ONE_MIN_MILLIS + 0.5);
        if (negative)
        {
            result *= -1;
        }
        return result;
    }

    /**
     * Returns <code>true</code> if duration is zero
     */
    public boolean isZero()
    {
        return combination.isZero();
    }

    /**
     * returns the ratio between the period of day and next unit
     */
    private Fraction getDayToHourQuotient(long oneDayLength)
    {
        // The result is rounded to one decimal, so a 7.5-hour day gives 75/10 and an 8-hour day
        // gives 80/10.
        float q = (float) oneDayLength / ONE_HOUR_MILLIS;
        return Fraction.getFraction(q, DECIMAL_PLACES);
    }

    /**
     * Converts the duration to more compact representation of days and/or hours.
     * E.g., 13h->1d5h, 40h->5d etc.
     * 
     * @param oneDayLength
     *            the length of one day in milliseconds (if there are mixed units
     *            (days, hours) in the duration string they will be recalculates
     *            according to this parameter.
     */
    public void toCollapsedForm(long oneDayLength)
    {
        // Only days and hours are rearranged and the sign is left alone. Other units stay as they
        // are but still count towards the length that picks the branch.
        Fraction days = combination.getCoefficient(DAY);
        Fraction hours = combination.getCoefficient(HOUR);
        if (days == null && hours == null)
        {
            return;
        }
        // Magnitudes are compared, so negative durations collapse like positive ones.
        long length = getLength(oneDayLength);
        if (length < 0)
        {
            length = -length;
        }
        if (days == null)
        {
            days = new Fraction(0);
        }
        if (hours == null)
        {
            hours = new Fraction(0);
        }
        Fraction hoursInDays = new Fraction(hours);
        Fraction dh = getDayToHourQuotient(oneDayLength);
        hoursInDays.divide(dh);
        Fraction daysFraction = new Fraction(days);
        daysFraction.add(hoursInDays);
        // Any number of whole days plus exactly one half stays in days, with hours cleared. With
        // an 8h day, 12h becomes 1 1/2 d and 4h becomes 1/2 d. Canonical form makes 4/8 read as
        // 1/2 here.
        if (daysFraction.nom == 1 && daysFraction.denom == 2)
        {
            // half a day is kept in days
            combination.setCoefficient(DAY, daysFraction);
            combination.setCoefficient(HOUR, null);
            return;
        }
        // Under one day everything is expressed in hours. With an 8h day, 1/4 d becomes 2h.
        if (length < oneDayLength)
        {
            Fraction daysInHours = new Fraction(days);
            daysInHours.multiple(getDayToHourQuotient(oneDayLength));
            hours.add(daysInHours); combination.setCoefficient(DAY, null);
            combination.setCoefficient(HOUR, hours);
        }
        else
        {
            hoursInDays = new Fraction(hours);
            dh = getDayToHourQuotient(oneDayLength);
            hoursInDays.divide(dh);
            days.add(hoursInDays);
            // Only the fractional part of the day total goes back into hours. The whole days stay
            // in days once nom and denom are reset. For example, 13h with an 8h day gives 1 5/8 d,
            // which becomes 1d and 5/8 × 8 = 5h.
            Fraction hourPart = new Fraction(days.nom, days.denom);
            hourPart.multiple(getDayToHourQuotient(oneDayLength));
            days.nom = 0;
            days.denom = 1;
            // A zero remainder removes hours, so 16h collapses to 2d rather than 2d 0h.
            if (hourPart.toFloat() > 0)
            {
                hours.set(hourPart);
            }
            else
            {
                hours = null;
            }
            combination.setCoefficient(HOUR, hours);
            combination.setCoefficient(DAY, days);
        }
    }

    private void adjustMap(Map coefficientsMap)
    {
        // Adds the entry under the empty key into the "d" fraction in place. The empty key itself
        // stays in the map.
        Fraction d = (Fraction) coefficientsMap.get(DAY);
        Fraction dd = (Fraction) coefficientsMap.get("");
        if (d != null || dd != null)
        {
            if (d == null)
            {
                d = new Fraction(0);
            }
            if (dd != null)
            {
                d.add(dd);
            }
            coefficientsMap.put(DAY, d);
        }
    }

    /**
     * Parses string and returns new duration instance with appropriate
     * coefficients
     */
    public DurationTime parseDuration(String duration)
    {
        // Returns null for null. Only this instance's units and mixed-unit flag are used; its own
        // coefficients do not carry over. Entries for units outside the array are dropped, and
        // units absent from the string get null coefficients.
        if (duration == null)
        {
            return null;
        }
        duration = duration.trim();
        // The sign comes only from a leading '-' after trimming; the rest is read as a magnitude.
        boolean negative = duration.startsWith("-");
        if (negative)
        {
            duration = duration.substring(1);
        }
        Map map = FractionalCombination.getMap(duration);
        // values without unit are counted as days
        adjustMap(map);
        Fraction[] coefficients = new Fraction[units.length];
        for (int i = 0; i < units.length; i++)
        {
            coefficients[i] = (Fraction) map.get(units[i]);
        }
        // The new instance shares this instance's units array.
        DurationTime result = new DurationTime(negative, units, allowMixedUnits);
        result.setCoefficients(coefficients);
        return result;
    }

    /**
     * Checks validity of the string according to the rules of formatting and set
     * of allowed units
     */
    public boolean isValid(String duration)
    {
        // duration must not be null, because trim throws on null.
        duration = duration.trim();
        if (duration.startsWith("-"))
        {
            duration = duration.substring(1);
        }

        boolean valid = FractionalCombination.isValid(duration, units);

        // A plain integer is accepted even when the combination rules reject it.
        if (!valid)
        {
            try 
            {
            	Integer.valueOf(duration);
            	valid = true;
            } catch (NumberFormatException e) {/* Nothing do here*/}
        }
        
        // This check can only clear valid, never set it, and it runs even when the string has
        // already failed.
        if (!allowMixedUnits)
        {
            Map map = FractionalCombination.getMap(duration);
            adjustMap(map);
            if (Arrays.asList(units).contains(DAY))
            {
                map.remove("");
            }
            if (map.keySet().size() > 1)
            {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Returns string representation of fractional combination
     */
    public String toString() {
        // The minus is dropped for zero, so -0 and 0 print alike and compare equal.
        if (isNegative() && !isZero()) {
            return "-" + combination.toString();
        }
        else
        {
            return combination.toString();
        }
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof DurationTime))
        {
            return false;
        }

        // Equality and hashCode both follow the printed form, not getMillis(), which keeps them
        // consistent with each other.
        return this.toString().equals(obj.toString());
    }

    public int hashCode()
    {
        return this.toString().hashCode();
    }

    public Object clone()
    {
        try
        {
            // super.clone copies references. The combination is cloned so that in-place
            // coefficient changes from add or toCollapsedForm do not reach the copy. The units
            // array stays shared.
            DurationTime duration = (DurationTime) super.clone();
            if (combination != null)
            {
                duration.combination = (FractionalCombination) combination.clone();
            }
            return duration;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The same as {@link #getLengthInternal(long)}
     */
    @Deprecated
    public long getLength(long oneDayLength)
    {
        return getLengthInternal(oneDayLength);
    }

    /**
     * Returns the length of the duration in milliseconds, using length
     * of day of 24 hours and month of 30 days
     * @deprecated use {@link #getMillis()}
     */
    @Deprecated
    public long getLength()
    {
        // Uses a fixed 24-hour day and ignores com.cydevia.durationHoursPerDay, so it differs
        // from getMillis() whenever days are present.
        return getLength(24l * ONE_HOUR_MILLIS);
    }
    
    /**
     * Returns duration length in days (as float value)
     * @deprecated use {@link #getMillis()}
     */
    @Deprecated
    public float getInDays()
    {
        return (float) getLength() / (24 * ONE_HOUR_MILLIS);
    }

    /**
     * Returns duration length in months (as float value)
     * @deprecated use {@link #getMillis()}
     */
    @Deprecated
    public float getInMonths()
    {
        return (float) getLength() / (24 * ONE_HOUR_MILLIS * ONE_MONTH_DAYS);
    }

    /**
     * Returns duration length in years (as float value)
     * @deprecated use {@link #getMillis()}
     */
    @Deprecated
    public float getInYears()
    {
        return (float) getLength() / (24 * ONE_HOUR_MILLIS * ONE_YEAR_DAYS);
    }
}
