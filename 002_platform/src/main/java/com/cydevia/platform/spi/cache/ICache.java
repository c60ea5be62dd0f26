/*
 * Key-value cache contract with lookup, membership test, insertion, single and full removal, and
 * disposal.
 */
package com.cydevia.platform.spi.cache;

public interface ICache {

    public Object get(Object key);

    public boolean contains(Object key);

    public void put(Object key, Object value);

    public void remove(Object key);

    public void removeAll();

    public void dispose();

}
