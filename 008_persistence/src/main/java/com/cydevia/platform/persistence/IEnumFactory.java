package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * An enum factory enables to get to enumerations for a key,
 * like cydevia.document.workitem and priority.
 * With the enumeration the list of valid options may be found out or default
 * options.
 */
public interface IEnumFactory
{
    /**
     * Resolves the enumeration for a key within the given revision context.
     */
    public IEnumeration getEnumeration(String key, IContextId revision);
}
