/*
 * Keeps two access-ordered maps so either side of a pair can look up the other. Each map is capped
 * at maxSize by dropping its least recently accessed entry. The maps evict independently, so a
 * pair can linger in one direction after leaving the other. Re-putting a key with a new value also
 * leaves the old reverse entry in place.
 */
package com.cydevia.platform.sql.internal.def;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BiDirectionalCache<T, U> {
	@NotNull
	private final Map<T, U> forward;
	@NotNull
	private final Map<U, T> backward;
	
    public BiDirectionalCache(int maxSize) {
        forward = new LinkedHashMap<T, U>(maxSize, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<T, U> eldest) {
                // Called after each insert: with maxSize 2, a third distinct key makes size 3 and
                // the eldest is dropped.
                if (size() > maxSize) { 
                    return true;
                }
                
                return false;
            }
        };
        
        backward = new LinkedHashMap<U, T>(maxSize, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<U, T> eldest) {
                if (size() > maxSize) { 
                    return true;
                }
                
                return false;
            }
        };
    }
    
    public synchronized void put(@NotNull T t, @NotNull U u) {
    	forward.put(t, u);
    	backward.put(u, t);
    }
    
    @Nullable
    public synchronized U getForward(@NotNull T t) {
    	return forward.get(t);
    }
    
    @Nullable
    public synchronized T getBackward(@NotNull U u) {
    	return backward.get(u);
    }
}
