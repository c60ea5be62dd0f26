/*
 * Four tests share one cluster, started before all of them and stopped after all of them;
 * startCluster also adds the history role once. The two integration tests each rebuild both
 * databases with createDatabases, write a program home with ProgramRun.home, and run a static
 * method of this class inside that program, passing a cluster URL as sqltest.postgres; then they
 * check the program's output. postgresMode and comparedDatabases run in the program and use
 * SqlScenario, node, documentItems and strings. The last two tests call the query rewriters
 * directly and need no database.
 */
package com.cydevia.platform.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.sql.internal.H2CompatibilityHelper;
import com.cydevia.platform.sql.internal.SqlModule;
import com.cydevia.platform.sql.internal.runtime.qt.MissingColumnInGroupByQueryTransformer;
import com.cydevia.platform.sql.internal.test.DBComparatorJobFactory;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.IDb;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SQL databases on PostgreSQL: a cluster of Debian's server started for the test, and a program of its own
 * for each mode (settings that hold from the start): the PostgreSQL mode, and PostgreSQL paired with H2 for the
 * DB comparator job. The checks named "in the program" run there.
 */
class PostgresTest
{
    /**
     * Shared by all tests; set in startCluster and closed in stopCluster.
     */
    private static PostgresCluster cluster;

    @BeforeAll
    static void startCluster() throws Exception
    {
        cluster = new PostgresCluster();
        // a user of its own for the history database; like the superuser cydevia (by "$user"), it makes its tables
        // in the schema cydevia
        cluster.execute("postgres", "CREATE ROLE history LOGIN SUPERUSER", "ALTER ROLE history SET search_path TO cydevia");
    }

    @AfterAll
    static void stopCluster()
    {
        cluster.close();
    }

    /**
     * Settings of the H2 servers that the PostgreSQL mode starts: free ports and a known admin password.
     */
    @NotNull
    private static String h2Servers() throws Exception
    {
        // Each call takes two new free ports, so the two program runs do not share H2 ports;
        // postgresMode reads the pgPort and admin password back to log into the H2 PG server.
        return "com.cydevia.database.tcpPort=" + TestServer.freePort() + "\ncom.cydevia.database.pgPort=" + TestServer.freePort()
                + "\ncom.cydevia.database.adminUserPassword=admin-secret";
    }

    @Test
    void thePostgresModeRewritesH2QueriesAndItsH2ServerAnswersPostgres() throws Exception
    {
        // Drops and recreates both databases, so nothing left by the other integration test
        // carries over.
        cluster.createDatabases();
        // The password part of internalPG is not checked by the cluster, which trusts loopback
        // connections.
        Path home = ProgramRun.home("com.cydevia.platform.internalPG=" + PostgresCluster.SUPERUSER + ":secret@127.0.0.1:" + cluster.port
                + "\ncom.cydevia.database.h2CompatibilityMode=true\n" + h2Servers(), "");
        String output = ProgramRun.run(home, PostgresTest.class.getName() + "#postgresMode", "-Dsqltest.postgres=" + cluster.url("cydevia"));
        // the program's shutdown service shuts the databases down
        assertTrue(output.contains("DBDef - Head database was shut down") && output.contains("DBDef - Historical database was shut down"), output);
    }

    /**
     * In the program: the scenario of H2 on PostgreSQL; H2 queries that PostgreSQL refuses as they are (the table
     * named by the keyword USER, a subquery without alias, a column neither grouped nor aggregated, H2's SYSDATE)
     * answer once rewritten; PostgreSQL reaches the H2 PG server through dblink.
     */
    static void postgresMode() throws Exception
    {
        IDb db = SqlScenario.db();
        db.setHistoryAvailable();
        SqlScenario.assertTablePerPrototype(db, true);
        SqlScenario.persistSearchAndDelete(db, "pg");

        SubterraURI user = SqlScenario.uri("pg", "User", "alice", null);
        // Revision 13 was created a day (86400000 ms) ago, so the SYSDATE query below finds it.
        SubterraURI revision = SubterraURI.getSubterraURI("data-service", "objects:/default/${Revision}13");
        db.persistHead(Arrays.asList(SqlScenario.object(user, "13"),
                SqlScenario.object(revision, "13", "created", new Date(System.currentTimeMillis() - 86400000L))), true);
        // Only the history copy carries revision 13 in its URI, and the baseline query at 13
        // returns that copy rather than the head one.
        db.persistHistory(Collections.singletonList(SqlScenario.object(SqlScenario.uri("pg", "User", "alice", "13"), "13")), false);
        SubterraURI first = SqlScenario.uri("pg", "WorkItem", "WI-1", null);

        // USER is a keyword on PostgreSQL, so this query answers only once the table name is
        // rewritten, as the helper test near the end shows.
        assertEquals(SqlScenario.set(user), SqlScenario.ofContext(db.searchForURIs("SELECT C_PK FROM User"), "pg"));
        assertEquals(SqlScenario.set(SqlScenario.uri("pg", "User", "alice", "13")),
                SqlScenario.ofContext(db.searchForURIsInBaseline("SELECT C_PK FROM User", 13, false), "pg"));
        assertEquals(SqlScenario.set(first), SqlScenario.ofContext(db.searchForURIs("SELECT C_PK FROM (SELECT C_PK FROM WorkItem)"), "pg"));
        // T.C_TITLE is neither grouped nor aggregated, so this answer depends on the GROUP BY
        // rewrite tested at the end.
        assertEquals(SqlScenario.set(first), SqlScenario.ofContext(
                db.searchForURIs("SELECT T.C_PK, T.C_TITLE FROM (SELECT C_PK, C_TITLE FROM WorkItem) T GROUP BY T.C_PK"), "pg"));
        // the program's revisions module writes the repository's revisions too
        assertTrue(db.searchForURIs("SELECT C_PK FROM Revision WHERE C_CREATED < SYSDATE").contains(revision));

        // the work items of a document's tree, kept for each revision in rel_module_workitem
        SubterraURI document = SqlScenario.uri("pg", "Module", "Doc", null);
        SubterraURI external = SqlScenario.uri("pg", "WorkItem", "WI-3", null);
        // Revision 14 holds both items under the root, one of them flagged external; revision 15
        // drops the external one.
        Map<String, Object> tree = node(null, false, node(first, false), node(external, true));
        db.persistHead(Collections.singletonList(SqlScenario.object(document, "14", "rootNode", tree)), true);
        db.persistHistory(Collections.singletonList(SqlScenario.object(SqlScenario.uri("pg", "Module", "Doc", "14"), "14", "rootNode", tree)), false);
        tree = node(null, false, node(first, false));
        db.persistHead(Collections.singletonList(SqlScenario.object(document, "15", "rootNode", tree)), false);
        db.persistHistory(Collections.singletonList(SqlScenario.object(SqlScenario.uri("pg", "Module", "Doc", "15"), "15", "rootNode", tree)), false);
        // The head shows the latest tree, 15, while the baseline at 14 still includes the item
        // dropped later, so external items count for the relation too.
        assertEquals(SqlScenario.set(first), documentItems(db, document, null));
        assertEquals(SqlScenario.set(first, external), documentItems(db, document, 14L));
        assertEquals(SqlScenario.set(first), documentItems(db, document, 15L));

        // The full-text database path is made canonical because it serves as dbname for the H2 PG
        // server; the port and password come from the settings written by h2Servers.
        String fullText = new File(SqlModule.getDatabaseDir(), "PG_LUCENE_FULLTEXT").getCanonicalPath();
        String h2Server = "dbname=" + fullText + " host=127.0.0.1 port=" + System.getProperty("com.cydevia.database.pgPort")
                + " user=admin password=" + System.getProperty("com.cydevia.database.adminUserPassword");
        try (Connection pg = DriverManager.getConnection(System.getProperty("sqltest.postgres"), PostgresCluster.SUPERUSER, ""))
        {
            // dblink runs the inner query on H2 from inside PostgreSQL; the alias list gives the
            // result's column a name and a type.
            Set<String> aliases = strings(pg, "SELECT name FROM dblink(?, ?) AS aliases(name varchar)", h2Server,
                    "SELECT ALIAS_NAME FROM INFORMATION_SCHEMA.FUNCTION_ALIASES");
            assertTrue(aliases.containsAll(Arrays.asList("LUCENE_FULLTEXT_QUERY", "LUCENE_FULLTEXT_QUERY_WITHOUT_EXPANSION")), aliases.toString());
            // the functions of the PostgreSQL database that call them
            Set<String> functions = strings(pg, "SELECT p.proname FROM pg_proc p JOIN pg_namespace n ON p.pronamespace = n.oid WHERE n.nspname = ?",
                    "cydevia");
            assertTrue(functions.containsAll(Arrays.asList("lucene_query", "lucene_query_limited", "lucene_query_without_expansion",
                    "lucene_query_limited_without_expansion")), functions.toString());
        }
    }

    /**
     * A node of a document's tree.
     */
    @NotNull
    private static Map<String, Object> node(@Nullable SubterraURI workItem, boolean external, Object... children)
    {
        // A LinkedHashMap keeps the keys in insertion order, and the children are copied into a
        // new mutable list.
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("workItem", workItem);
        node.put("external", external);
        node.put("children", new ArrayList<>(Arrays.asList(children)));
        return node;
    }

    /**
     * The work items of the document in the head (revision null) or in the baseline of the revision.
     */
    @NotNull
    private static Set<SubterraURI> documentItems(@NotNull IDb db, @NotNull SubterraURI document, @Nullable Long revision)
    {
        // Revision null asks the head and a number asks that revision's baseline. The URI is bound
        // as its stored key value, each result value is turned back into a URI, and duplicates
        // collapse in the set.
        return db.executeQuery("SELECT FK_WORKITEM FROM rel_module_workitem WHERE FK_URI_MODULE = ?", new IDb.DbWorkerEx<Set<SubterraURI>>()
        {
            @Override
            public void setParams(@NotNull PreparedStatement ps) throws SQLException
            {
                ps.setObject(1, db.uriToValue(document, true));
            }

            @Override
            public Set<SubterraURI> run(@NotNull ResultSet rs) throws Exception
            {
                Set<SubterraURI> items = new HashSet<>();
                while (rs.next())
                {
                    items.add(db.valueToUri(rs.getObject(1)));
                }
                return items;
            }
        }, revision, false);
    }

    @NotNull
    private static Set<String> strings(@NotNull Connection conn, @NotNull String sql, String... params) throws Exception
    {
        // Parameters are bound as strings in order from index 1; only the first column is
        // collected, so repeated values appear once.
        try (PreparedStatement ps = conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                ps.setString(i + 1, params[i]);
            }
            Set<String> result = new HashSet<>();
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(rs.getString(1));
                }
            }
            return result;
        }
    }

    @Test
    void theComparatorJobComparesLoggedQueriesOnH2AndPostgres() throws Exception
    {
        // Starts again from fresh databases; the history role made in startCluster survives, since
        // roles belong to the cluster.
        cluster.createDatabases();
        // the two databases named by their URLs, each opened as the user of its own key
        Path home = ProgramRun.home("com.cydevia.database.internalHeadDBUrl=" + cluster.url("cydevia")
                + "\ncom.cydevia.database.internalHistoricalDBUrl=" + cluster.url("cydevia_history")
                + "\ncom.cydevia.platform.sql.internalDB.head.user=" + PostgresCluster.SUPERUSER
                + "\ncom.cydevia.platform.sql.internalDB.historical.user=history"
                + "\ncom.cydevia.platform.sql.useH2AndPostgres=true\n" + h2Servers(),
                // the queries are logged where the job reads them
                "log4j.rootLogger=INFO, console, file\nlog4j.logger.SQL_QUERIES=DEBUG\n"
                        + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                        + "log4j.appender.file.File=${com.cydevia.home}/data/logs/main/log4j-1.log\n"
                        + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
                        + "log4j.appender.file.layout.ConversionPattern=%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c - %m%n");
        // The URL without a database name lets comparedDatabases append each database's name
        // itself; the log4j settings above send SQL_QUERIES at debug level to the file the job
        // reads.
        String output = ProgramRun.run(home, PostgresTest.class.getName() + "#comparedDatabases",
                "-Dsqltest.postgres=" + cluster.url(""));
        // the server's log names the database whose query failed
        assertTrue(output.contains("InternalCompositeDB - PostgreSQL threw"), output);
        // Only the PostgreSQL side may fail; the same queries must run on H2.
        assertFalse(output.contains("H2 threw"), output);
    }

    /**
     * In the program: each PostgreSQL database belongs to the user of its own key; the logged queries are run by
     * the job on both databases. One gives equal results, one different ones (PostgreSQL keeps an indexed text to
     * its index size, 2048 characters; H2 keeps all 3000), one fails on PostgreSQL.
     */
    static void comparedDatabases() throws Exception
    {
        IDb db = SqlScenario.db();
        db.setHistoryAvailable();
        try (Connection pg = DriverManager.getConnection(System.getProperty("sqltest.postgres") + "cydevia", PostgresCluster.SUPERUSER, "");
                Connection history = DriverManager.getConnection(System.getProperty("sqltest.postgres") + "cydevia_history",
                        PostgresCluster.SUPERUSER, ""))
        {
            String owner = "SELECT schema_owner FROM information_schema.schemata WHERE schema_name = ?";
            // The schema must be owned by the user of each database's key: the superuser for the
            // head and history for the historical database.
            assertEquals(Collections.singleton(PostgresCluster.SUPERUSER), strings(pg, owner, "cydevia"));
            assertEquals(Collections.singleton("history"), strings(history, owner, "cydevia"));
        }

        SubterraURI shortTitle = SqlScenario.uri("both", "WorkItem", "WI-1", null);
        SubterraURI longTitle = SqlScenario.uri("both", "WorkItem", "WI-2", null);
        // Longer than 2048 characters, so the LENGTH query below yields 3000 on H2 and 2048 on
        // PostgreSQL.
        char[] title = new char[3000];
        Arrays.fill(title, 'x');
        db.persistHead(Arrays.asList(SqlScenario.object(shortTitle, "20", "title", "Short"),
                SqlScenario.object(longTitle, "20", "title", new String(title))), true);
        assertEquals(SqlScenario.set(shortTitle, longTitle), SqlScenario.ofContext(db.searchForURIs("SELECT C_PK FROM WorkItem"), "both"));
        // The result is discarded: the query runs only to be logged, and the job later reports it
        // as the one with different data.
        db.executeQuery("SELECT C_PK, LENGTH(C_TITLE) FROM WorkItem", rs -> null, null, false);
        // H2VERSION is an H2 function, so the PostgreSQL side fails and the call throws.
        assertThrows(RuntimeException.class, () -> db.executeQuery("SELECT C_PK, H2VERSION() FROM WorkItem", rs -> null, null, false));

        IJobSchedulerService scheduler = PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);
        // Runs the comparator job at once with no parameters and waits for it; its own log file is
        // then read back for the checks.
        IJob job = scheduler.scheduleImmediately(new JobExecutionRequest(DBComparatorJobFactory.JOB_NAME, "compare", Collections.emptyMap()));
        job.join();
        String log = FileHelper.readToString(job.getJobUnit().getLogger().getLogFile());
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, job.getStatus().getType(), log);
        assertEquals("1 queries returned different results", job.getStatus().getMessage(), log);
        assertTrue(log.contains("Executing 3 queries on the head DB"), log);
        assertTrue(log.contains("Passed[H2: "), log);
        // The mismatch is reported as a row missing from H2's result: the long item's key with
        // length 2048, which only PostgreSQL returned.
        assertTrue(log.contains("Different Data[H2: ") && log.contains("The result from H2 is missing [[" + db.uriToValue(longTitle) + ", 2048]]"), log);
        assertTrue(log.contains("PostgreSQL threw"), log);
    }

    @Test
    void theTableUserIsRenamedWhereverItStandsOutsideQuotes()
    {
        // Renaming lowercases the name, also in a qualified column such as User.c_pk, and keeps a
        // trailing alias in place.
        assertEquals("select * from t_user u", H2CompatibilityHelper.replaceUserTableName("select * from user u"));
        assertEquals("t_user", H2CompatibilityHelper.replaceUserTableName("user"));
        assertEquals(",t_user", H2CompatibilityHelper.replaceUserTableName(",user"));
        assertEquals("select t_user.c_pk from t_user", H2CompatibilityHelper.replaceUserTableName("select User.c_pk from User"));
        // Quoted strings, quoted identifiers and words that merely contain user stay as they are.
        assertEquals("select 'user', \"user\", username from users", H2CompatibilityHelper.replaceUserTableName("select 'user', \"user\", username from users"));
        // A double quote inside a single-quoted literal does not open a quoted identifier, so the
        // user after the literal is still renamed.
        assertEquals("select 'a\"b' from t_user", H2CompatibilityHelper.replaceUserTableName("select 'a\"b' from user"));
    }

    @Test
    void aColumnMissingInGroupByIsAggregatedWhereItStandsAsAWholeName()
    {
        MissingColumnInGroupByQueryTransformer transformer = new MissingColumnInGroupByQueryTransformer();
        // The error message names the column; only that exact name is wrapped in array_agg, with
        // its short name given back as the alias.
        String message = "column \"t.a\" must appear in the GROUP BY clause or be used in an aggregate function";
        // t.ab shares the prefix t.a, and fromdate and selection contain the keywords from and
        // select; all three stay untouched in the lines below.
        assertEquals("select (array_agg(t.a))[1] as a, t.ab from t group by t.b", transformer.transform("select t.a, t.ab from t group by t.b", message));
        assertEquals("select (array_agg(t.a))[1] as a, t.fromdate from t group by t.b", transformer.transform("select t.a, t.fromdate from t group by t.b", message));
        assertEquals("select t.selection, (array_agg(t.a))[1] as a from t group by t.b", transformer.transform("select t.selection, t.a from t group by t.b", message));
    }
}
