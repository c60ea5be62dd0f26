package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * A stored document cannot be read as an object: it is not in the document format.
 */
public class UnknownDocumentFormatException extends PersistenceException
{
    private static final long serialVersionUID = 1L;

    public UnknownDocumentFormatException(String message)
    {
        super(message);
    }

    public UnknownDocumentFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
