package com.cydevia.core.util.math;

/**
 * Integer arithmetic the JDK lacks.
 */
public final class MathExt
{
    private MathExt()
    {
    }

    /**
     * Greatest common divisor, never negative: gcd(-4, 6) is 2 and gcd(0, n) is |n|.
     */
    public static int gcd(int a, int b)
    {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0)
        {
            int r = a % b;
            a = b;
            b = r;
        }
        return a;
    }
}
