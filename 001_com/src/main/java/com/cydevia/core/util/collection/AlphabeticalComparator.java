package com.cydevia.core.util.collection;

import java.util.Comparator;

/**
 * Orders strings alphabetically ignoring case; strings differing only in case are ordered by
 * their characters, so the order is total.
 */
public class AlphabeticalComparator implements Comparator<String>
{
    @Override
    public int compare(String s1, String s2)
    {
        int result = s1.compareToIgnoreCase(s2);
        return result != 0 ? result : s1.compareTo(s2);
    }
}
