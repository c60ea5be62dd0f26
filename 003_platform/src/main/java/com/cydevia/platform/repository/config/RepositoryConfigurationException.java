/*
 * Builds a configuration exception that carries the repository location that could not be read.
 * Its message always starts with that location in square brackets. Each constructor passes its
 * optional text and cause to createMessage and then stores the location, so the message and
 * getLocation name the same place.
 */
package com.cydevia.platform.repository.config;

import com.cydevia.platform.config.ConfigurationException;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.subterra.base.location.ILocation;

/**
 * Exception that is thrown when an error occurs during reading
 * of repository configuration. Apart from other things, it provides
 * information about repository location that couldn't be read.
 * 
 */
public class RepositoryConfigurationException extends ConfigurationException {

    private static final long serialVersionUID = 1L;

    /**
     * Lets callers find out which location failed; each of the four constructors sets it once.
     */
    private final ILocation location;
    
    public RepositoryConfigurationException(ILocation location) {
        super(createMessage(location, null, null));
        this.location = location;
    }

    public RepositoryConfigurationException(ILocation location, String msg, Throwable t) {
        super(createMessage(location, msg, t), t);
        this.location = location;
    }

    public RepositoryConfigurationException(ILocation location, String msg) {
        super(createMessage(location, msg, null));
        this.location = location;
    }

    public RepositoryConfigurationException(ILocation location, Throwable t) {
        super(createMessage(location, null, t), t);
        this.location = location;
    }
    
    /**
     * @return location that couldn't be read 
     */
    public ILocation getLocation() {
        return location;
    }
    
    private static String getLocationString(ILocation loc) {
        return new StringBuilder("[").append(LocationUtils.getLocationString(loc)).append("]").toString();
    }
    
    /**
     * Joins the bracketed location, then ": " and the message if given, then ": " and the cause's
     * localized message if given. For example, msg "bad format" and a cause whose message is "EOF"
     * give "[<location>]: bad format: EOF"; with neither, only the bracketed location remains.
     */
    private static String createMessage(ILocation location, String msg,
            Throwable t) {
        StringBuilder buf = new StringBuilder();
        buf.append(getLocationString(location));
        if (msg != null) {
            buf.append(": ");
            buf.append(msg);
        }
        if (t != null) {
            buf.append(": ");
            buf.append(t.getLocalizedMessage());
        }
        return buf.toString();
    }

}
