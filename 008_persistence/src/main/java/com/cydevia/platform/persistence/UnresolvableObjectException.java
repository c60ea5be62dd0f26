package com.cydevia.platform.persistence;

/**
 * An exception mostly thrown from {@link IPObject#resolve()}
 * when an object cannot be found any more as it has been deleted
 */
public class UnresolvableObjectException extends PException
{

	/**
	 * All four constructors hand their arguments to the matching PException constructor. This one
	 * passes neither a message nor a cause.
	 */
	public UnresolvableObjectException()
    {
    }

    public UnresolvableObjectException(String message)
    {
        super(message);
    }

   
    public UnresolvableObjectException(String message, Throwable cause)
    {
        super(message, cause);
    }

    
    public UnresolvableObjectException(Throwable cause)
    {
        super(cause);
    }
    
}
