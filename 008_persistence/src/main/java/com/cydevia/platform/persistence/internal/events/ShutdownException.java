/*
 * Checked signal that the event queue has shut down and pop returns nothing.
 */
package com.cydevia.platform.persistence.internal.events;

public class ShutdownException extends Exception {

	private static final long serialVersionUID = 8498873763912043108L;
	
}
