package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObject;

/**
 * A module (document) as a persistent object; its context is that of its project.
 */
public interface IModule extends IPObject
{
}
