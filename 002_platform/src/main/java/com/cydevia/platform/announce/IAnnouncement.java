package com.cydevia.platform.announce;

import java.util.Properties;

/**
 * An announcement message description
 */
public interface IAnnouncement {

    /**
     * @return sender of the announcement
     */
    public String getSender();

    /**
     * @return receivers of the announcement
     */
    public String[] getReceivers();

    /**
     * @return subject of the announcement
     */
    public String getSubject();

    /**
     * @return content of the announcement
     */
    public String getContent();

    /**
     * Content type following standard MIME type (eg. text/plain, text/html, etc.)
     * It may be ignored as depending on the announcer.
     *
     * @return the contentType
     */
    public String getContentType();

    /**
     * A {@link Properties} instance where additional metadata
     * can be stored.
     *
     * @return never null
     */
    public Properties getProperties();
}
