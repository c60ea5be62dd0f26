package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

/**
 * A user as a persistent object.
 */
public interface IUser extends IPObject
{
}
