/*
 * Checks searching persisted work items through the running program's object index. It covers
 * query-language searches with sorting, counts, parse errors, SQL searches in the head and in
 * baselines, the LUCENE_QUERY functions of the SQL database, and the job that refreshes the
 * enumeration tables. The @BeforeAll step writes global custom fields and a three-option status
 * enumeration, then waits until both are visible. Only after that are the items created in the
 * global context through Persisted.create. Tests share that context, so each one uses its own
 * title word, and the queries only match that test's items.
 */
package com.cydevia.platform.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.cydevia.platform.persistence.Persisted.asSystem;
import static com.cydevia.platform.persistence.Persisted.create;
import static com.cydevia.platform.persistence.Persisted.data;
import static com.cydevia.platform.persistence.Persisted.delete;
import static com.cydevia.platform.persistence.Persisted.newData;
import static com.cydevia.platform.persistence.Persisted.platform;
import static com.cydevia.platform.persistence.Persisted.project;
import static com.cydevia.platform.persistence.Persisted.waitFor;
import static com.cydevia.platform.persistence.Persisted.write;

import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.index.QueryIndexException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Searching the persisted objects through the object index of the started program: queries in the query
 * language, counts, SQL searches in the head and in baselines, the fulltext functions of the SQL databases, and the
 * job that refreshes the databases' enumeration tables.
 * Work items need a licence to be saved through the data service, so they are saved below it, through the
 * low-level persistence, and searched through the data service.
 */
class ObjectIndexTest
{
    /**
     * The global context of the default repository, where workItem creates every item.
     */
    private static final IContextId GLOBAL = ContextId.getGlobalContextId("default");
    /**
     * Looked up once in start and used by the static helpers.
     */
    private static IPlatform platform;
    private static IDataService data;

    @BeforeAll
    static void start() throws Exception
    {
        platform = platform();
        data = data();
        ICustomFieldsService fields = platform.lookupService(ICustomFieldsService.class);
        // The due date field is what the range query searches.
        write(".cydevia/tracker/fields/fields.xml",
                "<fields><field id=\"effort\" type=\"integer\"/><field id=\"due\" type=\"date\"/></fields>");
        // The sortOrder values rank open, inprogress, done, which differs from the alphabetical
        // order of the ids (done, inprogress, open); the sort assertions rely on that difference.
        write(".cydevia/tracker/fields/status-enum.xml", "<enumeration><option id=\"open\" name=\"Open\" sortOrder=\"1\"/>"
                + "<option id=\"inprogress\" name=\"In Progress\" sortOrder=\"2\"/><option id=\"done\" name=\"Done\" sortOrder=\"3\"/>"
                + "</enumeration>");
        // Search assertions need the configuration loaded: due defined for WorkItem globally, and
        // all three status options present.
        waitFor(() -> fields.isCustomFieldDefined("due", "WorkItem", GLOBAL, null)
                && asSystem(() -> data.getEnumerationForKey("WorkItem", "status", GLOBAL).getAllOptions().size()) == 3);
    }

    @Test
    void savedObjectsAreFoundByFieldPhraseBooleanRangeAndWildcardQueriesSortedAndCounted() throws Exception
    {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // alpha is watched by admin, beta by the system user, and gamma by nobody.
        SubterraURI alpha = workItem("quokka alpha report", "open", day.parse("2023-03-01"), "admin");
        SubterraURI beta = workItem("quokka beta review", "inprogress", day.parse("2023-06-15"), TestServer.SYSTEM_USER);
        SubterraURI gamma = workItem("quokka gamma report draft", "done", day.parse("2024-01-10"));
        asSystem(() ->
        {
            // Sorted by title: alpha, beta, gamma.
            assertEquals(Arrays.asList(alpha, beta, gamma), search("title:quokka", "title"));
            // A phrase matches only its words in that order, so the reversed phrase finds nothing.
            assertEquals(Arrays.asList(alpha), search("title:\"alpha report\"", null));
            assertEquals(Arrays.asList(), search("title:\"report alpha\"", null));
            // beta is excluded as inprogress, and gamma as done but titled draft, which leaves
            // alpha.
            assertEquals(Arrays.asList(alpha), search("title:quokka AND (status:open OR status:done) AND NOT title:draft", null));
            // The range, given as yyyyMMdd bounds, covers the due values of alpha and beta but not
            // gamma.
            assertEquals(Arrays.asList(alpha, beta), search("title:quokka AND due:[20230101 TO 20231231]", "title"));
            // Only review starts with rev; report does not.
            assertEquals(Arrays.asList(beta), search("title:rev*", null));
            // ? stands for one character, so quokka still matches; desc reverses the title order.
            assertEquals(Arrays.asList(gamma, beta, alpha), search("title:quok?a", "title desc"));
            // the status's own order sorts by option id, its sort key by the option's place in the enumeration
            assertEquals(Arrays.asList(gamma, beta, alpha), search("title:quokka", "status"));
            assertEquals(Arrays.asList(alpha, beta, gamma), search("title:quokka", "sort.status"));

            // the query expanders put the current user in
            assertEquals(Arrays.asList(beta), search("title:quokka AND watches:$[user.id]", null));

            assertEquals(3, data.getInstancesCount("WorkItem", "title:quokka"));
            // alpha and gamma have report in their titles.
            assertEquals(2, data.getInstancesCount("WorkItem", "title:quokka AND title:report"));
            return null;
        });
    }

    @Test
    void aQueryWithASyntaxErrorIsReportedAsSuch() throws Exception
    {
        asSystem(() ->
        {
            // The unbalanced parenthesis fails to parse. The error comes out wrapped in a
            // RuntimeException, so its cause chain is searched for the QueryIndexException, and
            // the stack trace is the failure message.
            RuntimeException search = assertThrows(RuntimeException.class, () -> data.searchInstances("WorkItem", "title:(quokka", null));
            assertNotNull(ExceptionUtils.findException(search, QueryIndexException.class), ExceptionUtils.getStackTrace(search));
            // The count path must report the unclosed quote the same way.
            RuntimeException count = assertThrows(RuntimeException.class, () -> data.getInstancesCount("WorkItem", "title:\"quokka"));
            assertNotNull(ExceptionUtils.findException(count, QueryIndexException.class), ExceptionUtils.getStackTrace(count));
            return null;
        });
    }

    @Test
    void sqlSearchesFindTheObjectsInTheHeadDatabaseAndInBaselines() throws Exception
    {
        SubterraURI first = workItem("wombat first", "open", null);
        // The revision taken right after first's creation marks a baseline in which second does
        // not exist yet.
        String firstRevision = revision(first);
        SubterraURI second = workItem("wombat second", "open", null);
        String secondRevision = revision(second);
        // Deleted, so the head lacks first while both baselines still hold it.
        delete(first);
        String all = "SELECT C_PK FROM WorkItem";
        asSystem(() ->
        {
            Set<SubterraURI> head = uris(data.sqlSearch(all));
            assertTrue(head.contains(second) && !head.contains(first), head.toString());
            // The baseline at first's creation has first but not second; the baseline at second's
            // creation has both.
            Set<SubterraURI> before = uris(data.sqlSearchInBaseline(all, firstRevision));
            assertTrue(before.contains(first) && !before.contains(second), before.toString());
            Set<SubterraURI> both = uris(data.sqlSearchInBaseline(all, secondRevision));
            assertTrue(both.contains(first) && both.contains(second), both.toString());
            return null;
        });
    }

    @Test
    void theFulltextFunctionsOfTheSqlDatabasesAnswerThroughTheIndex() throws Exception
    {
        SubterraURI item = workItem("numbat fulltext", "open", null);
        workItem("numbat other", "open", null);
        // The SQL database of the index, taken from the global Guice injector.
        IDb db = GuicePlatform.getGlobalInjector().getInstance(IDb.class);
        asSystem(() ->
        {
            // The parameters are the index name and the query; one item has both words.
            assertEquals(Arrays.asList(item), fulltext(db, "SELECT C_PK FROM LUCENE_QUERY(?, ?, NULL)", "WorkItem", "title:numbat AND title:fulltext"));
            // The limited variant caps the hits at 1 inside an IN subquery; only one item matches
            // title:fulltext, so the cap still yields it.
            assertEquals(Arrays.asList(item), fulltext(db,
                    "SELECT C_PK FROM WorkItem WHERE C_PK IN (SELECT C_PK FROM LUCENE_QUERY_LIMITED(?, ?, NULL, 1))", "WorkItem", "title:fulltext"));
            return null;
        });
    }

    @Test
    void theRefreshEnumerationsJobWritesTheOptionsOfTheProjectsToTheEnumerationTables() throws Exception
    {
        IContextId project = project("Enums");
        // A project-level status enumeration with options of its own.
        write("Enums/.cydevia/tracker/fields/status-enum.xml",
                "<enumeration><option id=\"new\" name=\"New\"/><option id=\"closed\" name=\"Closed\"/></enumeration>");
        // An id the enumeration lacks is wrapped as a phantom option, so this waits until the
        // project's file is loaded.
        waitFor(() -> !asSystem(() -> data.getEnumerationForKey("WorkItem", "status", project).wrapOption("closed", null).isPhantom()));
        IDb db = GuicePlatform.getGlobalInjector().getInstance(IDb.class);
        refreshEnumerations(project);
        assertEquals(new HashSet<>(Arrays.asList("new", "closed")), statusOptions(db, "Enums"));

        // closed is replaced by verified, so after the refresh the table must drop the stale row
        // as well as add the new one.
        write("Enums/.cydevia/tracker/fields/status-enum.xml",
                "<enumeration><option id=\"new\" name=\"New\"/><option id=\"verified\" name=\"Verified\"/></enumeration>");
        waitFor(() -> !asSystem(() -> data.getEnumerationForKey("WorkItem", "status", project).wrapOption("verified", null).isPhantom()));
        refreshEnumerations(project);
        assertEquals(new HashSet<>(Arrays.asList("new", "verified")), statusOptions(db, "Enums"));
    }

    private static void refreshEnumerations(IContextId project) throws Exception
    {
        // Runs the refresh job at once with the project's context as its scope parameter.
        IJob job = platform.lookupService(IJobSchedulerService.class).scheduleImmediately(
                new JobExecutionRequest("cydevia.jobs.refresh.enumeration", "refresh", Collections.singletonMap("scope", project)));
        // Blocks until the job ends, so the table is read only after the job has written it.
        job.join();
        // the job is named as the request names it
        assertEquals("refresh", job.getName());
        // The supplier builds the message and the error's stack trace only when the status is not
        // OK.
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType(),
                () -> job.getStatus().getMessage() + "\n" + (job.getStatus().getError() != null ? ExceptionUtils.getStackTrace(job.getStatus().getError()) : ""));
    }

    /** The options of the status enumeration of the project in the head database's enumeration table. */
    private static Set<String> statusOptions(IDb db, String project)
    {
        // Selects the project's status option ids and collects them into a set, so row order does
        // not matter.
        return db.executeQuery("SELECT C_ID FROM ENUM_OPTIONS WHERE C_PROJECT = ? AND C_ENUMID = ? AND C_TYPE = ?", new IDb.DbWorkerEx<Set<String>>()
        {
            @Override
            public void setParams(PreparedStatement ps) throws SQLException
            {
                // The project is matched by name, not by context id.
                ps.setString(1, project);
                ps.setString(2, "status");
                ps.setString(3, "");
            }

            @Override
            public Set<String> run(ResultSet resultSet) throws Exception
            {
                Set<String> result = new HashSet<>();
                while (resultSet.next())
                {
                    result.add(resultSet.getString(1));
                }
                return result;
            }
        }, null, false);
    }

    private static List<SubterraURI> fulltext(IDb db, String sql, String index, String query)
    {
        return db.executeQuery(sql, new IDb.DbWorkerEx<List<SubterraURI>>()
        {
            @Override
            public void setParams(PreparedStatement ps) throws SQLException
            {
                ps.setString(1, index);
                ps.setString(2, query);
            }

            @Override
            public List<SubterraURI> run(ResultSet resultSet) throws Exception
            {
                List<SubterraURI> result = new ArrayList<>();
                while (resultSet.next())
                {
                    // The primary key in the first column is turned back into an object URI.
                    result.add(db.valueToUri(resultSet.getObject(1)));
                }
                return result;
            }
        }, null, false);
    }

    private static List<SubterraURI> search(String query, String sort)
    {
        List<SubterraURI> result = new ArrayList<>();
        // Results are mapped to URIs in the returned order, so the tests can assert the sort.
        for (Object o : data.searchInstances("WorkItem", query, sort))
        {
            result.add(((IPObject) o).getUri());
        }
        return result;
    }

    /** The objects of the list, without the revisions that the objects of a baseline have. */
    private static Set<SubterraURI> uris(IPObjectList list)
    {
        // Baseline objects carry a revision in their local id. Removing it makes their URIs equal
        // to the head URIs that create returned.
        IObjectResolver resolver = platform.lookupService(IObjectResolver.class);
        Set<SubterraURI> result = new HashSet<>();
        for (Object o : list)
        {
            IObjectId id = resolver.getObjectIdForSubterraURI(((IPObject) o).getUri());
            result.add(resolver.getSubterraURIForObjectId(id.setLocalId(id.getLocalId().removeRevision())));
        }
        return result;
    }

    private static String revision(SubterraURI uri) throws Exception
    {
        return asSystem(() -> data.getInstance(uri).getDataRevision());
    }

    /** A work item saved below the policy (work items need a licence), as the data service's save does. */
    private static SubterraURI workItem(String title, String status, Date due, String... watchers) throws Exception
    {
        IDataObject dao = newData("WorkItem");
        dao.setValue("title", title);
        dao.setValue("status", status);
        // The watchers list is empty when none are given.
        dao.setValue("watches", new ArrayList<>(Arrays.asList(watchers)));
        // due is set, as a custom field, only when a date is given.
        if (due != null)
        {
            dao.setCustomValue("due", due);
        }
        // Saved through the low-level persistence in a transaction as the system user, in the
        // global context.
        return create(GLOBAL, dao);
    }
}
