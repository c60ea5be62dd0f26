package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * An option of a status enumeration.
 */
public interface IStatusOpt extends IEnumOption
{
}
