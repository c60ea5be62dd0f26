package com.cydevia.subterra.index;

/**
 * A query is not valid in the query language, e.g. it has a syntax error.
 */
public class QueryIndexException extends Exception
{
    private static final long serialVersionUID = 1L;

    public QueryIndexException(String message)
    {
        super(message);
    }

    public QueryIndexException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
