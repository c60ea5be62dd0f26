package com.cydevia.platform.service.repository;

import java.util.Date;

/**
 * A revision meta data object describes an operation performed on a SCM.
 * This object can be used in two different ways: to determine the meta
 * information of a particular revision or to gather all changes between two
 * repository states.
 */
public interface IRevisionMetaData
{

	/**
	 * Returns the revision value. For text based SCMs, this is a plain integer
	 * value. Concurrent revisions of different branches are denoted by suffixes.
	 */
	String getName();

	/**
	 * Returns the author which performed the change of this revision. This
	 * contains a user account name but not the corresponding user object.
	 */
	String getAuthor();

	/**
	 * The supplied change description.
	 */
	String getDescription();

	/**
	 * Returns the date value of this revision.
	 */
	Date getDate();

}
