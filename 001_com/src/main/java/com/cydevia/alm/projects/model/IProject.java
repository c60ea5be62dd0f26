package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

/**
 * A project as a persistent object.
 */
public interface IProject extends IPObject
{
    /**
     * @return the name of the project
     */
    String getName();
}
