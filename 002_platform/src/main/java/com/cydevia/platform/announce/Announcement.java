/*
 * Holds an announcement's sender, receivers, subject, content and content type in plain mutable
 * fields, and builds one from a DOM element. readAnnouncement checks the tag name, then reads each
 * optional child element through DOMHelper. A child that is absent leaves its field null. The
 * properties object is created along with each instance and is returned as is, so callers add
 * metadata to it directly.
 */
package com.cydevia.platform.announce;

import com.cydevia.core.util.xml.DOMHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * {@link IAnnouncement} implementation and loader.
 */
public class Announcement implements IAnnouncement {

    private String sender;
    private String[] receivers;
    private String subject;
    private String content;
    private String contentType;
    /**
     * Created eagerly so getProperties never returns null, as the interface requires; callers get
     * this same instance, so what they store in it stays with this announcement.
     */
    private Properties properties = new Properties();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getReceivers() {
        // Returns the stored array itself, or null when no receivers element was read.
        return receivers;
    }

    public void setReceivers(String[] receivers) {
        this.receivers = receivers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Reads an announcement from the given {@link Element}
     *
     * @param announcementEl the "announcement" element to read from
     * @return the read {@link IAnnouncement}
     * @throws Exception in case of any error
     */
    public static IAnnouncement readAnnouncement(Element announcementEl) throws Exception {
        // Only an element named exactly "announcement" is accepted; any other tag fails before any
        // field is read.
        if (!"announcement".equals(announcementEl.getTagName())) {
            throw new Exception("Cannot read announcement from element: " + announcementEl.getTagName() + "(required: announcement)");
        }
        Announcement announcement = new Announcement();

        Element subjectEl = DOMHelper.getContainedElement(announcementEl, "subject");
        if (subjectEl != null) {
            announcement.setSubject(DOMHelper.getContainedText(subjectEl));
        }

        Element senderEl = DOMHelper.getContainedElement(announcementEl, "sender");
        if (senderEl != null) {
            announcement.setSender(DOMHelper.getContainedText(senderEl));
        }

        Element receiversEl = DOMHelper.getContainedElement(announcementEl, "receivers");
        if (receiversEl != null) {
            // Each receiver child adds its text in document order, so two receiver elements give a
            // two-element array; a receivers element with no receiver children gives a zero-length
            // array rather than null.
            List receiverEls = DOMHelper.getContainedElements(receiversEl, "receiver");
            List receivers = new ArrayList(receiverEls.size());
            for (Iterator it = receiverEls.iterator(); it.hasNext();) {
                Element receiverEl = (Element) it.next();
                receivers.add(DOMHelper.getContainedText(receiverEl));
            }
            announcement.setReceivers((String[]) receivers.toArray(new String[receivers.size()]));
        }
        Element contentEl = DOMHelper.getContainedElement(announcementEl, "content");
        if (contentEl != null) {
            // Content type and content are set only together, both from the same content element;
            // without that element both stay null.
            announcement.setContentType(contentEl.getAttribute("type"));
            announcement.setContent(DOMHelper.getContainedText(contentEl));
        }

        return announcement;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Announcement[receivers=");
        // Arrays.toString prints "null" when receivers were never set, so toString works on a
        // partly filled announcement.
        sb.append(Arrays.toString(receivers));
        sb.append("; subject=");
        sb.append(subject);
        sb.append("]");
        return sb.toString();
    }

    /**
     * A {@link Properties} instance where additional metadata
     * can be stored.
     */
    @Override
    public Properties getProperties() {
        return properties;
    }
}
