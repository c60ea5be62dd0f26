package com.cydevia.core.util.types.duration;

import com.cydevia.core.util.math.MathExt;

import java.io.Serializable;

/**
 * Represents fraction value. Instances of this class are not thread-safe.
 */
@Deprecated
public class Fraction implements Serializable, Cloneable
{
    /** serial version id **/
    private static final long serialVersionUID = 2073535349683126029L;
    
    /**
     * The value is whole + nom/denom. The fields are public and mutable, and only the constructor
     * checks for a zero denominator.
     */
    public int whole;
    public int nom;
    public int denom;
    
    /**
     * Creates instance of fraction
     * @param whole the whole part of number
     * @param nom the nominator
     * @param denom the denominator
     */
    public Fraction(int whole, int nom, int denom)
    {
        if (denom == 0)
        {
            throw new IllegalArgumentException(
                    "Denominator cannot be zero (" + toRawString(whole,nom,denom) + ")");
        } else
        {
            this.whole = whole;
            this.nom = nom;
            this.denom = denom;
        }
    }
    
    /**
     * Creates instance of fraction
     * @param nom the nominator
     * @param denom the denominator
     */
    public Fraction(int nom, int denom)
    {
        this(0, nom, denom);
    }

    /**
     * Creates instance of fraction
     * @param whole the whole part of the number
     */
    public Fraction(int whole)
    {
        this(whole, 0, 1);
    }

    /**
     * fraction must not be null.
     */
    public Fraction(Fraction fraction)
    {
        this(fraction.whole, fraction.nom, fraction.denom);
    }
    
    /**
     * Reduces the fraction to canonical form, e.g., 
     * 16/6 to 2 2/3.
     */
    public void toCanonicalForm()
    {
        // Java division truncates towards zero, so a negative value keeps its sign in both parts:
        // -7/2 becomes -3 and -1/2. For example, 16/6 gives 2 and 4/6, then gcd 2 reduces it to 2
        // 2/3. Intermediate products must fit an int.
        int bigNom = (whole * denom) + nom;
        whole = bigNom / denom;
        nom = bigNom % denom;
        int d = MathExt.gcd(nom, denom);
        nom /= d;
        denom /= d;
    }
    
    /**
     * Returns fraction as float number
     */
    public float toFloat()
    {
        return whole + (float)nom/denom;
    }

    private static String toRawString(int whole, int nom, int denom) {
        return "" + whole + " " + nom + "/" + denom;
    }

    /** 
     * Returns string representation of fraction
     * @return the string containing fraction in form of <i["whole" "nom/denom"]> or
     * "0" if whole and fractional parts equal zero, e.g., 2 2/3
     */ 
    public String toString() {
        toCanonicalForm(); // normalizes this instance as a side effect
        String result = "";
        if (whole != 0) {
            result += whole;
        }
        if (nom != 0) {
            if (whole != 0) {
                result += " ";
            }
            result += nom + "/" + denom;
        }
        if ((whole == 0) && (nom == 0)) {
            result = "0";
        }
        return result;
    }

    /**
     * Converts the mixed representation (with whole and fractional parts)
     * to single fractional, e.g. 2 2/3 to 8/3.
     */
    public void toFactor()
    {
        nom += whole * denom;
        whole = 0;
    }

    /**
     * Adds new fraction to this one
     * @param fraction the fraction to add
     */
    public void add(Fraction fraction)
    {
        if (fraction == null)
        {
            return;
        }
        // Cross-multiplies without reducing first, so the denominator grows until toCanonicalForm
        // runs. For example, 1/2 + 1/3 gives 5/6. Whole parts add separately.
        nom = nom * fraction.denom + denom * fraction.nom;
        whole += fraction.whole;
        denom = denom * fraction.denom;
        toCanonicalForm();
    }

    /**
     * Multiplies this fraction by the specified one
     */
    public void multiple(Fraction fraction)
    {
        // Mixed parts cannot be multiplied directly, so both sides become single fractions first.
        // The argument is copied and stays unchanged. For example, 1 1/2 × 80/10 is 3/2 × 80/10 =
        // 240/20, which reduces to 12.
        toFactor();
        Fraction f = new Fraction(fraction);
        f.toFactor();
        nom *= f.nom;
        denom *= f.denom;
        toCanonicalForm();
    }

    /**
     * Inverts the fraction
     * @throws ArithmeticException if the nominator is zero
     */
    public void invert()
    {
        // The whole part is folded in first, so inverting 2 1/2 gives 2/5.
        toFactor();
        if (nom == 0) {
            throw new ArithmeticException("Attempt to invert fraction with zero nominator (" + toRawString(whole,nom,denom) + ")");
        } else 
        {
            int origNom = nom;
            nom = denom;
            denom = origNom;
            toCanonicalForm();
        }
    }

    /**
     * Divides this fraction by the specified one
     * @param fraction
     */
    public void divide(Fraction fraction)
    {
        // Dividing by zero throws ArithmeticException from invert. The argument is not modified.
        Fraction f = new Fraction(fraction);
        f.invert();
        multiple(f);
    }

    /**
     * Parses fraction from string. Possible string representations are like
     * "5/2", "10", "3 1/2" etc.
     * @param string the String containing fraction
     */
    public static Fraction parse(String string)
    {
        // Accepted forms are "w", "n/d" and "w n/d", split at the first space and the first slash.
        // An unparsable piece or a zero denominator returns null rather than throwing.
        String s = string == null ? null : string.trim();
        if (s == null)
        {
            return null;
        }

        String wS = "0";
        String nS = "0";
        String dS = "1";

        int space = s.indexOf(' ');
        if (space >= 0) {
            if (space == 0) {
                wS = "";
            } else
            {
                wS = s.substring(0, space);
            }
            if (space + 1 < s.length())
            {
                s = s.substring(space + 1);
            } else
            {
                s = "";
            }
        }
        
        int slash = s.indexOf('/');
        if ((space < 0) && (slash < 0)) {
            wS = s;
        } else
        {
            if (slash >= 0) {
                if (slash == 0) {
                    nS = "";
                } else
                {
                    nS = s.substring(0, slash);
                }
                if (slash + 1 < s.length())
                {
                    dS = s.substring(slash + 1);
                } else
                {
                    dS = "";
                }
            } else
            {
                // A second number without a slash is not an accepted form.
                nS = "";
            }
        }
        
        int w = 0;
        int n = 0;
        int d = 0;

        try
        {
            w = Integer.parseInt(wS);
            n = Integer.parseInt(nS);
            d = Integer.parseInt(dS);
        } catch (Exception e)
        {
            return null;
        }

        if (d == 0)
        {
            return null;
        } else
        {
            return new Fraction(w, n, d);
        }
    }
    
    /**
     * Convert float value to fraction with custom number of
     * digits after point.
     * @param quotient value
     * @param decimalPlaces after point
     * @return fraction
     */
    public static Fraction getFraction(float quotient, int decimalPlaces)
    {
        // The result is not reduced: 8.0 with one place is 80/10. Math.round rounds half up, so
        // 0.25 with one place gives 3/10.
        int factor = 1;
        for (int i = 0; i < decimalPlaces; i++)
        {
            factor *= 10;
        }
        
        int nominator = Math.round(quotient*factor);
        return new Fraction(nominator, factor);
    }

    /**
     * Copies the values, so this fraction shares no state with the argument.
     */
    public void set(Fraction fraction)
    {
        this.whole = fraction.whole;
        this.nom = fraction.nom;
        this.denom = fraction.denom;
    }

    public Object clone()
    {
        try
        {
            // A shallow copy is complete because all fields are primitives.
            return super.clone();
        } catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
