/*
 * Repository exception that keeps the location of the resource involved and builds its message
 * from that location, optionally after a caller message.
 */
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

/**
 * Thrown when some problem with a resource occurred.
 */
public class ResourceException extends RepositoryException  {

	private static final long serialVersionUID = 3546121161460916445L;

	private final ILocation resource;

	public ResourceException(ILocation resource) {
		// The resource must not be null, because toString is called on it here.
		super(resource.toString());
		this.resource = resource;
	}
	
	public ResourceException(ILocation resource, String message) {
		// The message takes the form "message: location", e.g. "cannot read: /a/b" when the
		// location prints as /a/b.
		super(message + ": " + resource);
		this.resource = resource;
	}

	public ResourceException(ILocation resource, Throwable cause) {
		super(resource.toString(), cause);
		this.resource = resource;
	}
	
	public ResourceException(ILocation resource, String message, Throwable cause) {
		super(message + ": " + resource, cause);
		this.resource = resource;
	}
	
	public ILocation getResource() {
		return resource;
	}

}
