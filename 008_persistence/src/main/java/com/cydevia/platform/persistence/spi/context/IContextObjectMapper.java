package com.cydevia.platform.persistence.spi.context;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Project specific context object URI mapping.
 *
 */
public interface IContextObjectMapper {

    /**
     * Get project URI based on the given project context.
     *
     * @param contextId project context
     * @return project URI
     */
    public abstract SubterraURI getContextObjectURI(IContextId contextId);

}
