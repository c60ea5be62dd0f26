package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import org.apache.log4j.Logger;

/**
 * A repository exception that signal some trouble with a resource.
 * 
 */
public class ResourceConflictException extends RepositoryException {
	private static final long serialVersionUID = 691383333895918121L;

	/**
	 * Shared by all instances. Every constructor writes to it.
	 */
	private static final Logger log = Logger.getLogger(ResourceConflictException.class);
	
	/**
	 * The primary location.
	 */
	private final ILocation existingLocation;

	/**
	 * The secondary location or <code>null</code>.
	 */
	private final ILocation modifiedLocation;

	/**
	 * @param existingLocation
	 *            The primary resource location.
	 * @param modifiedLocation
	 *            The secondary resource location or <code>null</code>.
	 */
	public ResourceConflictException(ILocation existingLocation,
			ILocation modifiedLocation) {
		// The message is "existing -> modified". A null modified location prints as "null".
		super(existingLocation + " -> " + modifiedLocation);
		this.existingLocation = existingLocation;
		this.modifiedLocation = modifiedLocation;
		// Every constructor logs a warning with the stack trace at creation time, even if the
		// exception is never thrown or is caught later.
		log();
	}

	/**
	 * @param existingLocation
	 *            The primary resource location.
	 * @param modifiedLocation
	 *            The secondary resource location or <code>null</code>.
	 * @param message
	 *            The context message of the exception.
	 */
	public ResourceConflictException(ILocation existingLocation,
			ILocation modifiedLocation, String message) {
		// The format is "message: existing->modified", without the spaces used by the two-location
		// constructor. A null message prints as "null".
		super(message + ": " + existingLocation + "->" + modifiedLocation);
		this.existingLocation = existingLocation;
		this.modifiedLocation = modifiedLocation;
		log();
	}

	/**
	 * @param existingLocation
	 *            The primary resource location.
	 * @param modifiedLocation
	 *            The secondary resource location or <code>null</code>.
	 * @param cause
	 *            The cause of the exception. This exception will delegate all
	 *            information to this cause.
	 */
	public ResourceConflictException(ILocation existingLocation,
			ILocation modifiedLocation, Throwable cause) {
		super(existingLocation + "->" + modifiedLocation, cause);
		this.existingLocation = existingLocation;
		this.modifiedLocation = modifiedLocation;
		log();
	}

	/**
	 * @param existingLocation
	 *            The primary resource location.
	 * @param modifiedLocation
	 *            The secondary resource location or <code>null</code>.
	 * @param message
	 *            The context message of the exception.
	 * @param cause
	 *            The cause of the exception. This exception will delegate all
	 *            information to this cause.
	 */
	public ResourceConflictException(ILocation existingLocation,
			ILocation modifiedLocation, String message, Throwable cause) {
		super(message + ": " + existingLocation + "->" + modifiedLocation, cause);
		this.existingLocation = existingLocation;
		this.modifiedLocation = modifiedLocation;
		log();
	}

	private void log() {
		// Passing this as the throwable makes the stack trace appear in the log.
		log.warn("ResourceConflictException is being thrown", this);
	}

	/**
	 * @return The primary location.
	 */
	public ILocation getExistingLocation() {
		return existingLocation;
	}

	/**
	 * @return The secondary location or <code>null</code>.
	 */
	public ILocation getModifiedLocation() {
		return modifiedLocation;
	}

}
