/*
 * Runs the same end-to-end check twice, once with async false and once with it true. run builds a
 * throwaway plug-in directory and a program home whose configuration points the head's external
 * database at an H2 file inside that plug-in. It then starts a separate program that calls
 * fedFromTheHead. fedFromTheHead reads that configuration back as system properties, drives one
 * work item through create, change and delete in the head, and reads the external table after each
 * step, polling when async.
 */
package com.cydevia.platform.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.platform.sql.internal.SqlModule;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.IDb;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

/**
 * An external database named by the configuration (com.cydevia.platform.sql.externalDB.head.url) and served by a
 * contribution of another plug-in to the extension point external_databases: the test's plug-in, installed in the
 * program's framework before the start, contributes H2 databases (TestExternalDatabase).
 */
class ExternalDatabaseTest
{
    /**
     * Every key of the external head database shares this prefix, both in the written
     * configuration and when read back in the program.
     */
    private static final String PREFIX = "com.cydevia.platform.sql.externalDB.head.";

    @Test
    void theHeadsRowsAreWrittenToTheExternalDatabaseDirectly() throws Exception
    {
        run(false);
    }

    @Test
    void theHeadsRowsReachTheExternalDatabaseThroughTheQueue() throws Exception
    {
        run(true);
    }

    private static void run(boolean async) throws Exception
    {
        // A bare plug-in directory: the manifest names the bundle, plugin.xml contributes
        // TestExternalDatabase to the external_databases point, and the H2 file named external is
        // created in the same directory.
        Path plugin = Files.createTempDirectory("cydevia-plugin");
        Files.createDirectories(plugin.resolve("META-INF"));
        Files.write(plugin.resolve("META-INF/MANIFEST.MF"), ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
                + "Bundle-SymbolicName: com.cydevia.test.externaldb;singleton:=true\nBundle-Version: 1.0.0\n").getBytes(StandardCharsets.UTF_8));
        Files.write(plugin.resolve("plugin.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>\n"
                + "   <extension point=\"com.cydevia.platform.sql.external_databases\">\n"
                + "      <database class=\"" + TestExternalDatabase.class.getName() + "\"/>\n"
                + "   </extension>\n</plugin>\n").getBytes(StandardCharsets.UTF_8));
        // The async key ends the configuration, so the same key chooses the path under test inside
        // the program.
        Path home = ProgramRun.home(PREFIX + "url=jdbc:h2:" + plugin.resolve("external") + "\n" + PREFIX + "user=external\n" + PREFIX
                + "password=external-secret\n" + PREFIX + "async=" + async, "");
        ProgramRun.run(home, ExternalDatabaseTest.class.getName() + "#fedFromTheHead", "-Dsqltest.plugin=" + plugin);
    }

    /**
     * In the program: a work item created, changed and deleted in the head is so in the external database: at once
     * when it is written directly, in time through the queue (kept in files of the work dir).
     */
    static void fedFromTheHead() throws Exception
    {
        String url = System.getProperty(PREFIX + "url");
        boolean async = Boolean.parseBoolean(System.getProperty(PREFIX + "async"));
        IDb db = SqlScenario.db();
        SubterraURI item = SqlScenario.uri("ext", "WorkItem", "WI-1", null);
        try (Connection external = DriverManager.getConnection(url, "external", "external-secret"))
        {
            // Revisions rise from 30 to 31 to 32 across create, change and delete.
            db.persistHead(Collections.singletonList(SqlScenario.object(item, "30", "title", "Created")), true);
            assertEventually(async, "Created", () -> title(external, item));
            db.persistHead(Collections.singletonList(SqlScenario.object(item, "31", "title", "Changed")), false);
            assertEventually(async, "Changed", () -> title(external, item));
            // Deleting goes by the revisioned URI while the check still asks for the unrevisioned
            // key; a null title means the row has left the table.
            db.delete(Collections.singletonList(SqlScenario.uri("ext", "WorkItem", "WI-1", "32")));
            assertEventually(async, null, () -> title(external, item));
        }
        // The queue directory name is the URL with each listed character turned into an
        // underscore, so jdbc:h2:/tmp/p-1/external gives jdbc_h2__tmp_p_1_external. Its actions
        // file must exist in the async run and must not exist in the direct one.
        String queue = url;
        for (char c : ":/\\?&=-.%# ".toCharArray())
        {
            queue = queue.replace(c, '_');
        }
        assertEquals(async, Files.isRegularFile(SqlModule.getDatabaseDir().toPath().resolve(queue).resolve("actions")));
    }

    @Nullable
    private static String title(@NotNull Connection external, @NotNull SubterraURI item) throws Exception
    {
        try (PreparedStatement ps = external.prepareStatement("SELECT C_TITLE FROM WorkItem WHERE C_PK = ?"))
        {
            ps.setString(1, item.toString());
            try (ResultSet rs = ps.executeQuery())
            {
                // Null when no row matches, which is what the delete step expects.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * The value at once, or, when it comes through the queue, within 30 seconds.
     */
    private static void assertEventually(boolean async, @Nullable String expected, @NotNull Callable<String> actual) throws Exception
    {
        // With async false the loop never runs, and the final check demands the value at once.
        // Otherwise it polls up to 300 times, 100 ms apart, and the last assertEquals reports
        // whatever value holds then.
        for (int i = 0; async && i < 300 && !Objects.equals(expected, actual.call()); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.call());
    }
}
