/*
 * Maps URI strings to compact numeric ids stored in the SUBTERRA_URI_MAP table, and maps ids back
 * to URIs, keeping recent pairs in a two-way cache sized from configuration. Both lookups check
 * the cache first and go to the database only on a miss. Each database access runs in its own
 * transaction, wrapped in begin/end transaction logging. For the URI-to-id direction the class
 * selects the existing row and inserts one only when the select finds nothing, letting the
 * database generate the id. A shared set of URIs being resolved makes concurrent callers for the
 * same URI take turns, so their select-then-insert steps never overlap within one instance.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.sql.internal.runtime.ITxAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table for URIs to Subterra that shortens the needed size on DB significantly.
 *
 * It has a primary key and a column with auto generated identity.
 */
public class SubterraURITable {

    @NotNull public final static String TABLE_NAME = "SUBTERRA_URI_MAP";

    @NotNull
    final static String ID_COLUMN_NAME = "id";

    /**
     * Read once when the class loads, so every instance's cache is created with the value
     * configured at that moment.
     */
    private final static int MAX_CACHE_SIZE = Configuration.getInstance().platform().subterraURITableCacheSize();

    /**
     * The SQL strings are built once in the constructor from the table's column names and reused
     * for every prepared statement.
     */
    @NotNull private final String selectId;
    @NotNull private final String insert;
    @NotNull private final String selectUri;

    /**
     * map to store uri - id pairs
     */
    @NotNull
    private final BiDirectionalCache<String, Long> cache = new BiDirectionalCache<>(MAX_CACHE_SIZE);

    /**
     * Holds the URIs whose database lookup is running and also serves as the monitor that waiters
     * block on. A URI stays in it only between a successful add and the finally block of
     * addIfNotExistsImpl.
     */
    @NotNull
    private final Set<String> inProgress = new HashSet<>();

    public SubterraURITable(@NotNull final DBDef db) {

        final TableDef table = TableDef.createUriTable(db);

        // Relies on the column order of the URI table definition: the first column holds the URI
        // key and the second the generated id.
        Iterator<ColumnDef> cols = table.getColumns().iterator();
        String c_pk = cols.next().getColumnName();
        String c_id = cols.next().getColumnName();

        selectId = String.format("select %s from %s where %s = ?", c_id, TABLE_NAME, c_pk);
        // Only the URI is bound; the id column gets its database default, which is the generated
        // identity value.
        insert = String.format("insert into %s values (?, default)", TABLE_NAME);
        selectUri = String.format("select %s from %s where %s = ?", c_pk, TABLE_NAME, c_id);
    }

    /**
     * uses @param uri to id mapping to retrieve existing uri or adds new one to DB
     * @param uri to translate to id
     * @return id
     */
    public long addIfNotExists(@NotNull final String uri) {

        // assumption/pragma: rely on uniqueness of uris - no check for synchronization in data-structures
        final Long cached = cache.getForward(uri);
        if (cached != null) {
            return cached;
        }

        final long ret = addIfNotExistsImpl(uri);
        cache.put(uri, ret);
        return ret;
    }

    private long addIfNotExistsImpl(@NotNull final String uri) {

        boolean added = false;
        try {
            // not more than one thread at a time may look up or add the same uri
            synchronized (inProgress) {
                // add returns false while another thread holds the same URI, so the caller waits.
                // notifyAll wakes every waiter, and those waiting for other URIs simply loop back
                // into wait.
                while (!inProgress.add(uri)) {
                    inProgress.wait();
                }
                // Marks that this thread owns the entry, so the finally block removes only entries
                // it added. An interrupt during wait leaves the flag false and the other thread's
                // entry untouched.
                added = true;
            }

            return addIfNotExistsDB(uri);

        } catch (final InterruptedException ie) {
            throw new RuntimeException(ie);
        } finally {
            synchronized (inProgress) {
                if (added) {
                    inProgress.remove(uri);
                    inProgress.notifyAll();
                }
            }
        }
    }

    private long addIfNotExistsDB(@NotNull final String uri) {
        try {
            TxLogger.began(SubterraURITable.class.getSimpleName(), "addIfNotExistsDB");
            return addIfNotExistsDBImpl(uri);
        } finally {
            TxLogger.ended(SubterraURITable.class.getSimpleName(), "addIfNotExistsDB");
        }
    }

    private long addIfNotExistsDBImpl(@NotNull final String uri) {
        return ObjectUtils.notNull(DBDef.INSTANCE.getDBForSubterraURITable().doInTx("CYDEVIA", false, null, new ITxAction<Long>() {
            @Nullable
            @Override
            public Long run(@NotNull final Connection conn) throws Exception {
                // A result of -1 from selectId means no row exists, and only then is a row
                // inserted. If the insert also yields -1, the transaction ends with an exception
                // instead of returning the sentinel.
                long result = selectId(conn, uri);

                if (result < 0) {
                    result = insert(conn, uri);

                    if (result < 0) {
                        throw new IllegalStateException();
                    }
                }

                return result;
            }
        }));
    }


    @Nullable
    public String get(final long id) {

        // assumption/pragma: rely on uniqueness of ids - no check for synchronization in data-structures
        String uri = cache.getBackward(id);
        if (uri != null) {
            return uri;
        }

        uri = getDB(id);
        if (uri != null) {
            // Only found URIs are cached, so an id with no row is queried in the database again on
            // every call.
            cache.put(uri, id);
        }

        return uri;
    }

    @Nullable
    private String getDB(final long id) {
        try {
            TxLogger.began(SubterraURITable.class.getSimpleName(), "getDB");
            return getDBImpl(id);
        } finally {
            TxLogger.ended(SubterraURITable.class.getSimpleName(), "getDB");
        }
    }

    @Nullable
    private String getDBImpl(final long id) {
        return DBDef.INSTANCE.getDBForSubterraURITable().doInTx("CYDEVIA", false, null, new ITxAction<String>() {
            @Nullable
            @Override
            public String run(@NotNull final Connection conn) throws Exception {
                try (PreparedStatement ps = conn.prepareStatement(selectUri)) {
                    ps.setLong(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            return rs.getString(1);
                        }
                    }
                }
                return null;
            }
        });
    }

    private long selectId(@NotNull final Connection conn, @NotNull final String uri) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(selectId)) {
            ps.setString(1, uri);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        // -1 is the not-found marker, so real ids are taken to be non-negative.
        return -1;
    }

    private long insert(@NotNull final Connection conn, @NotNull final String uri) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(insert, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, uri);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    // Reads the second column of the generated-keys row; the -1 below covers a
                    // driver that returns no row.
                    return rs.getLong(2);
                }
            }
        }
        return -1;
    }
}
