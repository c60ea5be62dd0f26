package com.cydevia.alm.wiki.model;

import com.cydevia.platform.persistence.model.IPObject;

/**
 * A page of a wiki space as a persistent object.
 */
public interface IWikiPage extends IPObject
{
}
