package com.cydevia.platform.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.platform.TestServer;
import com.cydevia.subterra.index.IDb;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The head and history databases on embedded H2, as the program's start makes them, driven through IDb.
 */
class SqlDatabasesTest
{
    private static IDb db;

    @BeforeAll
    static void start() throws Exception
    {
        TestServer.platform();
        db = SqlScenario.db();
        // what the object index does once it has written the history
        db.setHistoryAvailable();
    }

    @Test
    void theStartCreatesTheHeadAndHistoryDatabasesWithATablePerPrototype() throws Exception
    {
        Path databases = TestServer.home().resolve("data/workspace/database");
        assertTrue(Files.isRegularFile(databases.resolve("cydevia.mv.db")));
        assertTrue(Files.isRegularFile(databases.resolve("cydevia_history.mv.db")));
        SqlScenario.assertTablePerPrototype(db, false);
    }

    @Test
    void objectsAreFoundBySqlInTheHeadAndInBaselinesAndDeletionIsMarkedInHistory()
    {
        SqlScenario.persistSearchAndDelete(db, "h2");
    }

    @Test
    void aSearchMayReturnAsManyRowsAsTheLimitButNotOneMore()
    {
        // the test server's limit is 10000 rows; rows whose first column is null count toward it but give no URI
        assertEquals(0, db.searchForURIs("SELECT NULL FROM SYSTEM_RANGE(1, 10000)").size());
        RuntimeException e = assertThrows(RuntimeException.class, () -> db.searchForURIs("SELECT NULL FROM SYSTEM_RANGE(1, 10001)"));
        assertTrue(ExceptionUtils.findException(e, IllegalStateException.class).getMessage().startsWith("Too big result of SQL query"));
    }
}
