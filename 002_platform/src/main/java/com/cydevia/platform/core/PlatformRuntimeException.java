package com.cydevia.platform.core;

/**
 * Custom runtime exception for platform.  Whenever possible throw this
 * to indicate problems in the platform.
 *
 */
public class PlatformRuntimeException extends RuntimeException {

    /**
     * A fixed serialization id keeps serialized instances readable while the class stays
     * compatible.
     */
    private static final long serialVersionUID = 7946424642204353274L;

    public PlatformRuntimeException() {
        super();
    }

    public PlatformRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public PlatformRuntimeException(String message) {
        super(message);
    }

    public PlatformRuntimeException(Throwable cause) {
        super(cause);
    }
}
