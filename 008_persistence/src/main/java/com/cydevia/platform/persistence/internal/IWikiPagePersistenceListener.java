/*
 * Object persistence listener for wiki pages that can also drop its caches, either entirely or
 * only for the given URIs.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;

import java.util.Collection;

public abstract interface IWikiPagePersistenceListener extends IObjectPersistenceListener
{
  public abstract void clearCaches();

  public abstract void clearCaches(Collection<SubterraURI> uris);
}
