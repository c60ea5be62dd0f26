package com.cydevia.platform.internal.service.repository;

/**
 * Holds the last revision committed by the current thread.
 */
public class LastRevision {

	private final static ThreadLocal<String> lastRevisionTL = new ThreadLocal<String>();

	/**
	 * @return last revision commited by the current thread, or null
	 */
	public static String getLastRevisionCommitedByCurrentThread() {
		return lastRevisionTL.get();
	}
	
	/**
	 * A null removes this thread's entry instead of storing null; the getter returns null in both
	 * cases.
	 */
	public static void setLastRevisionCommitedByCurrentThread(String revision) {
		if (revision != null) {
			lastRevisionTL.set(revision);
		} else {
			lastRevisionTL.remove();
		}
	}
		
	private LastRevision() {
		// util class
	}

}
