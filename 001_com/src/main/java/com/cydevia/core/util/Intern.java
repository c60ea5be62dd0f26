package com.cydevia.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded pool of canonical string instances: equal strings passed through it share one instance
 * while they stay among the most recently used ones.
 */
public class Intern
{
    private final Map<String, String> pool;

    public Intern(final int maxSize)
    {
        pool = new LinkedHashMap<String, String>(16, 0.75f, true)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest)
            {
                return size() > maxSize;
            }
        };
    }

    /**
     * Returns the pooled instance equal to s, pooling s itself when there is none. Null stays null.
     */
    public synchronized String intern(String s)
    {
        if (s == null)
        {
            return null;
        }
        String pooled = pool.get(s);
        if (pooled == null)
        {
            pool.put(s, s);
            pooled = s;
        }
        return pooled;
    }
}
