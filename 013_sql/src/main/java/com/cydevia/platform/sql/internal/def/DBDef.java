/*
 * Acts as the single entry point to the SQL layer, which spans a head database and a history
 * database, each wrapped in a LoggingDB. The constructor builds one table definition for each
 * prototype that no other prototype extends, and data objects are persisted to or deleted from
 * those tables. Queries run against the head through a read-only data source, or against a
 * per-revision baseline schema of the history database that is created on demand and guarded by
 * BaselineLocks. A shared availability flag gates every history search, and history
 * mark-as-deleted actions wait in a queue until setHistoryAvailable drains them. The expected
 * order is construction, then create() or run() to start both databases, then setHistoryAvailable
 * before any history search, and shutdown() at the end.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IDatabaseConfiguration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.PlatformInitializer;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.sql.InterruptedStatementException;
import com.cydevia.platform.sql.internal.fulltext.BaselineViewsCache;
import com.cydevia.platform.sql.internal.fulltext.FullTextBaselineContext;
import com.cydevia.platform.sql.internal.runtime.CompareDatabaseJobContext;
import com.cydevia.platform.sql.internal.runtime.ConfiguredDB;
import com.cydevia.platform.sql.internal.runtime.IDatabase;
import com.cydevia.platform.sql.internal.runtime.IInternalDatabase;
import com.cydevia.platform.sql.internal.runtime.ITxAction;
import com.cydevia.platform.sql.internal.runtime.InternalCompositeDB;
import com.cydevia.platform.sql.internal.runtime.LoggingDB;
import com.cydevia.platform.sql.internal.runtime.MarkAsDeletedQueue;
import com.cydevia.platform.sql.internal.runtime.txactions.DeleteAction;
import com.cydevia.platform.sql.internal.runtime.txactions.MarkAsDeletedAction;
import com.cydevia.platform.sql.internal.runtime.txactions.PersistAction;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDb;

import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves both as the IDb implementation and as a PlatformInitializer whose run() starts the
 * databases; at most one instance may exist outside tests, and it is published through INSTANCE.
 */
public class DBDef implements IDb, PlatformInitializer {
    
    // SQL state reported for a cancelled statement
    @NotNull
    private static final String QUERY_INTERRUPTED_STATE = "57014";
    
    @NotNull
    public static final String CYDEVIA_SCHEMA = "CYDEVIA";
    
    @NotNull
    public static final String CYDEVIA_SCHEMA_BASELINE = "CYDEVIA_B_";
    
    @NotNull
    public static final String SQL = "sql: ";
    
    @NotNull
    private static final Logger log = Logger.getLogger(DBDef.class);
    
    @NotNull
    private static final Logger queries = Logger.getLogger("SQL_QUERIES");
    
    private static final int DEFAULT_SEARCH_SIZE_LIMIT = 1000 * 1000;
    
    /**
     * Read once at class load from the system property and fixed afterwards; searchForURIs
     * enforces it on each query.
     */
    private static final int SEARCH_SIZE_LIMIT;
    
    static {
        int limit = DEFAULT_SEARCH_SIZE_LIMIT;
        try {
            // The default is passed as a string so that a missing property parses to 1,000,000; a
            // value such as "abc" throws and leaves limit at the default.
            limit = Integer.parseInt(
                    System.getProperty("com.cydevia.platform.sql.searchSizeLimit", String.valueOf(DEFAULT_SEARCH_SIZE_LIMIT)));
        } catch (NumberFormatException e) {
            // ignored
        }
        // parseInt accepts "0" and "-5", so non-positive values are reset here; "500" gives a
        // limit of 500.
        if (limit <= 0) {
            limit = DEFAULT_SEARCH_SIZE_LIMIT;
        }
        SEARCH_SIZE_LIMIT = limit;
    }
    
    /**
     * Highest revision number seen on a Revision object of the default repository; it is raised by
     * persistHead, and only setStartupRevision can lower it.
     */
    private long headRevision;
    
    /**
     * Same rule as headRevision, but advanced by persistHistory instead of persistHead.
     */
    private long historyRevision;
    
    /**
     * May be null after construction; getPgVersion fills it lazily on the first call.
     */
    public PgVersion pgVersion;
    
    /**
     * Walks up the supertype graph recursively and adds every transitive supertype of proto to the
     * set, but never proto itself; for C extends B extends A, the set gains B and A.
     */
    private static void fillSubtypes(@NotNull Set<IPrototype> haveSubtypes, @NotNull IPrototype proto) {
        Collection<IPrototype> supertypes = proto.getSupertypes();
        for (IPrototype supertype : supertypes) {
            haveSubtypes.add(supertype);
            fillSubtypes(haveSubtypes, supertype);
        }
    }
    
    /**
     * Concatenates the baseline prefix with the decimal revision, with no padding, so revision 7
     * gives the prefix followed by "7".
     */
    @NotNull
    public static String getBaselineSchema(long revision) {
        return new StringBuilder().append(CYDEVIA_SCHEMA_BASELINE).append(revision).toString();
    }
    
    /**
     * Detects the driver by looking for its package name in the connection's toString text.
     */
    static boolean isPostgreSQLConnection(@NotNull Connection conn) {
        return conn.toString().contains("org.postgresql");
    }
    
    /**
     * Keyed by table name and kept in registration order, so getAllTables and the loops over it
     * visit tables in the order TableDef registered them; a duplicate name replaces the earlier
     * definition.
     */
    @NotNull
    private final Map<String, TableDef> tables = new LinkedHashMap<>();
    
    /**
     * Holds the string form of each reported type; the linked set drops repeats and keeps the
     * order of first report.
     */
    @NotNull
    private final Set<String> missingTypes = new LinkedHashSet<>();
    
    /**
     * Null when the constructor runs without an initialized platform context; every
     * URI-to-object-id resolution in this class goes through it.
     */
    private final IObjectResolver objectResolver;
    
    /**
     * a data source for read only connections to the acting database
     */
    private final DataSource headReadOnlySource;
    
    /**
     * If not set (i.e. long false) then all searches executed based on revision parameter will fail. 
     * 
     * The database used for searches in history and baseline is not prepared/initialized and therefore all 
     * objects are effectively "lost".
     */
    @NotNull
    private boolean[] historyAvailableRef = new boolean[1];
    
    /**
     * Created with this instance before the prototype tables are built, so registerEnumType calls
     * made while tables are created already have a target.
     */
    @NotNull
    private final EnumOptionsTable enumTable;
    
    /**
     * Always a LoggingDB wrapper around the argument; getInternalDB searches its children for the
     * actual internal database.
     */
    @NotNull
    private final IDatabase headDB;
    
    /**
     * Wrapped like headDB; it holds the full history and the per-revision baseline schemas.
     */
    @NotNull
    private final IDatabase historyDB;
    
    /**
     * Records which baseline schemas exist; createBaseline goes through it to create or destroy
     * them.
     */
    @NotNull
    private final BaselineLocks baselineLocks = new BaselineLocks();
    
    /**
     * delete() offers history mark-as-deleted actions here first, and setHistoryAvailable replays
     * whatever was queued.
     */
    @NotNull
    private final MarkAsDeletedQueue madQueue = new MarkAsDeletedQueue();
    
    /**
     * Backed by an access-ordered LinkedHashMap (the true argument), so re-adding a known query
     * moves it to the most recent position, and eviction drops the least recently seen query.
     */
    @NotNull
    private final Set<String> queryRegistry = Collections.newSetFromMap(
        new LinkedHashMap<String, Boolean>(10000, .75f, true) {
            
            // Called after each insertion: once the 10,001st distinct query is added, the oldest
            // entry is removed, so the set never holds more than 10,000 queries.
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                if (size() > 10000) {
                    return true;
                }
                return false;
            }
        });
    
    /**
     * Decides whether the converter keeps URIs as strings or maps them through a SubterraURITable;
     * it is fixed for the lifetime of the instance.
     */
    public final boolean useStringPKs;
    
    /**
     * Written by every constructor call, including test calls, before the rest of the construction
     * runs.
     */
    public static DBDef INSTANCE = null;
    
    @NotNull
    private final SubterraURIConverter converter;
    
    /**
     * Passes no PostgreSQL version and invokedFromTest false, so the single-instance check
     * applies.
     */
    public DBDef(@NotNull IDatabase historyDB, @Nullable IDatabase headDB, @Nullable DataSource headReadOnlySource) {
        this(historyDB, headDB, headReadOnlySource, null, false);
    }

    public DBDef(@NotNull IDatabase historyDB, @Nullable IDatabase headDB, @Nullable DataSource headReadOnlySource,
            @Nullable PgVersion pgVersion, boolean invokedFromTest) {
        // Outside tests, a second construction throws before any state is touched; test
        // construction overwrites INSTANCE without checking.
        if (!invokedFromTest) {
            if (INSTANCE != null) {
                throw new IllegalStateException();
            }
        }
        INSTANCE = this;
        
        IDatabaseConfiguration config = Configuration.getInstance().database();
        // String keys are used when configured, when no internal PostgreSQL is set, or when both
        // databases are in use; only when all three are false is a numeric-key table used.
        useStringPKs = config.useStringPKs() || (config.internalPG() == null) || config.useBothDBs();
        
        // The SubterraURITable receives this instance, and it later reaches the head database
        // through getDBForSubterraURITable.
        converter = new SubterraURIConverter(useStringPKs ? null : new SubterraURITable(this));
        this.headReadOnlySource = headReadOnlySource;
        
        // The wrappers are applied regardless of the @Nullable annotation on headDB.
        this.headDB = new LoggingDB(headDB);
        this.historyDB = new LoggingDB(historyDB);
        
        this.pgVersion = pgVersion;

        enumTable = new EnumOptionsTable(this);
        // Without a platform context, no prototype tables are built and objectResolver stays null.
        if (PlatformContext.isInitialized()) {
            objectResolver = (IObjectResolver) PlatformContext.getPlatform().lookupService(IObjectResolver.class);
            
            IPrototypeService ps = (IPrototypeService) PlatformContext.getPlatform().lookupService(IPrototypeService.class);
            List<String> strProtos = ps.getSortedPrototypeNames();
            
            // First pass: every prototype that appears as a supertype of another prototype is
            // collected here.
            Set<IPrototype> haveSubtypes = new HashSet<>();
            for (String strProto : strProtos) {
                fillSubtypes(haveSubtypes, ps.getPrototype(strProto));
            }
            
            // Second pass: a table is created only for prototypes absent from that set; if B
            // extends A, A is skipped and only B gets a table.
            for (String strProto : strProtos) {
                IPrototype proto = ps.getPrototype(strProto);
                if (!haveSubtypes.contains(proto)) {
                    TableDef.createProtoTable(this, proto);
                }
            }
        } else {
            objectResolver = null;
        }
    }
    
    /**
     * Stored as String.valueOf(type), so a null type is stored as "null" rather than throwing.
     */
    void addMissingType(@NotNull IType type) {
        missingTypes.add(String.valueOf(type));
    }
    
    /**
     * Called by TableDef while tables are built; a second table with the same name overwrites the
     * first.
     */
    void registerTable(@NotNull TableDef td) {
        tables.put(td.getTableName(), td);
    }
    
    boolean tableExists(@NotNull String tableName) {
        return tables.containsKey(tableName);
    }
    
    void registerEnumType(@NotNull IEnumType type) {
        enumTable.registerEnumType(type);
    }
    
    public boolean useStringPKs() {
        return useStringPKs;
    }
    
    /**
     * A null value short-circuits to null without reaching the converter.
     */
    @Nullable
    public SubterraURI valueToUri(@Nullable Object value) {
        return (value != null) ? converter.valueToUri(value) : null;
    }
    
    /**
     * For the conversion from an URI to a value, the URI has to be registered already.
     */
    @Nullable
    public Object uriToValue(@Nullable SubterraURI uri) {
        // Passes false for removeRevision and for the converter's third flag.
        return (uri != null) ? converter.uriToValue(uri, false, false) : null;
    }
    
    /**
     * Same as the single-argument form, but lets the caller choose removeRevision; the third flag
     * stays false.
     */
    @Nullable
    public Object uriToValue(@Nullable SubterraURI uri, boolean removeRevision) {
        return (uri != null) ? converter.uriToValue(uri, removeRevision, false) : null;
    }
    
    @NotNull
    public Map<String, TableDef> getAllTables() {

        // The disallowed list wins: when it is present, the allowed list is never consulted.
        Set<String> disallowed = DBConfigContext.getExternalConfig().getDisallowedTables();
        if (disallowed != null) {
            Map<String, TableDef> filteredTables = new LinkedHashMap<>(tables.size());
            for (String key : tables.keySet()) {
                // Keys are lowercased before the lookup, so the configured lists must hold
                // lowercase names; "T_A" is excluded by an entry "t_a".
                if (!disallowed.contains(key.toLowerCase())) {
                    filteredTables.put(key, tables.get(key));
                }
            }

            // A new filtered map is built on every call, in registration order.
            return filteredTables;
        }

        Set<String> allowed = DBConfigContext.getExternalConfig().getAllowedTables();
        if (allowed != null) {
            Map<String, TableDef> filteredTables = new LinkedHashMap<>(tables.size());
            for (String key : tables.keySet()) {
                if (allowed.contains(key.toLowerCase())) {
                    filteredTables.put(key, tables.get(key));
                }
            }

            return filteredTables;
        }
        // With neither list configured, the live internal map is returned, not a copy.
        return tables;
    }
    
    /**
     * The initializer entry point; failures are logged and swallowed here, while create() itself
     * rethrows them.
     */
    public void run() {
        try {
            create();
        } catch (Exception e) {
            log.error("Failed to initialize CydeviaDB", e);
        }
    }
    
    /**
     * Starts the history database before the head database; if the history start fails, a
     * RuntimeException is thrown and the head is never started.
     */
    public void create() {
        Logger startupLog = Logger.getLogger("com.cydevia.platform.startup");
        startupLog.info("Opening historical database...");
        MeasureTime mt = new MeasureTime();
        // Each start runs inside a DatabaseContext for the matching database, and
        // try-with-resources closes it when the start returns or throws.
        try (DatabaseContext context = new DatabaseContext(DatabaseContext.DB.HISTORY)) {
            historyDB.start();
        } catch (Exception e) {
            log.error("Database was not initialized successfully. ", e);
            throw new RuntimeException(e);
        }
        startupLog.info("Opening of historical database finished" + mt);
        
        startupLog.info("Opening head database...");
        mt = new MeasureTime();
        try (DatabaseContext context = new DatabaseContext(DatabaseContext.DB.HEAD)) {
            headDB.start();
        } catch (Exception e) {
            log.error("Database was not initialized successfully. ", e);
            throw new RuntimeException(e);
        }
        startupLog.info("Opening of head database finished" + mt);
    }
    
    /**
     * Rebuilds BaselineViewsCache from every PROTO table in one transaction on the history
     * database, using the same false flag as the query paths. It returns early if the monitor is
     * cancelled.
     */
    public void preloadBaselineViewsCache(@NotNull final IProgressMonitor progress, @Nullable final ILogger jobLog) {
        historyDB.doInTx(CYDEVIA_SCHEMA, false, null, new ITxAction<Void>() {
            
            @Override
            public Void run(@NotNull Connection conn) throws Exception {
                // Only PROTO tables take part, and only those that getAllTables does not filter
                // out.
                List<String> tableNames = new ArrayList<String>();
                for (TableDef td : getAllTables().values()) {
                    if (td.getType() == TableType.PROTO) {
                        tableNames.add(td.getTableName());
                    }
                }
                // Tables are processed in alphabetical order, so the progress log lists them in a
                // stable order.
                Collections.sort(tableNames);
                
                for (String tableName : tableNames) {
                    int num = 0;
                    
                    String sql = new StringBuilder().append("SELECT C_PK, C_DELETED FROM ").append(tableName).append(";").toString();
                    try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery();) {
                        while (rs.next()) {
                            try {
                                // The primary key is converted to a URI string whose revision, if
                                // any, follows the last '%'.
                                String uri = converter.valueToUri((rs.getObject(1))).toString();
                                boolean delete = rs.getBoolean(2);
                                
                                long revision = 0;
                                // "x%42" splits into URI "x" and revision 42; "x%" keeps revision
                                // 0 because the empty suffix fails to parse; a string without '%'
                                // is used whole with revision 0.
                                int ix = uri.lastIndexOf('%');
                                if (ix >= 0) {
                                    try {
                                        revision = Long.parseLong(uri.substring(ix + 1));
                                    } catch (NumberFormatException e) {
                                        // ignored
                                    }
                                    uri = uri.substring(0, ix);
                                }
                                BaselineViewsCache.INSTANCE.addRevision(tableName, uri, revision, delete);
                                
                                ++num;
                                // Cancellation is checked after each row that was added
                                // successfully, and it stops the whole preload, not just the
                                // current table.
                                if (progress.isCanceled()) {
                                    return null;
                                }
                            } catch (Exception e) {
                                if (jobLog != null) {
                                    jobLog.warn("There was an exception during preloading of the object:", e);
                                }
                            }
                        }
                    }
                    
                    if (jobLog != null) {
                        jobLog.info("Filled baseline cache for " + tableName + " with " + num + " items");
                    }
                }
                
                return null;
            }
        });
    }
    
    /**
     * Unlike getInternalDBImpl, this throws IllegalStateException when no internal database is
     * found.
     */
    @NotNull
    private IInternalDatabase getInternalDB(@NotNull IDatabase db) {
        IInternalDatabase result = getInternalDBImpl(db);
        if (result == null) {
            throw new IllegalStateException();
        }
        return result;
    }
    
    /**
     * Searches depth-first and returns the database itself if it is an IInternalDatabase,
     * otherwise the first match among its children in iteration order, or null.
     */
    @Nullable
    private IInternalDatabase getInternalDBImpl(@NotNull IDatabase db) {
        if (db instanceof IInternalDatabase) {
            return (IInternalDatabase) db;
        }
        for (IDatabase child : db.getChildren()) {
            IInternalDatabase idb = getInternalDBImpl(child);
            if (idb != null) {
                return idb;
            }
        }
        return null;
    }
    
    /**
     * The URI table is backed only by a head database configured as PG_HEAD; any other setup
     * throws IllegalStateException.
     */
    @NotNull
    IInternalDatabase getDBForSubterraURITable() {
        IInternalDatabase idb = getInternalDB(headDB);
        if (idb instanceof ConfiguredDB && ((ConfiguredDB) idb).getConfiguration() == DatabaseConfig.PG_HEAD) {
            return idb;
        }
        throw new IllegalStateException();
    }
    
    /**
     * Does not control a transaction. Called from within a transaction.
     */
    public void persist(@NotNull Connection conn, @NotNull IDataObject dao, boolean insert, boolean delete,
            boolean updateViewsCache, boolean removedInHead) throws SQLException {
        // The "sql: " prefix plus the object id tags log lines while the object is persisted; the
        // finally block pops it even when an SQLException is thrown.
        ThreadNDC.push(new StringBuilder().append(SQL).append(dao.getId()).toString());
        try {
            persistImpl(conn, dao, insert, delete, updateViewsCache, removedInHead);
        } finally {
            ThreadNDC.pop();
        }
    }
    
    private void persistImpl(@NotNull Connection conn, @NotNull IDataObject dao, boolean insert, boolean delete,
            boolean updateViewsCache, boolean removedInHead) throws SQLException {
        SubterraURI id = dao.getId();
        
        // A one-element array serves as an out parameter, letting getObjectIdAndTable return the
        // table alongside the id.
        TableDef[] tdRef = {null};
        IObjectId objId = getObjectIdAndTable(id, tdRef);
        // URIs that cannot be resolved, or whose prototype has no visible table, are skipped
        // silently.
        if (objId == null) {
            // no such prototype is available
            return;
        }
        ILocalId lid = objId.getLocalId();
        
        // A non-numeric or null revision string stays 0, because Long.parseLong throws
        // NumberFormatException for both.
        long revision = 0;
        try {
            revision = Long.parseLong(lid.getRevision());
        } catch (NumberFormatException e) {
            // ignored
        }
        
        tdRef[0].persist(conn, dao, revision, insert, delete, removedInHead);
        
        // The cache is keyed by the URI with its revision removed, so every revision of an object
        // shares one entry per table.
        if (updateViewsCache) {
            SubterraURI noRev = objectResolver.getSubterraURIForObjectId(objId.setLocalId(lid.removeRevision()));
            BaselineViewsCache.INSTANCE.addRevision(tdRef[0].getTableName(), noRev.toString(), revision, delete);
        }
    }
    
    /**
     * Inserts or updates according to create, with removedInHead false, then raises headRevision
     * from any Revision objects in the batch.
     */
    public void persistHead(@NotNull Collection<IDataObject> daos, boolean create) {
        persist(daos, create, false, headDB);
        updateHeadRevision(daos);
    }
    
    /**
     * History rows are always inserted, never updated, and historyRevision is raised afterwards.
     */
    public void persistHistory(@NotNull Collection<IDataObject> daos, boolean removedInHead) {
        persist(daos, true, removedInHead, historyDB);
        updateHistoryRevision(daos);
    }
    
    private void persist(@NotNull Collection<IDataObject> daos, boolean insert, boolean removedInHead, @NotNull IDatabase database) {
        // The context is chosen by reference identity with headDB; any other database is treated
        // as history.
        try (DatabaseContext context = new DatabaseContext(database == headDB ? DatabaseContext.DB.HEAD : DatabaseContext.DB.HISTORY)) {
            // The third PersistAction argument is true only for the history database.
            database.doInTx(CYDEVIA_SCHEMA, true, null, new PersistAction(daos, insert, database == historyDB, removedInHead));
        }
    }
    
    /**
     * Returns null when the resolver rejects the URI with IllegalArgumentException, or when the
     * prototype's table is absent; tables removed by the allow or deny lists count as absent.
     */
    @Nullable
    public IObjectId getObjectIdAndTable(@NotNull SubterraURI uri, @NotNull TableDef[] tdRef) {
        IObjectId objId;
        try {
            objId = objectResolver.getObjectIdForSubterraURI(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // tdRef[0] is assigned even when no table matches, in which case it is set to null.
        tdRef[0] = getAllTables().get(TableDef.getTableName(objId.getLocalId().getPrototypeName()));
        return tdRef[0] != null ? objId : null;
    }
    
    /**
     * The head row is removed at once; the history mark-as-deleted is queued if the queue accepts
     * it, and otherwise it runs immediately.
     */
    public void delete(@NotNull Collection<SubterraURI> uris) {
        deleteFromHead(uris);
        if (!madQueue.add(new MarkAsDeletedAction(uris))) {
            markAsDeletedInHistory(uris);
        }
    }
    
    public void deleteFromHead(@NotNull Collection<SubterraURI> uris) {
        try (DatabaseContext context = new DatabaseContext(DatabaseContext.DB.HEAD)) {
            headDB.doInTx(CYDEVIA_SCHEMA, true, null, new DeleteAction(uris));
        }
    }
    
    public void markAsDeletedInHistory(@NotNull Collection<SubterraURI> uris) {
        try (DatabaseContext context = new DatabaseContext(DatabaseContext.DB.HISTORY)) {
            historyDB.doInTx(CYDEVIA_SCHEMA, true, null, new MarkAsDeletedAction(uris));
        }
    }
    
    /**
     * Runs inside the caller's transaction on the given connection.
     */
    public void delete(@NotNull Connection conn, @NotNull SubterraURI uri) throws SQLException {
        TableDef[] tdRef = {null};
        IObjectId objId = getObjectIdAndTable(uri, tdRef);
        if (objId == null) {
            return;
        }
        // The revision is cleared from the local id, so the table is addressed by the URI without
        // a revision.
        uri = objectResolver.getSubterraURIForObjectId(objId.setLocalId(objId.getLocalId().setRevision(null)));
        tdRef[0].delete(conn, uri);
    }
    
    /**
     * Synchronized because the backing LinkedHashMap is not thread-safe; the registry is filled
     * only while SQL_QUERIES debug logging is on, and each query is logged on first sight or after
     * it has been evicted.
     */
    private synchronized void registerQuery(@NotNull String sqlQuery) {
        if (queries.isDebugEnabled()) {
            if (queryRegistry.add(sqlQuery)) {
                queries.debug(sqlQuery);
            }
        }
    }
    
    /**
     * A timeout of -1 means none, because only positive values are applied to the statement.
     */
    @Nullable
    public <T> T executeQuery(@NotNull String sqlQuery, @NotNull DbWorker<T> worker, @Nullable Long revision, boolean expandQuery) {
        return executeQueryWithTimeOut(sqlQuery, worker, revision, expandQuery, -1);
    }
    
    @Nullable
    private <T> T executeQueryWithTimeOut(@NotNull final String sqlQuery, @NotNull final DbWorker<T> worker, @Nullable Long revision,
            boolean expandQuery, final int timeOutInSeconds) {
        registerQuery(sqlQuery);
        // A one-element array lets the action, which is built first, read the transformed query
        // chosen later for the head or the baseline branch.
        final String[] transformedQueryRef = {null};
        
        ITxAction<T> txAction = new ITxAction<T>() {
            
            @Override
            public T run(@NotNull Connection conn) throws Exception {
                try (PreparedStatement ps = conn.prepareStatement(transformedQueryRef[0])) {
                    // Only DbWorkerEx workers bind statement parameters; plain workers get the
                    // statement as prepared.
                    if (worker instanceof DbWorkerEx) {
                        ((DbWorkerEx) worker).setParams(ps);
                    }
                    
                    if (timeOutInSeconds > 0) {
                        ps.setQueryTimeout(timeOutInSeconds);
                    }
                    
                    T resultOfWork = null;
                    try (ResultSet rs = ps.executeQuery()) {
                        resultOfWork = worker.run(rs);
                    } catch (SQLException e) {
                        // The interrupted-statement SQL state becomes an
                        // InterruptedStatementException only inside a compare job; elsewhere the
                        // SQLException is rethrown unchanged.
                        if (CompareDatabaseJobContext.isIn() && QUERY_INTERRUPTED_STATE.equals(e.getSQLState())) {
                            // convert to specific exception type
                            throw new InterruptedStatementException(e);
                        }
                        throw e;
                    }
                    
                    return resultOfWork;
                }
            }
        };
        
        // A null revision targets the head through the read-only data source; any non-null
        // revision, including 0, goes to a baseline schema.
        if (revision == null) {
            transformedQueryRef[0] = headDB.transformH2Query(CYDEVIA_SCHEMA, sqlQuery);
            ThreadNDC.push(new StringBuilder().append(SQL).append(transformedQueryRef[0]).toString());
            try {
                return getInternalDB(headDB).searchReadOnlyDS(headReadOnlySource, transformedQueryRef[0], txAction);
            } finally {
                ThreadNDC.pop();
            }
        }
        
        // Throws before any baseline work if the history database is not yet available.
        checkHistoryAvailable();
        
        // createBaseline may return null; try-with-resources then skips close, and otherwise the
        // lock is released after the query.
        try (BaselineLocks.Lock lock = createBaseline(revision)) {
            // For example, revision 1234 gives the schema "CYDEVIA_B_1234".
            String baselineSchema = getBaselineSchema(revision);
            // The full-text context, which takes the schema name and the expansion flag, stays
            // open for the whole query.
            try (FullTextBaselineContext baselineContext = new FullTextBaselineContext(baselineSchema, expandQuery)) {
                transformedQueryRef[0] = historyDB.transformH2Query(baselineSchema, sqlQuery);
                return historyDB.doInTx(baselineSchema, false, transformedQueryRef[0], txAction);
            }
        }
    }
    
    @Nullable
    public <T> T executeQueryInFullHistory(@NotNull String sqlQuery, @NotNull DbWorker<T> worker) {
        return executeQueryInFullHistoryWithTimeOut(sqlQuery, worker, -1);
    }
    
    /**
     * Unlike executeQueryWithTimeOut, this path does not bind DbWorkerEx parameters and does not
     * convert interrupted statements.
     */
    @Nullable
    private <T> T executeQueryInFullHistoryWithTimeOut(@NotNull final String sqlQuery, @NotNull final DbWorker<T> worker,
            final int timeOutInSeconds) {
        registerQuery(sqlQuery);
        checkHistoryAvailable();
        // This queries the CYDEVIA schema of the history database, which holds all revisions,
        // instead of a per-revision baseline schema.
        final String transformedQuery = historyDB.transformH2Query(CYDEVIA_SCHEMA, sqlQuery);
        ITxAction<T> txAction = new ITxAction<T>() {
            
            @Override
            public T run(@NotNull Connection conn) throws Exception {
                try (PreparedStatement ps = conn.prepareStatement(transformedQuery)) {
                    if (timeOutInSeconds > 0) {
                        ps.setQueryTimeout(timeOutInSeconds);
                    }
                    T resultOfWork = null;
                    try (ResultSet rs = ps.executeQuery()) {
                        resultOfWork = worker.run(rs);
                    }
                    return resultOfWork;
                }
            }
        };
        return historyDB.doInTx(CYDEVIA_SCHEMA, false, transformedQuery, txAction);
    }
    
    /**
     * Runs the query against the head through the read-only data source and returns the URIs from
     * the first column.
     */
    @NotNull
    public List<SubterraURI> searchForURIs(@NotNull String sqlQuery) {
        registerQuery(sqlQuery);
        List<SubterraURI> result = null;
        MeasureTime mt = new MeasureTime();
        
        ThreadNDC.push(new StringBuilder().append(SQL).append(sqlQuery).toString());
        try {
            final String transformedQuery = headDB.transformH2Query(CYDEVIA_SCHEMA, sqlQuery);
            
            result = getInternalDB(headDB).searchReadOnlyDS(headReadOnlySource, transformedQuery,
                new ITxAction<List<SubterraURI>>() {
                    
                    @Override
                    public List<SubterraURI> run(@NotNull Connection conn) throws Exception {
                        return searchForURIs(conn, transformedQuery);
                    }
                });
        } finally {
            ThreadNDC.pop();
        }
        
        // The size and elapsed time are logged only at debug level.
        if (result != null) {
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder().append(result.size()).append(" results ").append(mt).append(" of query ")
                        .append(sqlQuery).toString());
            }
        }
        // A null result from the data source becomes an immutable empty list, so callers never
        // receive null.
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }
    
    /**
     * Same as searchForURIs, but evaluated in the baseline schema of revision, which is created if
     * needed and locked for the duration of the query.
     */
    @NotNull
    public List<SubterraURI> searchForURIsInBaseline(@NotNull String sqlQuery, long revision, boolean expandQuery) {
        registerQuery(sqlQuery);
        List<SubterraURI> result = null;
        MeasureTime mt = new MeasureTime();
        
        checkHistoryAvailable();
        
        try (BaselineLocks.Lock lock = createBaseline(revision)) {
            String baselineSchema = getBaselineSchema(revision);
            try (FullTextBaselineContext baselineContext = new FullTextBaselineContext(baselineSchema, expandQuery)) {
                final String transformedQuery = historyDB.transformH2Query(baselineSchema, sqlQuery);
                result = historyDB.doInTx(baselineSchema, false, transformedQuery, new ITxAction<List<SubterraURI>>() {
                    
                    @Override
                    public List<SubterraURI> run(@NotNull Connection conn) throws Exception {
                        return searchForURIs(conn, transformedQuery);
                    }
                });
            }
        }
        
        if (result != null) {
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder().append(result.size()).append(" results ").append(mt).append(" of baseline query ")
                        .append(sqlQuery).toString());
            }
        }
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }
    
    /**
     * Reads only column 1 of each row and converts it with the converter; rows with a null value
     * are skipped.
     */
    @NotNull
    private List<SubterraURI> searchForURIs(@NotNull Connection conn, @NotNull String sqlQuery) throws SQLException, URISyntaxException {
        List<SubterraURI> result = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sqlQuery); ResultSet rs = ps.executeQuery();) {
            int size = 0;
            while (rs.next()) {
                Object value = rs.getObject(1);
                String u = (value != null) ? converter.valueToUri(value).toString() : null;
                if (u != null) {
                    // A single trailing '%' is cut off: "abc%" becomes "abc", while "abc%5" keeps
                    // its suffix.
                    int last = u.length() - 1;
                    if (u.charAt(last) == '%') {
                        u = u.substring(0, last);
                    }
                    SubterraURI uri = SubterraURI.getSubterraURI(u);
                    result.add(uri);
                }
                
                // The exception fires on row SEARCH_SIZE_LIMIT + 1. With the default of 1,000,000,
                // a result of 1,000,000 rows still returns. Rows whose first column is null add
                // nothing to the result but still count toward the limit.
                if (++size > SEARCH_SIZE_LIMIT) {
                    throw new IllegalStateException(
                            "Too big result of SQL query, maximum allowed is " + SEARCH_SIZE_LIMIT);
                }
            }
        }
        return result;
    }
    
    /**
     * If the baseline view for the specified revision hasn't been created so far it is created and a non-null
     * {@link BaselineLocks.Lock} is returned. Otherwise null is returned. You are responsible for calling close() on the
     * returned object. See also {@link BaselineLocks#createIfNeeded(long, Runnable, Runnable)}.
     */
    @Nullable
    private BaselineLocks.Lock createBaseline(final long revision) {
        // Also checked by callers, but repeated here because _testCompareSearchOnAllAvailableDBs
        // calls this without a prior check.
        checkHistoryAvailable();
        
        // Runs only when BaselineLocks decides the schema for this revision must be created.
        Runnable createBaselineAction = new Runnable() {
            
            @Override
            public void run() {
                getInternalDB(historyDB).createBaselineSchema(revision);
            }
        };
        
        // Passed to BaselineLocks, which decides when the schema is dropped.
        Runnable destroyBaselineAction = new Runnable() {
            
            @Override
            public void run() {
                // TODO: what if schema is still in use?
                
                getInternalDB(historyDB).deleteBaselineSchema(revision);
            }
        };
        
        return baselineLocks.createIfNeeded(revision, createBaselineAction, destroyBaselineAction);
    }
    
    /**
     * Searches the full history schema directly, without the availability check or query
     * registration; the size limit of searchForURIs still applies.
     */
    @NotNull
    public List<SubterraURI> _testSearchForURIsInHistoricalDB(@NotNull String sqlQuery) {
        final String transformedQuery = historyDB.transformH2Query(CYDEVIA_SCHEMA, sqlQuery);
        return ObjectUtils
                .notNull(historyDB.doInTx(CYDEVIA_SCHEMA, false, transformedQuery, new ITxAction<List<SubterraURI>>() {
                    
                    @Override
                    public List<SubterraURI> run(@NotNull Connection conn) throws Exception {
                        return searchForURIs(conn, transformedQuery);
                    }
                }));
    }
    
    /**
     * Passes only the tables visible through getAllTables, along with both databases.
     */
    public void refreshEnumerations(@Nullable IContextId contextId) {
        enumTable.refreshEnumerations(contextId, getAllTables().values(), headDB, historyDB);
    }
    

    @NotNull
    public EnumOptionsTable getEnumTable() {
        return enumTable;
    }
    
    @NotNull
    public SubterraURIConverter getUriConverter() {
        return converter;
    }
    
    /**
     * Uses the array as its own lock, and throws a localized UserFriendlyRuntimeException while
     * history is unavailable.
     */
    private void checkHistoryAvailable() {
        synchronized (historyAvailableRef) {
            if (!historyAvailableRef[0]) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.persistence.message.historyNotYetAvailable"));
            }
        }
    }
    
    /**
     * Replays every queued mark-as-deleted action, each in its own history transaction, before
     * setting the flag; searches keep failing until the queue has been drained.
     */
    public void setHistoryAvailable() {
        MarkAsDeletedAction madAction = madQueue.getAction();
        while (madAction != null) {
            try (DatabaseContext context = new DatabaseContext(DatabaseContext.DB.HISTORY)) {
                historyDB.doInTx(CYDEVIA_SCHEMA, true, null, madAction);
            }
            madAction = madQueue.nextAction();
        }
        synchronized (historyAvailableRef) {
            historyAvailableRef[0] = true;
        }
    }
    
    public boolean isHistoryAvailable() {
        synchronized (historyAvailableRef) {
            return historyAvailableRef[0];
        }
    }
    
    /**
     * Shuts down the head database before the history database, the reverse of the start order in
     * create.
     */
    public void shutdown() {
        MeasureTime mt = new MeasureTime();
        log.info("Shutting down head database...");
        headDB.shutdown();
        log.info("Head database was shut down" + mt);
        
        mt = new MeasureTime();
        log.info("Shutting down historical database...");
        historyDB.shutdown();
        log.info("Historical database was shut down" + mt);
    }
    
    /**
     * Returns null for any internal database that is not a ConfiguredDB.
     */
    @Nullable
    public DatabaseConfig getConfiguration(@NotNull IInternalDatabase internalDb) {
        if (internalDb instanceof ConfiguredDB) {
            return ((ConfiguredDB) internalDb).getConfiguration();
        }
        return null;
    }
    
    /**
     * Returns the result of InternalCompositeDB.compareDBs, or "OK" when the selected internal
     * database is not composite. Each branch runs the query through the regular execution paths
     * with the given timeout.
     */
    @Override
    public String _testCompareSearchOnAllAvailableDBs(@NotNull final String sqlQuery, final long revision, boolean runOnHistory,
            final int timeOutInSeconds) {
        IDatabase internalDB;
        // The head is used only when revision is at most 0 and runOnHistory is false; a head
        // without an internal database yields null, while a history without one throws.
        if (revision <= 0 && !runOnHistory) {
            internalDB = getInternalDBImpl(headDB);
        } else {
            internalDB = getInternalDB(historyDB);
        }
        if (internalDB != null && internalDB instanceof InternalCompositeDB) {
            
            final DbWorker<List<List<Object>>> worker = new DbWorker<List<List<Object>>>() {
                
                @Override
                @NotNull
                public List<List<Object>> run(@NotNull ResultSet resultSet) throws Exception {
                    return transformResultsToObjectList(resultSet);
                }
            };
            
            // The full-history branch passes 0 as the revision to compareDBs, whatever revision
            // was given.
            if (runOnHistory) {
                return ((InternalCompositeDB) internalDB).compareDBs(sqlQuery, 0, new ITxAction<List<List<Object>>>() {
                    
                    @Override
                    @Nullable
                    public List<List<Object>> run(@NotNull Connection conn) throws Exception {
                        return executeQueryInFullHistoryWithTimeOut(sqlQuery, worker, timeOutInSeconds);
                    }
                });
            } else if (revision > 0) {
                // The baseline lock is held across the whole comparison, and the nested
                // executeQueryWithTimeOut calls createBaseline again for the same revision.
                try (BaselineLocks.Lock lock = createBaseline(revision)) {
                    return ((InternalCompositeDB) internalDB).compareDBs(sqlQuery, revision, new ITxAction<List<List<Object>>>() {
                        
                        @Override
                        @Nullable
                        public List<List<Object>> run(@NotNull Connection conn) throws Exception {
                            return executeQueryWithTimeOut(sqlQuery, worker, revision, true, timeOutInSeconds);
                        }
                    });
                }
            } else {
                return ((InternalCompositeDB) internalDB).compareDBs(sqlQuery, revision, new ITxAction<List<List<Object>>>() {
                    
                    @Override
                    @Nullable
                    public List<List<Object>> run(@NotNull Connection conn) throws Exception {
                        // A revision of 0 or below reaches the head path of
                        // executeQueryWithTimeOut through a null revision.
                        return executeQueryWithTimeOut(sqlQuery, worker, null, true, timeOutInSeconds);
                    }
                });
            }
        }
        
        return "OK"; // DB cannot be compared - internal DB is not composite DB
    }
    
    /**
     * Copies every row into a list of column values, using JDBC's 1-based indexes from 1 to the
     * column count.
     */
    @NotNull
    private List<List<Object>> transformResultsToObjectList(@NotNull ResultSet resultSet) throws SQLException {
        final int count = resultSet.getMetaData().getColumnCount();
        final List<List<Object>> objects = new ArrayList<>();
        
        while (resultSet.next()) {
            final List<Object> object = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                object.add(resultSet.getObject(i));
            }
            objects.add(object);
        }
        return objects;
    }
    
    public long getHeadRevision() {
        return headRevision;
    }

    public long getHistoryRevision() {
        return historyRevision;
    }
    
    /**
     * Only Revision objects affect the result, through getDaoRevision; other objects return 0 and
     * never raise the value.
     */
    private void updateHeadRevision(@NotNull Collection<IDataObject> daos) {
        for (IDataObject dao : daos) {
            long revision = getDaoRevision(dao);
            
            // Update only if the revision is greater
            if (revision > headRevision) {
                headRevision = revision;
            }
        }
    }
    
    private void updateHistoryRevision(@NotNull Collection<IDataObject> daos) {
        for (IDataObject dao : daos) {
            long revision = getDaoRevision(dao);
            
            // Update only if the revision is greater
            if (revision > historyRevision) {
                historyRevision = revision;
            }
        }
    }
    
    /**
     * A Revision object named "1500" in the default cluster yields 1500; other objects yield 0,
     * and a non-numeric name is logged and also yields 0.
     */
    private long getDaoRevision(@NotNull IDataObject dao) {
        try {
            IObjectId objectId = objectResolver.getObjectIdForSubterraURI(dao.getId());
            // Only revision objects of the "default" repository carry a revision number
            if (!"default".equals(objectId.getContextId().getClusterName())
                    || !"Revision".equals(objectId.getLocalId().getPrototypeName())) {
                return 0;
            }
            return Long.parseLong(objectId.getLocalId().getObjectName());
        } catch (Exception e) {
            log.error("Data object URI is invalid", e);
            return 0;
        }
    }
    
    /**
     * Only the default repository sets both counters; a null or non-numeric revision is logged and
     * leaves them unchanged.
     */
    public void setStartupRevision(@NotNull String repoName, @Nullable String revision) {
        if ("default".equals(repoName)) {
            try {
                long revNum = Long.parseLong(revision);
                headRevision = revNum;
                historyRevision = revNum;
            } catch (NumberFormatException e) {
                log.error("Invalid startup revision", e);
            }
        }
    }
    
    /**
     * Treats the setup as PostgreSQL whenever the internalPG setting is non-blank after trimming.
     */
    private static boolean isPG() {
        if (StringUtils.getNullIfEmptyTrimmed(Configuration.getInstance().database().internalPG()) != null) {
            return true;
        }
        
        return false;
    }
    
    @NotNull
    public PgVersion getPgVersion() {
        // Computed on the first call and cached in the public field; a version passed to the
        // constructor is returned as it is.
        if (pgVersion == null) {
            pgVersion = getPgVersionInternal();
        }
        return pgVersion;
    }
    
    @NotNull
    private PgVersion getPgVersionInternal() {
        if (!isPG()) {
            // iff we are running H2 not postgres, we shouldn't 
            // even attempt to resolve proper postgres version
            return PgVersion.PG_NULL;
        }
        
        // Asks the head database for the actual server version.
        return PgVersion.getFromDB(headDB);
    }
}
