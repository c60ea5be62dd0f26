/*
 * Identifies a file by project, repository, branch and location; every getter is declared
 * non-null.
 */
package com.siemens.cydevia.rt.collectors.api.model;

import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

public interface RtFileProperties {

	@NotNull
	ILocation getLocation();

	@NotNull
	String getBranch();

	@NotNull
	String getRepositoryId();

	@NotNull
	String getProjectId();
}
