/*
 * Serializable holder of one resource's metadata for a fixed location: kind, size, last change
 * date, revision and author, a custom-property flag and an accessible URI. Only the location is
 * set at construction, and the rest are filled in through setters. Fields that are never set stay
 * null, size stays 0 and the flag stays false, and toString reports every field including these
 * defaults.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.IResourceProperties;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.Date;

public class ResourceProperties implements IResourceProperties, Serializable {

	/**
	 * Fixed so that serialized instances still deserialize against this class while its fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -2162487868005494119L;

	/**
	 * Serializing this object also writes the location, so the ILocation passed in must itself be
	 * serializable.
	 */
	private final ILocation location;

    public ResourceProperties(ILocation location) {
		this.location = location;
	}

	private String resourceKind = null;

	private long fileSize = 0;

	private Date lastChangedDate = null;

	private String lastChangedRevision = null;

	private String lastChangedAuthor = null;

	private boolean customProperties = false;

	private String accessibleURI = null;

	public ILocation getLocation() {
		return this.location;
	}

	public String getResourceKind() {
		return this.resourceKind;
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public Date getLastChangedDate() {
		return this.lastChangedDate;
	}

	public String getLastChangedRevision() {
		return this.lastChangedRevision;
	}

	public String getLastChangedAuthor() {
		return this.lastChangedAuthor;
	}

	public boolean hasCustomProperties() {
		return this.customProperties;
	}

	public void setResourceKind(String resourceKind) {
		// This is the only setter that rejects null, so the kind can be null only if it was never
		// set.
		if (resourceKind == null) {
			throw new IllegalArgumentException("resourceKind is null");
		}
		this.resourceKind = resourceKind;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setLastChangedDate(Date lastChangedDate) {
		this.lastChangedDate = lastChangedDate;
	}

	public void setLastChangedRevision(String lastChangedRevision) {
		this.lastChangedRevision = lastChangedRevision;
	}

	public void setLastChangedAuthor(String lastChangedAuthor) {
		this.lastChangedAuthor = lastChangedAuthor;
	}

	public void setCustomProperties(boolean customProperties) {
		this.customProperties = customProperties;
	}

	public void setAccessibleURI(String uri) {
		this.accessibleURI = uri;
	}

	/**
	 * Lists every field, including the accessible URI that has no place in the getters above it.
	 */
	public String toString() {
		return "resource location " + this.location + ", kind "
				+ this.resourceKind + ", size " + this.fileSize
				+ ", last changed date " + this.lastChangedDate
				+ ", last changed revision " + this.lastChangedRevision
				+ ", last changed author " + this.lastChangedAuthor
				+ ", custom properties " + this.customProperties
				+ ", accessible URI " + this.accessibleURI;
	}

	public String getAccessibleURI() {
		return this.accessibleURI;
	}
}
