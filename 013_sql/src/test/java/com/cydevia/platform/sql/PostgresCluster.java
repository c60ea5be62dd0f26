/*
 * The constructor does all setup in a fixed order: locate the binaries, make the directory, pick a
 * port, hand the directory to postgres when needed, then run initdb and pg_ctl start, and finally
 * register stop as a shutdown hook. Every command goes through run, which adds the runuser prefix
 * in the root case. stop serves both close and the hook. It is synchronized and acts only while
 * the data directory exists, so after a full cleanup a second call does nothing.
 */
package com.cydevia.platform.sql;

import com.cydevia.platform.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * A cluster of Debian's PostgreSQL server for a test: made with initdb in a temporary folder and served by
 * pg_ctl on a free loopback port (as the user postgres when the test runs as root, which the server refuses).
 * Its superuser is "cydevia"; connections from the loopback are trusted.
 */
final class PostgresCluster implements AutoCloseable
{
    static final String SUPERUSER = "cydevia";

    final int port;

    @NotNull
    private final Path dir;

    @NotNull
    private final File bin;

    /**
     * Read once per instance; it decides both the directory owner and the runuser prefix, so the
     * two always agree.
     */
    private final boolean asPostgres = "root".equals(System.getProperty("user.name"));

    PostgresCluster() throws Exception
    {
        bin = serverBinaries();
        dir = Files.createTempDirectory("cydevia-pg");
        port = TestServer.freePort();
        if (asPostgres)
        {
            // The server, running as postgres, must write into the cluster directory, which the
            // test process created as root.
            UserPrincipal postgres = dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres");
            Files.setOwner(dir, postgres);
        }
        run("initdb", "-D", dir.resolve("data").toString(), "-A", "trust", "-U", SUPERUSER, "-E", "UTF8", "--no-locale");
        // -w waits until the server accepts connections, and -k puts the Unix socket into the
        // cluster's own directory.
        run("pg_ctl", "-D", dir.resolve("data").toString(), "-l", dir.resolve("server.log").toString(), "-w", "-o",
                "-p " + port + " -c listen_addresses=127.0.0.1 -k " + dir, "start");
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    /**
     * The newest server of /usr/lib/postgresql.
     */
    @NotNull
    private static File serverBinaries()
    {
        // Only subdirectories holding bin/initdb count. Their names are parsed as integers, so 9,
        // 13 and 15 sort with 15 last, where a text sort would put 9 last. A name that is not a
        // number throws NumberFormatException.
        File[] versions = new File("/usr/lib/postgresql").listFiles(f -> new File(f, "bin/initdb").isFile());
        if (versions == null || versions.length == 0)
        {
            throw new IllegalStateException("No PostgreSQL server in /usr/lib/postgresql (Debian's postgresql)");
        }
        Arrays.sort(versions, Comparator.comparing(f -> Integer.parseInt(f.getName())));
        return new File(versions[versions.length - 1], "bin");
    }

    private void run(String program, String... args) throws Exception
    {
        List<String> command = new ArrayList<>();
        if (asPostgres)
        {
            command.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
        }
        command.add(new File(bin, program).getPath());
        command.addAll(Arrays.asList(args));
        TestServer.run(command.toArray(new String[0]));
    }

    @NotNull
    String url(@NotNull String database)
    {
        // An empty database name gives a URL ending in a slash, to which callers append a name
        // themselves.
        return "jdbc:postgresql://127.0.0.1:" + port + "/" + database;
    }

    @NotNull
    Connection connect(@NotNull String database) throws SQLException
    {
        // The empty password is accepted because initdb set trust authentication.
        return DriverManager.getConnection(url(database), SUPERUSER, "");
    }

    /**
     * Makes the databases the program works in, cydevia and cydevia_history, anew; each with the dblink extension
     * (the full-text functions reach H2 through it).
     */
    void createDatabases() throws SQLException
    {
        try (Connection conn = connect("postgres"); Statement st = conn.createStatement())
        {
            for (String database : new String[] {"cydevia", "cydevia_history"})
            {
                // Runs on the postgres database, since PostgreSQL cannot drop a database while
                // connected to it.
                st.executeUpdate("DROP DATABASE IF EXISTS " + database);
                st.executeUpdate("CREATE DATABASE " + database);
            }
        }
        for (String database : new String[] {"cydevia", "cydevia_history"})
        {
            // Extensions are per database, so each new database gets its own connection to create
            // dblink.
            try (Connection conn = connect(database); Statement st = conn.createStatement())
            {
                st.executeUpdate("CREATE EXTENSION dblink");
            }
        }
    }

    /**
     * Runs statements as the superuser in the database.
     */
    void execute(@NotNull String database, String... statements) throws SQLException
    {
        try (Connection conn = connect(database); Statement st = conn.createStatement())
        {
            for (String statement : statements)
            {
                st.executeUpdate(statement);
            }
        }
    }

    private synchronized void stop()
    {
        if (Files.isDirectory(dir.resolve("data")))
        {
            try
            {
                run("pg_ctl", "-D", dir.resolve("data").toString(), "-m", "fast", "-w", "stop");
            }
            catch (Exception e)
            {
                // already stopped
            }
            try (Stream<Path> files = Files.walk(dir))
            {
                // Reverse order deletes the deepest paths first, so each directory is empty before
                // its own delete.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            catch (Exception e)
            {
                // left for the system's cleanup
            }
        }
    }

    @Override
    public void close()
    {
        stop();
    }
}
