package com.cydevia.platform.announce;

import org.jetbrains.annotations.NotNull;

/**
 * A service capable of sending announcements through different transport mechanisms
 * using different announcers (see {@link com.cydevia.platform.announce.spi.IAnnouncer})
 */
public interface IAnnouncerService {

    /** SMTP e-mail transport */
    @NotNull String SMTP_TRANSPORT = "smtp";

    /**
     * Checks whether there's an announcer for the given transport.
     *
     * @param transport identifier of the transport eg. "smtp"
     * @return true if there's an announcer for this transport
     */
    public boolean hasAnnouncerForTransport(@NotNull String transport);

    /**
     * Sends the given {@link IAnnouncement} to all its receivers
     *
     * @param transport    the transport used to send the announcement
     * @param announcement the announcement to send
     * @throws Exception in case of any error
     */
    public void sendAnnouncement(@NotNull String transport, @NotNull IAnnouncement announcement) throws Exception;
}
