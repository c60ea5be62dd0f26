package com.cydevia.platform.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The SQL databases driven the way the object index drives them: data objects of the shipped prototypes written
 * to the head and history databases through IDb, searched with SQL in H2's dialect, in baselines, and deleted. It
 * runs in a started program: in the test JVM on H2, in a program of its own on PostgreSQL.
 */
final class SqlScenario
{
    private SqlScenario()
    {
    }

    @NotNull
    static IDb db()
    {
        return GuicePlatform.getGlobalInjector().getInstance(IDb.class);
    }

    @NotNull
    static SubterraURI uri(@NotNull String context, @NotNull String prototype, @NotNull String name, @Nullable String revision)
    {
        return SubterraURI.getSubterraURI("data-service",
                "objects:/default/" + context + "/${" + prototype + "}" + name + (revision != null ? "%" + revision : ""));
    }

    /**
     * An object of the prototype with its revision and values.
     */
    @NotNull
    static IDataObject object(@NotNull SubterraURI uri, @NotNull String revision, Object... keysAndValues)
    {
        String prototype = uri.toString().substring(uri.toString().indexOf("${") + 2, uri.toString().indexOf('}'));
        DataObject dao = new DataObject(uri, SubterraURI.getSubterraURI("data-service", "prototypes:" + prototype));
        dao.setValue("revision", revision);
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            dao.setValue((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dao;
    }

    /**
     * The tables of the CYDEVIA schema, upper case.
     */
    @NotNull
    static Set<String> tables(@NotNull IDb db, boolean head)
    {
        String sql = "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES";
        IDb.DbWorker<Set<String>> worker = rs -> {
            Set<String> tables = new TreeSet<>();
            while (rs.next())
            {
                if ("CYDEVIA".equalsIgnoreCase(rs.getString(1)))
                {
                    tables.add(rs.getString(2).toUpperCase());
                }
            }
            return tables;
        };
        return head ? db.executeQuery(sql, worker, null, false) : db.executeQueryInFullHistory(sql, worker);
    }

    /**
     * Every shipped prototype that no other one extends has its table in the head and in the history database
     * ("User" is "t_user" where USER is a keyword).
     */
    static void assertTablePerPrototype(@NotNull IDb db, boolean userIsKeyword)
    {
        IPrototypeService prototypes = PlatformContext.getPlatform().lookupService(IPrototypeService.class);
        Set<String> extended = new HashSet<>();
        for (Object name : prototypes.getSortedPrototypeNames())
        {
            for (IPrototype supertype : prototypes.getPrototype((String) name).getSupertypes())
            {
                extended.add(supertype.getName());
            }
        }
        Set<String> head = tables(db, true);
        Set<String> history = tables(db, false);
        for (Object name : prototypes.getSortedPrototypeNames())
        {
            if (!extended.contains(name))
            {
                String table = userIsKeyword && "User".equals(name) ? "T_USER" : ((String) name).toUpperCase();
                assertTrue(head.contains(table), table + " in " + head);
                assertTrue(history.contains(table), table + " in " + history);
            }
        }
    }

    /**
     * Revision 10 creates two work items of the context, 11 changes the first one, 12 deletes the second one.
     * The head holds the current objects, the baselines the objects of their revision, and history marks the
     * deleted one.
     */
    static void persistSearchAndDelete(@NotNull IDb db, @NotNull String context)
    {
        SubterraURI first = uri(context, "WorkItem", "WI-1", null);
        SubterraURI second = uri(context, "WorkItem", "WI-2", null);
        db.persistHead(Arrays.asList(object(first, "10", "title", "First"), object(second, "10", "title", "Second")), true);
        db.persistHistory(Arrays.asList(object(uri(context, "WorkItem", "WI-1", "10"), "10", "title", "First"),
                object(uri(context, "WorkItem", "WI-2", "10"), "10", "title", "Second")), false);
        assertEquals(set(first, second), ofContext(db.searchForURIs("SELECT C_PK FROM WorkItem"), context));

        db.persistHead(Arrays.asList(object(first, "11", "title", "First changed")), false);
        db.persistHistory(Arrays.asList(object(uri(context, "WorkItem", "WI-1", "11"), "11", "title", "First changed")), false);
        db.delete(Arrays.asList(uri(context, "WorkItem", "WI-2", "12")));

        assertEquals(set(first), ofContext(db.searchForURIs("SELECT C_PK FROM WorkItem"), context));
        assertEquals("First changed", title(db, first, null));

        String query = "SELECT C_PK FROM WorkItem";
        assertEquals(set(uri(context, "WorkItem", "WI-1", "10"), uri(context, "WorkItem", "WI-2", "10")),
                ofContext(db.searchForURIsInBaseline(query, 10, false), context));
        assertEquals(set(uri(context, "WorkItem", "WI-1", "11"), uri(context, "WorkItem", "WI-2", "10")),
                ofContext(db.searchForURIsInBaseline(query, 11, false), context));
        assertEquals(set(uri(context, "WorkItem", "WI-1", "11")), ofContext(db.searchForURIsInBaseline(query, 12, false), context));
        assertEquals("First", title(db, uri(context, "WorkItem", "WI-1", "10"), 10L));

        Map<SubterraURI, Boolean> deleted = db.executeQueryInFullHistory("SELECT C_PK, C_DELETED FROM WorkItem", rs -> {
            Map<SubterraURI, Boolean> rows = new HashMap<>();
            while (rs.next())
            {
                rows.put(db.valueToUri(rs.getObject(1)), rs.getBoolean(2));
            }
            return rows;
        });
        assertEquals(Boolean.FALSE, deleted.get(uri(context, "WorkItem", "WI-2", "10")));
        assertEquals(Boolean.TRUE, deleted.get(uri(context, "WorkItem", "WI-2", "12")));
        assertEquals(Boolean.FALSE, deleted.get(uri(context, "WorkItem", "WI-1", "11")));
    }

    /**
     * The title of the work item in the head (revision null) or in the baseline of the revision.
     */
    @Nullable
    static String title(@NotNull IDb db, @NotNull SubterraURI uri, @Nullable Long revision)
    {
        return db.executeQuery("SELECT C_TITLE FROM WorkItem WHERE C_PK = ?", new IDb.DbWorkerEx<String>()
        {
            @Override
            public void setParams(@NotNull PreparedStatement ps) throws SQLException
            {
                ps.setObject(1, db.uriToValue(uri));
            }

            @Override
            public String run(@NotNull ResultSet rs) throws Exception
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }, revision, false);
    }

    @NotNull
    static Set<SubterraURI> ofContext(@NotNull Collection<SubterraURI> uris, @NotNull String context)
    {
        Set<SubterraURI> result = new HashSet<>();
        for (SubterraURI uri : uris)
        {
            if (uri.toString().contains("/default/" + context + "/"))
            {
                result.add(uri);
            }
        }
        return result;
    }

    @NotNull
    static Set<SubterraURI> set(SubterraURI... uris)
    {
        return new HashSet<>(Arrays.asList(uris));
    }
}
