/*
 * Checks that updating a work item, with a status change the configuration names, makes the
 * running program send one mail to a local GreenMail SMTP server. Root settings and the project's
 * notification rule are written, then the item is created and the server started. Two updates
 * follow, and only the second changes the status. The single received message's subject,
 * recipients, sender and body are then checked, and the finally block stops the server even when
 * an assertion fails.
 */
package com.cydevia.platform.persistence;

import static com.cydevia.platform.persistence.Persisted.asSystem;
import static com.cydevia.platform.persistence.Persisted.create;
import static com.cydevia.platform.persistence.Persisted.newData;
import static com.cydevia.platform.persistence.Persisted.platform;
import static com.cydevia.platform.persistence.Persisted.project;
import static com.cydevia.platform.persistence.Persisted.update;
import static com.cydevia.platform.persistence.Persisted.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.TestServer;
import com.cydevia.platform.persistence.internal.ILowLevelPersistence;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * E-mail notifications of the started program: a change of a work item whose notification the configuration
 * names (the settings at the repository root, the notification in the project) sends a mail to the SMTP server.
 */
class NotificationsTest
{
    @Test
    void aChangeThatTheConfigurationNamesSendsAMailWithItsSubject() throws Exception
    {
        IContextId project = project("Notified");
        // The root settings supply the sender address and the subject prefix that the subject
        // assertion expects in front of the rendered subject.
        write(".cydevia/notifications.xml", "<notifications><sender-address>cydevia@example.org</sender-address>"
                + "<subject-prefix>[Cydevia]</subject-prefix></notifications>");
        // The rule matches only updates whose status becomes verified; ${title} and ${user} are
        // filled from the item and the acting user.
        write("Notified/.cydevia/notifications.xml", "<notifications>"
                + "<notification event=\"workitem-updated\" statusTo=\"verified\" subject=\"${title} verified by ${user}\">"
                + "<email address=\"ann@example.org\"/></notification></notifications>");
        IDataObject dao = newData("WorkItem");
        dao.setValue("title", "Wombat report");
        dao.setValue("status", "open");
        SubterraURI item = create(project, dao);

        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.smtpPort(), "127.0.0.1", "smtp"));
        smtp.start();
        try
        {
            // a change to another status sends nothing
            IDataObject changed = copy(item);
            changed.setValue("title", "Wombat report v2");
            update(changed);
            changed = copy(item);
            changed.setValue("status", "verified");
            update(changed);

            // The mail arrives after update returns, so the test waits up to 20000 ms for the
            // first message.
            assertTrue(smtp.waitForIncomingEmail(20000, 1));
            // The extra second lets a wrongly sent mail for the title-only change arrive before
            // the count is checked to be exactly one.
            Thread.sleep(1000);
            assertEquals(1, smtp.getReceivedMessages().length);
            MimeMessage mail = smtp.getReceivedMessages()[0];
            // The prefix, a space, then the rendered subject; the user is system because
            // Persisted.update saves as the system user.
            assertEquals("[Cydevia] Wombat report v2 verified by system", mail.getSubject());
            assertEquals("ann@example.org", mail.getAllRecipients()[0].toString());
            assertEquals("cydevia@example.org", mail.getFrom()[0].toString());
            String body = GreenMailUtil.getBody(mail);
            assertTrue(body.contains("Event id: workitem-updated") && body.contains("Author: system"), body);
            assertTrue(body.contains("status: EnumOption[enumId=status,id=open]  ->  EnumOption[enumId=status,id=verified]"), body);
        }
        finally
        {
            smtp.stop();
        }
    }

    /**
     * Reads the item's stored data through the low-level persistence as the system user and passes
     * it through cloneDataObject, giving the base for the next update.
     */
    private static IDataObject copy(SubterraURI uri) throws Exception
    {
        ILowLevelPersistence lowLevel = platform().lookupService(ILowLevelPersistence.class);
        return asSystem(() -> DataObjectUtils.cloneDataObject(lowLevel.readDataObject(uri)));
    }
}
