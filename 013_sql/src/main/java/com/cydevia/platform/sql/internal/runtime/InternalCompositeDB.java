/*
 * Combines a Postgres and an H2 database behind one interface. Outside a comparison, each
 * transaction runs on Postgres and its result is returned; writes are then replayed on H2 with the
 * same action. Inside a CompareDatabaseJobContext, routing follows runOnPostgres and the action
 * goes to only one side. compareDBs runs one read query on both, times each and reports
 * interruptions, count differences or row differences as a status string. Lifecycle and schema
 * calls fan out to Postgres first, then H2.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.sql.InterruptedStatementException;
import com.cydevia.platform.sql.internal.def.DBDef;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 
 * Composite database of Postgres and H2. The main DB is Postgres, writes are additionally
 * run on the H2 DB. While the CompareDatabaseJob is running, operations are run on the database
 * chosen by the comparison context, and both databases can be compared with {@link #compareDBs}.
 *
 */
public class InternalCompositeDB implements IInternalDatabase{
    /**
     * Prefixes of compareDBs results for a completed comparison; interrupted runs and thrown
     * errors produce messages with other openings.
     */
    public static final String OK = "OK";
    public static final String DIFFERENT_COUNT = "Different Count";
    public static final String DIFFERENT_DATA = "Different Data";

    public Logger log = Logger.getLogger(InternalCompositeDB.class);
    @NotNull
    private IInternalDatabase h2;

    @NotNull
    private IInternalDatabase postgres;
    
    /**
     * Used by searchReadOnlyDS during a comparison in place of the DataSource the caller passes.
     */
    @NotNull
    private DataSource pgDS;

    @NotNull
    private DataSource h2DS;

    public InternalCompositeDB(@NotNull IInternalDatabase h2, @NotNull IInternalDatabase postgres, @NotNull DataSource pgDS, @NotNull DataSource h2DS) {
        this.h2 = h2;
        this.postgres = postgres;
        this.pgDS = pgDS;
        this.h2DS = h2DS;
    }

    /**
     * Runs the operation on Postgres and, for writes, also on H2. While the comparison job is running,
     * the comparison context decides whether the operation runs on Postgres or only on H2.
     * @see com.cydevia.platform.sql.internal.runtime.IDatabase#doInTx(java.lang.String, boolean, java.lang.String, com.cydevia.platform.sql.internal.runtime.ITxAction)
     */
    @Override
    @Nullable
    public <T> T doInTx(@Nullable String schema, boolean write, @Nullable String fromH2, @NotNull ITxAction<T> txAction) {
        if (CompareDatabaseJobContext.isIn()) {
            if (CompareDatabaseJobContext.runOnPostgres()) {
                return doInPostgres(schema, write, fromH2, txAction);
            } else {
                return h2.doInTx(schema, write, fromH2, txAction);
            }
        } else {
            return doInPostgres(schema, write, fromH2, txAction);
        }
    }
    
    /**
     * The H2 write starts after Postgres has finished its own transaction and its result is
     * discarded. The same action object runs twice, so it must be able to run again.
     */
    private <T> T doInPostgres(@Nullable String schema, boolean write, @Nullable String fromH2, @NotNull ITxAction<T> txAction) {
        T result = postgres.doInTx(schema, write, fromH2, txAction);
        if (write) {
            h2.doInTx(schema, write, fromH2, txAction);
        }
        return result;
    }

    /**
     * @param sql
     * @param baselineRevision 0 or less for working copy
     * @param txAction
     */
    @Nullable
    public String compareDBs(@NotNull String sql, final long baselineRevision,
            @NotNull ITxAction<List<List<Object>>> txAction) {
        // Any revision of 0 or less, such as -1, means the working copy in CYDEVIA.
        final String schema = baselineRevision <= 0 ? "CYDEVIA"
                : DBDef.getBaselineSchema(baselineRevision);
        // The context stays open for both queries, so nested calls through doInTx or
        // searchReadOnlyDS are routed by runOnPostgres meanwhile.
        try (CompareDatabaseJobContext ctx = new CompareDatabaseJobContext()){
            List<List<Object>> postGreResults = null;
            String retVal = null;
            boolean postgresTooSlow = false;
            boolean h2TooSlow = false;
            String postGreTime;
            String h2Time;
            String resultString = "[H2: %ss, PostgreSQL: %ss]";
            // Names the database whose query is running, so the outer catch can report which one
            // threw; set to H2 just before the second query.
            String running = "PostgreSQL";
            try {
                MeasureTime mt = new MeasureTime();
                try{
                    postGreResults = postgres.doInTx(schema, false, sql, txAction);
                }catch(Exception ie){
                    // Only exceptions with an InterruptedStatementException in their chain count
                    // as too slow; any other exception skips the H2 query and lands in the outer
                    // catch.
                    if(queryWasInterrupted(ie)){
                        // OK
                        postgresTooSlow = true;
                    }else{
                        throw ie;
                    }
                }
                postGreTime = mt.getSecondsString();
                List<List<Object>> h2results = null;
                mt = new MeasureTime();
                running = "H2";
                try{
                    h2results = h2.doInTx(schema, false, sql, txAction);
                }catch(Exception ie){
                    if(queryWasInterrupted(ie)){
                        // OK
                        h2TooSlow = true;
                    }else{
                        throw ie;
                    }
                }
                h2Time = mt.getSecondsString();
                // When either side was interrupted, the data is not compared; the message gives
                // the time of the side that finished.
                if(postgresTooSlow || h2TooSlow){
                    // If one of the DBs was too slow, we don't have reliable data. Notify user
                    String resultPrefix = "Interrupted query: \"";
                    String resultSuffix = "\" took more than 5 minutes";
                    if(postgresTooSlow && h2TooSlow){
                        retVal = resultPrefix + sql + resultSuffix + " on both Databases";
                    }else{
                        if(postgresTooSlow){
                            retVal = resultPrefix + sql + resultSuffix + " on PostgreSQL, but finished on H2 in " + h2Time + "s";
                        }else{
                            retVal = resultPrefix + sql + resultSuffix + " on H2, but finished on PostgreSQL in " + postGreTime + "s";
                        }
                    }
                    return retVal;
                }else{
                    // H2 time comes first: with times "1.2" for H2 and "0.8" for Postgres, the
                    // result is "OK[H2: 1.2s, PostgreSQL: 0.8s]".
                    resultString = String.format(resultString, h2Time, postGreTime);
                    retVal = OK + resultString;
                }
                // If either side returned null, the result stays OK.
                if (postGreResults != null && h2results != null) {
                    if (postGreResults.size() != h2results.size()) {
                        retVal = DIFFERENT_COUNT + resultString + " Postgres returned " + postGreResults.size()
                                + " results. H2 returned " + h2results.size() + " results";
                    } else {
                        // Values are compared as strings, because an Integer 1 and a Long 1 from
                        // different drivers are not equal under equals but both become "1".
                        postGreResults = convertResultsToStrings(postGreResults);
                        h2results = convertResultsToStrings(h2results);
                        // The copy keeps the Postgres rows, because removeAll empties them before
                        // H2's rows are checked against them.
                        List<List<Object>> postGreResultsCopy = new ArrayList<>(postGreResults);
                        // removeAll drops every equal row, so once counts match, multiplicity is
                        // not checked: [[a],[a],[b]] against [[a],[b],[b]] yields OK.
                        postGreResults.removeAll(h2results);
                        h2results.removeAll(postGreResultsCopy);
                        // Rows missing from H2 are reported first; when both sides differ, only
                        // this direction appears.
                        if (!postGreResults.isEmpty()) {
                            retVal = DIFFERENT_DATA + resultString + "The result from H2 is missing "
                                    + postGreResults;
                        } else if (!h2results.isEmpty()) {
                            retVal = DIFFERENT_DATA + resultString + "The result from Postgres is missing "
                                    + h2results;
                        }
                    }
                }
            } catch (Exception e) {
                // Names the database whose query threw.
                log.error(running + " threw " + e);
                retVal = running + " threw " + e.getLocalizedMessage();
            }
            return retVal;
        }
    }

    /**
     * Uses ExceptionUtils.findException to search the given throwable for an
     * InterruptedStatementException.
     */
    private static boolean queryWasInterrupted(@NotNull Throwable t) {
        Throwable rootException = ExceptionUtils.findException(t, InterruptedStatementException.class);
        if(rootException != null){
            return true;
        }
        return false;
    }

    @NotNull
    private List<List<Object>> convertResultsToStrings(List<List<Object>> postGreResults) {
        List<List<Object>> newResults = new ArrayList<>();
        for (List<Object> result : postGreResults) {
            List<Object> newResult = new ArrayList<>();
            for (Object o : result) {
                // Nulls stay null rather than becoming the text "null", so a null only matches a
                // null.
                newResult.add(o != null ? o.toString() : null);
            }
            newResults.add(newResult);
        }
        return newResults;
    }

    @Override
    @NotNull
    public String transformH2Query(@NotNull String schema, @NotNull String query) {
        // Query transformation is left to the H2 child.
        return h2.transformH2Query(schema, query);
    }

    @Override
    @NotNull
    public Collection<IDatabase> getChildren() {
        // Postgres is listed first, then H2.
        return Arrays.asList(postgres, h2);
    }

    @Override
    public void shutdown() {
        postgres.shutdown();
        h2.shutdown();
    }

    @Override
    @Nullable
    public <T> T searchReadOnlyDS(@Nullable DataSource ds, @Nullable String sql, @NotNull ITxAction<T> txAction) {
        // Outside a comparison, the read goes only to Postgres with the caller's DataSource;
        // during one, each side uses its own stored DataSource.
        if (CompareDatabaseJobContext.isIn()) {
            if (CompareDatabaseJobContext.runOnPostgres()) {
                return postgres.searchReadOnlyDS(pgDS, sql, txAction);
            } else {
                return h2.searchReadOnlyDS(h2DS, sql, txAction);
            }
        } else {
            return postgres.searchReadOnlyDS(ds, sql, txAction);
        }
    }

    /**
     * Create schema for baseline revision.
     * 
     * @param baselineRevision New baseline revision available.
     */
    public void createBaselineSchema(long baselineRevision){
        // Postgres runs first; if it throws, H2 gets no baseline schema.
        postgres.createBaselineSchema(baselineRevision);
        h2.createBaselineSchema(baselineRevision);
    }
    
    /**
     * Delete schema for baseline revision.
     * 
     * @param baselineRevision Baseline revision, which was deleted.
     */
    public void deleteBaselineSchema(long baselineRevision){
        // Postgres runs first; if it throws, the H2 schema is not deleted.
        postgres.deleteBaselineSchema(baselineRevision);
        h2.deleteBaselineSchema(baselineRevision);
    }

    @Override
    public void start() throws SQLException {
        // If Postgres fails to start, the SQLException propagates and H2 is not started.
        postgres.start();
        h2.start();
    }

}
