package com.cydevia.core.util.types.duration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents positive fractional linear combinations,
 * i.e. expressions like
 * 
 * c_1 * u_1 + ... + c_n * u_n,
 * 
 * where u_1, ..., u_n are units set at construction time,
 * and c_1, ..., c_n are positive fractions.
 * 
 * @category data_operations
 */
@Deprecated
public class FractionalCombination implements Serializable, Cloneable {
    /**
     * Unique identifier for Serializable concept.
     */
    private static final long serialVersionUID = -7482183769296611449L;
    /**
     * The names of the units.
     */
    private String[] units;
    /**
     * The set of unit names.
     */
    private Set unitsSet;
    /**
     * The map unit names -> coefficients.
     */
    private Map<String, Fraction> coeffs;
    /**
     * Creates a fractional combination of units which names are in the array.
     * @param units unit names
     */
    public FractionalCombination(String [] units) {
        // The array is kept as given, not copied. The coefficient map stays null until
        // setCoefficients or setCoefficientsMap runs, so getters, add, isZero and toString need
        // one of them first.
        this.units = units;
        this.unitsSet = new HashSet(Arrays.asList(units));
    }
    /**
     * Returns a coefficient for a given unit.
     * @param unit the name of the unit to return the coefficient for
     * @return the coefficient for the unit
     */
    public Fraction getCoefficient(String unit) {
        return coeffs.get(unit);
    }
    /**
     * Sets the coefficients for all the units.
     * The indices of the array correspond to indices of the names
     * of units passed to the constructor.
     * @param coefficients the coefficients for the units
     */
    public void setCoefficients(Fraction [] coefficients) {
        // Replaces the whole map. Entry i goes to units[i]. A longer array throws
        // ArrayIndexOutOfBoundsException. A shorter one leaves the remaining units without a
        // coefficient.
        coeffs = new HashMap<String, Fraction>();
        for (int i = 0; i < coefficients.length; i++) {
            coeffs.put(units[i], coefficients[i]);
        }
    }
    /**
     * Sets a coefficient for a unit.
     * @param unit the name of the unit to set the coefficient for
     * @param coeff the coefficient for the unit
     */
    public void setCoefficient(String unit, Fraction coeff) {
        // Any name is accepted, but only names from the constructor array are returned by
        // getCoefficients and toString.
        coeffs.put(unit, coeff);
    }
    /**
     * Returns the coefficients in an array.
     * @return an array with the coefficients for units.
     * The names of the units, which the coefficients
     * correspond to are given in @see #FractionalCombination(String [] units)
     */
    public Fraction [] getCoefficients() {
        // Units without a coefficient give null at their index.
        Fraction [] result = new Fraction[units.length];
        for (int i = 0; i < units.length; i++) {
            Fraction coeff = coeffs.get(units[i]);
            result[i] = coeff;
        }
        return result;
    }
    /**
     * Returns the map unit -> coefficient.
     * @return the map unit -> coefficient.
     * The names of the units are given in @see #FractionalCombination(String [] units)
     */
    public Map getCoefficientsMap() {
        // This is the live map, so changes made through it change this combination.
        return coeffs;
    }
    /**
     * Sets the coefficients of all the units.
     * @param coeffs the map with unit-coefficient structure to set
     */
    public void setCoefficientsMap(Map coeffs) {
        // Only constructor units are copied. Other keys, including the null key getMap uses for a
        // parse failure, are dropped, and absent units map to null.
        this.coeffs = new HashMap();
        for (String unit : units) {
            this.coeffs.put(unit, (Fraction)coeffs.get(unit));
        }
    }
    /**
     * Increases this combination by another one.
     * If this combination has "h" (hours) and "d" (days) units only
     * then days and hours carry over to each other using the
     * com.cydevia.durationHoursPerDay property (8 by default),
     * so that for example adding 27h results to 3d 3h if hours per day
     * is 8.
     * @param combination The fractional linear combination to add
     */
    public void add(FractionalCombination combination) {
        Map<String, Fraction> combinationMap = combination.getCoefficientsMap();
        // The hour/day carry applies only when the units are exactly "h" and "d". Example with 8
        // hours per day: 1d 2h plus 27h gives 29 hours and 1 day; 29 / 8 carries 3 days, leaving
        // 5h and 4d.
        if (this.unitsSet.size() == 2 && this.unitsSet.contains("h") && this.unitsSet.contains("d")) {
            // Falls back to 8 when the system property is unset or not an integer.
            int hoursPerDay = Integer.getInteger("com.cydevia.durationHoursPerDay", 8);
            // Copies are needed because summarize modifies its arguments. Null counts as zero.
            Fraction hoursToAdd = makeCopyOf(combinationMap.get("h"));
            Fraction daysToAdd = makeCopyOf(combinationMap.get("d"));
            summarize(hoursToAdd, daysToAdd, hoursPerDay);
            Fraction oldHours = makeCopyOf(this.coeffs.get("h"));
            Fraction oldDays = makeCopyOf(this.coeffs.get("d"));
            summarize(oldHours, oldDays, hoursPerDay);
            oldHours.add(hoursToAdd);
            oldDays.add(daysToAdd);
            // Only whole hours carry into days. Any fractional hours stay with the remainder.
            int extraDays = oldHours.whole / hoursPerDay;
            this.coeffs.put("h", new Fraction(oldHours.whole % hoursPerDay,oldHours.nom,oldHours.denom));
            this.coeffs.put("d", new Fraction(oldDays.whole + extraDays));
        } else {                
            // Skips units this combination lacks and null coefficients. The stored Fraction is
            // added to in place rather than replaced.
            Iterator<String> iter = combinationMap.keySet().iterator();
            while (iter.hasNext()) {
                String unit = iter.next();
                Fraction combinationCoeff = combinationMap.get(unit);
                if (this.unitsSet.contains(unit) && combinationCoeff != null) {
                    Fraction coeff = this.coeffs.get(unit);
                    if (coeff == null) {
                        coeff = new Fraction(0);
                        this.coeffs.put(unit, coeff);
                    }
                    coeff.add(combinationCoeff);
                }
            }
        }
    }

    /**
     * Moves the fractional part of the days into the hours.
     */
    private void summarize(@NotNull Fraction hours, @NotNull Fraction days, int hoursPerDay) {
        // Moves only the fractional part of the days into hours; whole days stay. Example: days
        // 1/3 at 8 hours per day gives 8 / 3 = 2 rem 2, so hours grow by 2 2/3 and days become
        // 0/1.
        int daysToAddNomInHours = days.nom * hoursPerDay;
        int extraHours = daysToAddNomInHours / days.denom;
        Fraction addToHours = new Fraction(
            extraHours,
            daysToAddNomInHours % days.denom,
            days.denom
        );
        hours.add(addToHours);
        days.denom = 1;
        days.nom = 0;
    }
    
    private Fraction makeCopyOf(@Nullable Fraction original) {
        // Null is treated as zero, so callers always get a fresh, independent Fraction.
        return original == null ? new Fraction(0) : new Fraction(original);
    }
    /** 
     * Returns true if all coefficients in this combination are zero.
     * @return true if all values are null or zero
     */
    public boolean isZero() {
        Iterator iter = coeffs.keySet().iterator();
        while (iter.hasNext()) {
            Fraction coeff = coeffs.get(iter.next());
            // A null coefficient counts as zero.
            if (coeff != null && coeff.toFloat() != 0) {
                return false;
            }
        }
        return true;
    }    
    /** 
     * Returns a String that is a textual representation
     * of this fractional linear combination.
     * @return a String with textual representation of this object
     */
    @Override
    public String toString() {
        // Output follows constructor unit order and skips null coefficients. The result is empty
        // when no unit has one.
        String s = "";
        for (String unit : units) {
            Fraction coeff = coeffs.get(unit);
            if (coeff == null) {
                continue;
            } 
            if (s.length() > 0) {
                s += " ";
            }
            s += coeff + unit;
        }
        return s;
    }
    /**
     * isSpaceChar matches Unicode space separators only, so tabs and line breaks are not removed.
     */
    private static void trim(StringBuffer sb) {    
        while (sb.length() > 0 && Character.isSpaceChar(sb.charAt(0))) {
            sb.deleteCharAt(0); 
        }
        while (sb.length() > 0 && Character.isSpaceChar(sb.charAt(sb.length() - 1))) {
            sb.deleteCharAt(sb.length() - 1);
        }
    }
    /**
     * Consumes the leading run of digits, spaces and '/', so "1 1/2h" passes "1 1/2" to
     * Fraction.parse.
     */
    private static Fraction readCoefficient(StringBuffer sb) {
        trim(sb);
        boolean completed = false;
        StringBuffer buffer = new StringBuffer(sb.length());
        while (sb.length() > 0 && !completed) {
            char ch = sb.charAt(0);
            if (Character.isDigit(ch) || ch == ' ' || ch == '/') {
                buffer.append(ch);
                sb.deleteCharAt(0);
            } else {
                completed = true;
            }            
        }            
        String string = buffer.toString();
        return Fraction.parse(string); 
    }
    /**
     * Reads up to the next digit and trims the result. Example: "3d 4h" yields "d" after "3", then
     * "h" after "4". Unit names therefore cannot contain digits.
     */
    private static String readUnit(StringBuffer sb) {
        StringBuffer readBuffer = new StringBuffer(sb.length());
        boolean completed = false;
        while (sb.length() > 0 && !completed) {
            char ch = sb.charAt(0);
            if (Character.isDigit(ch)) {
                completed = true;
            } else {
                readBuffer.append(ch);
                sb.deleteCharAt(0);
            }
        }
        trim(readBuffer);
        return readBuffer.toString();
    }
    /**
     * Repeated units are summed, so "1h 2h" gives h = 3. An unparsable coefficient stops parsing
     * and leaves a null key mapped to null. An empty string gives an empty map, and null throws
     * NullPointerException from StringBuffer.
     */
    public static Map getMap(String duration) {
        StringBuffer sb = new StringBuffer(duration);
        Map map = new HashMap();
        while (sb.length() > 0) {
            Fraction coefficient = readCoefficient(sb);
            String unit = readUnit(sb);
            if (coefficient == null) {
                map.put(null, null);
                break;
            }
            Fraction count = (Fraction)map.get(unit);
            if (count != null) {
                count.add(coefficient);
            } else {
                map.put(unit, coefficient);
            }
        }
        return map;
    }
    /**
     * Parses a string into a new fractional linear combination
     * with the units of this one.
     * Units that are not in the string get no coefficient.
     * @param duration the string to parse
     * @return the new fractional linear combination, or null if duration is null
     */
    public FractionalCombination parseDuration(String duration) {
        if (duration == null) {
            return null;
        }
        Map map = getMap(duration);
        // The new combination shares this combination's units array.
        FractionalCombination combination = new FractionalCombination(units);
        combination.setCoefficientsMap(map);
        return combination;
    }
    private boolean isUnit(String unit) {
        // A null name never matches.
        for (String unit2 : units) {
            if (unit2.equals(unit)) {     
                return true;
            }
        }
        return false;
    }
    public static boolean isValid(String duration, String[] units) {
        Map map = FractionalCombination.getMap(duration);
        Set keySet = map.keySet();
        // More distinct keys than units means at least one is foreign, so it can fail early. The
        // null parse-failure key counts as a key and also fails isUnit. An empty duration is
        // valid.
        if (keySet.size() > units.length) {
            return false;
        }
        FractionalCombination fc = new FractionalCombination(units);
        Iterator iter = keySet.iterator();
        while (iter.hasNext()) {
            String unit = (String) iter.next();
            if (!fc.isUnit(unit)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object clone() {
        try {
            FractionalCombination fractionalCombination = (FractionalCombination)super.clone();
            // Coefficients are copied deeply, but units and unitsSet stay shared with the original
            // through the shallow super.clone.
            if (coeffs != null) {
                fractionalCombination.coeffs = new HashMap<String, Fraction>();
                for (Map.Entry<String, Fraction> coeffEntry : coeffs.entrySet()) {
                    String unit = coeffEntry.getKey();
                    Fraction fraction = coeffEntry.getValue();
                    if (fraction != null) {
                        fraction = (Fraction)fraction.clone();
                    }
                    fractionalCombination.coeffs.put(unit, fraction);
                }
            }
            return fractionalCombination;
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }
}
