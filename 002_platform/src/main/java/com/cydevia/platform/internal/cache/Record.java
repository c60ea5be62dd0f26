/*
 * Wraps a cached value with a stamp taken from one class-wide counter under a lock, so a Record
 * created later gets a larger stamp, which GlobalHandler compares.
 */
package com.cydevia.platform.internal.cache;

import java.io.Serializable;

/**
 * Record in cache with time stamp.
 */
public class Record implements Serializable {
    private static final long serialVersionUID = 8598140223159376019L;

	public final long stamp;
	public final Object value;

	public Record(Object value) {
		this.value = value;
		this.stamp = createStamp();
	}

	private static long stampSeed = 0;

	synchronized private static long createStamp() {
		return stampSeed++;
	}
}
