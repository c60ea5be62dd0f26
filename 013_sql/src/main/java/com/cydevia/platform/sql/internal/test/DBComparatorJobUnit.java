/*
 * Reads SQL queries from the log4j log files under the data directory and hands each logged SELECT
 * to IDb._testCompareSearchOnAllAvailableDBs. The job fails when any comparison reports a
 * difference. runInternal first calls parseLogsForQueries, which scans every matching file in
 * logsDir and collects the distinct query texts. Each comparison uses the baseline revision,
 * history flag and timeout held in the fields the setters write. The prefix of each textual result
 * decides whether the query is logged as passed or counted as a failure.
 */
package com.cydevia.platform.sql.internal.test;

import com.google.inject.Inject;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.subterra.index.IDb;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class DBComparatorJobUnit extends AbstractJobUnit
{

    /**
     * This marker identifies a log line that carries a SQL query, and the query text follows it
     * after a dash.
     */
    private static final String SQL_LOG_PREFIX = "SQL_QUERIES";
    private static final Path LOG_HOME = Paths.get("logs", "main");

    /**
     * Resolved once in the constructor; if this directory does not exist, runInternal fails
     * without reading anything.
     */
    private final Path logsDir;
    private IDb db;
    /**
     * Only a value above 0 selects the baseline wording in the log message, but the value is
     * passed unchanged to every comparison.
     */
    private long baselineRevision;
    private boolean runOnHistory;
    /**
     * Per-query timeout in minutes, converted to seconds before each comparison call, so the
     * default 5 becomes 300.
     */
    private int timeOutInMinutes = 5;

    public DBComparatorJobUnit(String name, IJobUnitFactory creator)
    {
        super(name, creator);
        // Member injection calls the @Inject setter setDB here, so db is set before runInternal
        // uses it.
        GuicePlatform.getGlobalInjector().injectMembers(this);
        // Logs are read from the "logs/main" folder under the directory given by the
        // com.cydevia.data system property.
        logsDir = Paths.get(System.getProperty("com.cydevia.data")).resolve(LOG_HOME);
    }

    @Inject
    public void setDB(IDb db)
    {
        this.db = db;
    }

    @Override protected IJobStatus runInternal(IProgressMonitor progress)
    {

        if (Files.exists(logsDir))
        {
            // Only "Different Count" and "Different Data" results increase this count; other
            // non-OK results are logged as errors but do not fail the job.
            int failedStatementsCount = 0;
            try
            {
                Set<String> queries = parseLogsForQueries();
                String dbInfoPrefix = "Executing " + queries.size() + " queries";
                // These branches only choose the log wording, and runOnHistory is checked first,
                // so with both flags set the whole-history message is written.
                if (runOnHistory) {
                    getLogger().info(dbInfoPrefix + " on whole historical DB: cydevia_history."); }
                else if (baselineRevision > 0L) {
                    getLogger().info(dbInfoPrefix + " in baseline " + baselineRevision +" on historical DB: cydevia_history."); }
                else {
                    getLogger().info(dbInfoPrefix + " on the head DB: cydevia."); }

                int execCount = 1;
                for (String query : queries)
                {
                    // The progress percentage is truncated to an int; for example, query 3 of 8
                    // gives 37.5 and prints 37%.
                    String executedQueries = "Executing query " + execCount + "/" + queries.size() + "(" + ((int)(((double)execCount / queries.size())*100)) + "%): \"";
                    getLogger().info(executedQueries + query + "\"");
                    // Only queries whose text begins with "select", in any case, are compared;
                    // other collected statements are logged and skipped but still advance
                    // execCount.
                    if (query.toLowerCase().startsWith("select"))
                    {
                        String result = db._testCompareSearchOnAllAvailableDBs(query, baselineRevision, runOnHistory, timeOutInMinutes * 60);
                        // The result string is classified by its prefix, and for OK the text after
                        // those two characters is appended to "Passed".
                        if (result.startsWith("OK"))
                        {
                            getLogger().info("Passed" + result.substring(2));
                        }
                        else
                            if (result.startsWith("Different Count"))
                            {
                                failedStatementsCount++;
                                getLogger().error(result);
                            }
                            else
                                if (result.startsWith("Different Data"))
                                {
                                    failedStatementsCount++;
                                    getLogger().error(result);
                                }
                                else
                                {
                                    getLogger().error(result);
                                }
                    }
                    execCount++;
                }
            }
            catch (IOException e)
            {
                // An IO error while listing or reading the logs ends the job at once, and no
                // queries are compared.
                return getStatusFailed("An IO error occured", e);
            }
            if (failedStatementsCount > 0)
            {
                return getStatusFailed(failedStatementsCount + " queries returned different results", null);
            }
        }
        else
        {
            return getStatusFailed(Localization.getString("core.job.dbComparator.failed.directoryDoesNotExist", new String[] { logsDir.toString() }), null);
        }
        // Reached when no counted failure occurred, including when the logs held no queries at
        // all.
        return getStatusOK(null);
    }

    /**
     * Collects query texts from the log files. A query starts on a line containing SQL_LOG_PREFIX
     * and continues over the following lines until a line starting with four digits, which is
     * taken as the next log entry. The HashSet removes duplicates both within and across files,
     * and its iteration order is unspecified.
     */
    @NotNull private Set<String> parseLogsForQueries() throws IOException
    {
        DirectoryStream<Path> ds = Files.newDirectoryStream(logsDir, new DirectoryStream.Filter<Path>()
        {
            // find() matches anywhere in the file name, so both "app-log4j-2.log" and "log4j-1"
            // are accepted.
            private final Pattern p = Pattern.compile("log4j-\\d+");

            @Override public boolean accept(Path entry) throws IOException
            {
                return p.matcher(entry.getFileName().toString()).find();
            }
        });
        Set<String> queries = new HashSet<>();
        Iterator<Path> it = ds.iterator();
        // Decodes with the platform default charset and drops malformed bytes instead of throwing,
        // so an undecodable byte does not abort the scan.
        CharsetDecoder decoder = Charset.defaultCharset().newDecoder();
        decoder.onMalformedInput(CodingErrorAction.IGNORE);
        try
        {
        while (it.hasNext())
        {
            Path logFile = it.next();
            getLogger().info("Analyzing " + logFile);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile.toFile()), decoder)))
            {
                String line;
                StringBuilder query = null;
                while ((line = reader.readLine()) != null)
                {
                    // Blank lines neither end nor extend an open query.
                    if (line.isEmpty())
                    {
                        continue;
                    }
                    if ((query == null) && (line.contains(SQL_LOG_PREFIX)))
                    {
                        query = new StringBuilder(removePrefixFromLine(line));
                    }
                    else if (query != null)
                    {
                        // a line starting with a timestamp ends the current multi-line query
                        if (line.matches("^(\\d\\d\\d\\d).*$"))
                        {
                            // A new log entry closes the open query, and if that entry itself logs
                            // a query, it starts the next one immediately.
                            queries.add(query.toString());
                            if (line.contains(SQL_LOG_PREFIX))
                            {
                                query = new StringBuilder(removePrefixFromLine(line));
                            }
                            else
                            {
                                query = null;
                            }
                        }
                        else
                        {
                            // Continuation lines are joined with a single space, so a query split
                            // over several lines becomes one line of text.
                            query.append(" " + line);
                        }
                    }
                }
                // A query still open at end of file is kept, because no following entry closed it.
                if (query != null)
                {
                    queries.add(query.toString());
                }
            }
        }
        }
        finally
        {
            // The directory stream is closed even if reading a file fails, while each file reader
            // is closed by its own try-with-resources.
            ds.close();
        }
        return queries;
    }

    /**
     * Returns the text after SQL_LOG_PREFIX, skipping the first dash and the one character after
     * it; for example, "x SQL_QUERIES - select 1" gives "select 1". Without a dash, the whole
     * remainder after the prefix is returned, leading space included. A line without the prefix is
     * returned unchanged.
     */
    @NotNull private String removePrefixFromLine(@NotNull String line)
    {
        String newLine = line;
        int afterPrefixIndex = line.indexOf(SQL_LOG_PREFIX);
        if (afterPrefixIndex > -1)
        {
            newLine = line.substring(afterPrefixIndex + SQL_LOG_PREFIX.length());
            int minusIndex = newLine.indexOf("-");
            if (minusIndex > -1)
            {
                newLine = newLine.substring(minusIndex + 2);
            }
        }
        return newLine;
    }

    public void setBaselineRevision(long revision)
    {
        // Values of 0 or below keep the head-DB log message, but they are still passed to each
        // comparison.
        baselineRevision = revision;
    }

    public void setRunOnHistory(boolean runOnHistory)
    {
        this.runOnHistory = runOnHistory;
    }

    public void setTimeOutInMinutes(int timeout)
    {
        this.timeOutInMinutes = timeout;
    }
}
