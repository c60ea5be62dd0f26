/*
 * Checks the platform services of a started test server: a password login, transaction begin,
 * commit and rollback, a transactional cache, mail announcements through a local SMTP server,
 * localized messages, configuration properties and a second platform built from the bundles. All
 * tests share one platform and transaction service looked up once before the first test, and each
 * transaction test ends every transaction it begins.
 */
package com.cydevia.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.config.IConfigService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.hivemind.EclipseHiveMindPlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.spi.cache.TransactionalCache;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The platform services of the started program: login, transactions, announcements, localization,
 * configuration properties and caches.
 */
class PlatformServicesTest
{
    private static IPlatform platform;
    private static ITransactionService tx;

    @BeforeAll
    static void start() throws Exception
    {
        platform = TestServer.platform();
        tx = platform.lookupService(ITransactionService.class);
    }

    @Test
    void aUserOfThePasswdFileLogsInAndAWrongPasswordIsRefused() throws Exception
    {
        ISecurityService security = platform.lookupService(ISecurityService.class);
        // The user name and password are expected in the test server's passwd file; the third
        // argument is the login source.
        Subject subject = security.login("admin", "admin-secret", "test");
        assertEquals("admin", security.getSubjectUser(subject));
        // A wrong password must raise AuthenticationFailedException, not return a subject.
        assertThrows(AuthenticationFailedException.class, () -> security.login("admin", "wrong", "test"));
    }

    @Test
    void transactionsCommitRollBackAndRefuseACommitMarkedRollbackOnly() throws Exception
    {
        TransactionLocal<String> local = new TransactionLocal<String>();
        tx.beginTx();
        local.set("in transaction");
        // A TransactionLocal holds its value only while its transaction lives; the rollback drops
        // it and ends the transaction.
        assertTrue(local.holds());
        tx.rollbackTx();
        assertFalse(local.holds());
        assertFalse(tx.txExists());

        // execute runs the body inside a transaction that it begins and ends itself, so txExists
        // is true within and false afterwards.
        assertEquals("done", TransactionExecuter.execute(new RunnableWEx<String>()
        {
            @Override
            public String runWEx()
            {
                return tx.txExists() ? "done" : "no transaction";
            }
        }));
        assertFalse(tx.txExists());

        tx.beginTx();
        tx.setRollbackOnly("broken on purpose");
        // A transaction marked rollback-only refuses the commit with the given reason as the
        // message, and is still ended.
        RollbackException refused = assertThrows(RollbackException.class, tx::commitTx);
        assertEquals("broken on purpose", refused.getMessage());
        assertFalse(tx.txExists());
    }

    @Test
    void aTransactionalCacheKeepsWhatACommittedTransactionPut() throws Exception
    {
        TransactionalCache cache = new TransactionalCache(tx, null);
        tx.beginTx();
        cache.put("kept", "1");
        tx.commitTx();
        tx.beginTx();
        cache.put("dropped", "2");
        tx.rollbackTx();
        // Only the committed put survives; the rolled-back one never reaches the shared cache.
        assertEquals("1", cache.get("kept"));
        assertNull(cache.get("dropped"));
    }

    @Test
    void aCommittedTransactionPublishesItsNewerRevisionOverAnOlderOneLoadedMeanwhile() throws Exception
    {
        TransactionalCache cache = new TransactionalCache(tx, null);
        tx.beginTx();
        cache.put("WorkItem", revision(5));
        // This thread runs outside the open transaction; join makes its put of revision 3 land
        // before the commit, which must still leave revision 5.
        Thread load = new Thread(() -> cache.put("WorkItem", revision(3)));
        load.start();
        load.join();
        tx.commitTx();
        assertEquals(5, ((IDataObject) cache.get("WorkItem")).getValue("revision"));
    }

    private static IDataObject revision(int revision)
    {
        // The test reads only the revision value, so both constructor arguments are null.
        DataObject data = new DataObject(null, null);
        data.setValue("revision", revision);
        return data;
    }

    @Test
    void anAnnouncementReachesTheSmtpServer() throws Exception
    {
        // A local GreenMail server listens on the port given by TestServer.smtpPort() and receives
        // the announcement.
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.smtpPort(), "127.0.0.1", "smtp"));
        smtp.start();
        try
        {
            IAnnouncerService announcer = platform.lookupService(IAnnouncerService.class);
            Announcement announcement = new Announcement();
            announcement.setSender("server@example.org");
            announcement.setReceivers(new String[] {"a@example.org", "b@example.org"});
            announcement.setSubject("Build broken");
            announcement.setContent("details");
            announcement.setContentType("text/plain");
            announcer.sendAnnouncement(IAnnouncerService.SMTP_TRANSPORT, announcement);

            // Waits up to 5000 ms for two messages, one for each receiver.
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            MimeMessage first = smtp.getReceivedMessages()[0];
            assertEquals("Build broken", first.getSubject());
            assertEquals("server@example.org", first.getFrom()[0].toString());
            // An unknown transport name must fail rather than drop the announcement silently.
            assertThrows(Exception.class, () -> announcer.sendAnnouncement("pigeon", announcement));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            smtp.stop();
        }
    }

    @Test
    void localizationGivesTheEnglishTextAndMarksUnknownKeys() throws Exception
    {
        assertEquals("Login failed: wrong user name or password, or no permission to log in.", Localization.getString("login.noPermissionToLogin"));
        // An unknown key yields its name behind a fixed marker rather than null or an exception.
        assertEquals("MESSAGE NOT FOUND: no.such.key", Localization.getString("no.such.key"));
    }

    @Test
    void theConfigServiceServesTheContributedConfigurationFile() throws Exception
    {
        IConfigService config = platform.lookupService(IConfigService.class);
        // The returned properties keep their full keys, prefix included.
        assertEquals("system", config.getApplicationProperties("com.cydevia.userManagement.").getProperty("com.cydevia.userManagement.systemUser"));
        // A key equal to the prefix also matches.
        assertTrue(config.getApplicationProperties("controlPort").containsKey("controlPort"));
    }

    @Test
    void theEclipsePlatformBuildsItsRegistryFromTheBundles() throws Exception
    {
        // A new EclipseHiveMindPlatform, separate from the shared one, must be able to look up the
        // platform service.
        assertNotNull(new EclipseHiveMindPlatform().lookupService(IPlatformService.class));
    }
}
