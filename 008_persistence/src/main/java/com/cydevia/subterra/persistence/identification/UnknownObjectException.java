package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * No object has the given id.
 */
public class UnknownObjectException extends PersistenceException
{
    private static final long serialVersionUID = 1L;

    private final Object objectId;

    /**
     * @param objectId the SubterraURI or local id that named no object
     */
    public UnknownObjectException(Object objectId)
    {
        super("Unknown object: " + objectId);
        this.objectId = objectId;
    }

    public UnknownObjectException(Object objectId, Throwable cause)
    {
        super("Unknown object: " + objectId, cause);
        this.objectId = objectId;
    }

    /**
     * @return the SubterraURI or local id that named no object
     */
    public Object getObjectId()
    {
        return objectId;
    }
}
