/*
 * Writes through the repository service's transactional connection and reads the results back
 * through its read-only connection, as a logged-in admin. commitAs runs one piece of work in a
 * transaction that TestServer.inTransaction commits, and readAs runs reads under the user's
 * subject with no transaction. The services are looked up once in start and shared by both tests.
 * Each test records the repository state before writing and compares it afterwards. Three
 * successful commits must advance the state by three, and a commit that throws must leave the
 * state and the files as they were.
 */
package com.cydevia.platform.internal.service.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.ResourceConflictException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import javax.security.auth.Subject;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Files, folders and properties written through the repository service's transactional connection on
 * svnserve, and read back through the read-only connection.
 */
class RepositoryFilesTest
{
    /**
     * Set once by start before any test runs, and shared by both tests and the helpers.
     */
    private static IRepositoryService repository;
    private static ITransactionService tx;
    private static ISecurityService security;

    @BeforeAll
    static void start() throws Exception
    {
        IPlatform platform = TestServer.platform();
        repository = platform.lookupService(IRepositoryService.class);
        tx = platform.lookupService(ITransactionService.class);
        security = platform.lookupService(ISecurityService.class);
    }

    /**
     * Encodes the text as UTF-8 so that read, which decodes as UTF-8, gives back the same string.
     */
    private static InputStream text(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Turns the file content into a string so the assertions can compare it with what text wrote.
     */
    private static String read(IRepositoryReadOnlyConnection connection, ILocation location) throws Exception
    {
        return IOUtils.toString(connection.getContent(location), StandardCharsets.UTF_8);
    }

    /** Runs the work as the user in one transaction, committed at the end. */
    private static void commitAs(Subject user, RepositoryWork work) throws Exception
    {
        // The connection is fetched inside the lambda, so it is looked up while the transaction
        // that inTransaction opened is running.
        TestServer.inTransaction(user, () -> work.run(repository.getConnection(IRepositoryService.DEFAULT)));
    }

    interface RepositoryWork
    {
        void run(IRepositoryConnection connection) throws Exception;
    }

    interface ReadWork
    {
        void run(IRepositoryReadOnlyConnection connection) throws Exception;
    }

    /** Reads as the user, outside a transaction. */
    private static void readAs(Subject user, ReadWork work) throws Exception
    {
        // The cast picks the PrivilegedExceptionAction form so the work may throw checked
        // exceptions; the action must return a value, hence the null.
        security.doAsUser(user, (PrivilegedExceptionAction<Object>) () -> {
            work.run(repository.getReadOnlyConnection(IRepositoryService.DEFAULT));
            return null;
        });
    }

    @Test
    void aTransactionWritesOneRevisionThatTheReadOnlyConnectionReads() throws Exception
    {
        Subject admin = security.login("admin", "admin-secret", "test");
        ILocation base = Location.getLocationWithRepository("default", "/files");
        // A one-element array because the lambda cannot assign a local variable; it carries the
        // state read before the commits out of readAs.
        String[] before = new String[1];
        readAs(admin, reader -> before[0] = reader.getCurrentRepositoryState());

        // The first of three commits: makeFolders creates a and a/b, and the two files and the
        // property are written in the same revision.
        commitAs(admin, c -> {
            c.makeFolders(base.append("a/b"));
            c.create(base.append("a/one.txt"), text("one"));
            c.create(base.append("a/gone.txt"), text("gone"));
            c.setProperty(base.append("a/one.txt"), "color", "blue");
            // inside the transaction the new files are listed, and only the files when asked so
            assertEquals(2, c.getSubLocations(base.append("a"), false, false).size());
            assertEquals(1, c.getSubLocations(base.append("a"), false, true).size());
        });
        // The copy is taken before the third commit changes one.txt, so the copy keeps the old
        // content "one".
        commitAs(admin, c -> {
            c.copy(base.append("a/one.txt"), base.append("a/b/copy.txt"), false);
            c.move(base.append("a/gone.txt"), base.append("moved.txt"), false);
        });
        // moved.txt exists only since the second commit, and this commit deletes it again.
        commitAs(admin, c -> {
            c.setContent(base.append("a/one.txt"), text("one, changed"));
            c.delete(base.append("moved.txt"));
        });

        readAs(admin, reader -> {
        // Each commitAs must give exactly one revision: a state of "10" before the writes must
        // read "13" here.
        assertEquals(Long.parseLong(before[0]) + 3, Long.parseLong(reader.getCurrentRepositoryState()));
        // The metadata asked for at the repository root is checked for the author of the last
        // commit, the third one.
        IRevisionMetaData last = reader.getRevisionMetaData(Location.getLocationWithRepository("default", "/"), false);
        assertEquals("admin", last.getAuthor());
        assertEquals("one, changed", read(reader, base.append("a/one.txt")));
        assertEquals("one", read(reader, base.append("a/b/copy.txt")));
        assertEquals("blue", reader.getProperty(base.append("a/one.txt"), "color"));
        assertFalse(reader.exists(base.append("moved.txt")));
        List<?> all = reader.getSubLocations(base, true);
        assertTrue(all.contains(base.append("a/b/copy.txt")), all.toString());
        // one.txt was created in the first commit and changed in the third; the copy and the move
        // in the second commit leave it alone, so it has two revisions.
        assertEquals(2, reader.getRevisionsMetaData(base.append("a/one.txt"), false).size());
        });
    }

    @Test
    void aConflictingWriteFailsAndRollsBack() throws Exception
    {
        Subject admin = security.login("admin", "admin-secret", "test");
        ILocation base = Location.getLocationWithRepository("default", "/conflict");
        // Committed on its own first, so x.txt exists when the failing transaction moves it.
        commitAs(admin, c -> c.create(base.append("x.txt"), text("x")));
        String[] before = new String[1];
        readAs(admin, reader -> before[0] = reader.getCurrentRepositoryState());

        // The exception must come out of commitAs, which means the commit fails as a whole.
        assertThrows(ResourceConflictException.class, () -> commitAs(admin, c -> {
            c.create(base.append("y.txt"), text("y"));
            c.move(base.append("x.txt"), base.append("z.txt"), false);
            c.copy(base.append("z.txt"), base.append("w.txt"), false);
        }));
        readAs(admin, reader -> {
            // An unchanged state and a missing y.txt show that the whole transaction was rolled
            // back, including the create that ran before the failing steps.
            assertEquals(before[0], reader.getCurrentRepositoryState());
            assertFalse(reader.exists(base.append("y.txt")));
        });
        // Once the failure has propagated, no transaction is left open on this thread.
        assertFalse(tx.txExists());
    }
}
