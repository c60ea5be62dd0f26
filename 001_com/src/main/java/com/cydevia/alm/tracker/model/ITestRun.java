package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObject;

/**
 * A test run as a persistent object.
 */
public interface ITestRun extends IPObject
{
}
