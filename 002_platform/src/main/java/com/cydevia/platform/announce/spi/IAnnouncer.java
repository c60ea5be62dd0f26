package com.cydevia.platform.announce.spi;

import com.cydevia.platform.announce.IAnnouncement;

import java.util.Properties;

/**
 * Takes care of sending an announcement through a given channel
 * (eg. smtp, etc.)
 */
public interface IAnnouncer {

    /**
     * @param config properties to use to configure the announcer
     */
    public void initialize(Properties config);

    /**
     * Sends the given announcement
     *
     * @param announcement the announcement to send
     * @throws Exception when anything goes wrong
     */
    public void sendAnnouncement(IAnnouncement announcement) throws Exception;
}
