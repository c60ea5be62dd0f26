/*
 * Keeps an auxiliary SQL table that links each module to the work items it holds, in two forms:
 * plain rows in the head database, and rows tagged with a revision range in the history database.
 * persistAuxiliary reads the module's stored rows with a locking SELECT and compares them with the
 * work items of the module data object. It then inserts the added ones in multi-row batches and
 * deletes (head) or closes the range of (history) the removed ones. deleteAuxiliary locks and then
 * drops every row of one module. Which database is in use is read from DatabaseContext and
 * ExternalDBContext on each call, and createBaseline builds a view of the rows valid at one
 * revision.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.alm.tracker.internal.ModuleWorkItem;
import com.cydevia.alm.tracker.internal.ModuleWorkItemUtils;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.sql.internal.runtime.ExternalDBContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.internal.PrimitiveType;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Auxiliary table which keeps references from Module to WorkItem.
 * <p>
 * Contains all module work items (neither tree structure nor order is preserved).
 */
public class ModuleWorkItemTable extends TableDef {

    private static final String TABLE_NAME = "rel_module_workitem";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_MODULE = "module";
    private static final String COLUMN_WORKITEM = "workitem";
    private static final String COLUMN_REV_RANGE = "rev_range";

    /**
     * Columns kept for the head database and for any external database; getColumns uses them to
     * hide rev_range there.
     */
    @NotNull
    private static final Set<String> HEAD_COLUMNS = new HashSet<>(Arrays.asList(COLUMN_ID, COLUMN_MODULE,
            COLUMN_WORKITEM));
    /**
     * Columns kept for the non-external history database, where each row also carries its revision
     * range.
     */
    @NotNull
    private static final Set<String> HISTORY_COLUMNS =
            new HashSet<>(Arrays.asList(COLUMN_ID, COLUMN_MODULE, COLUMN_WORKITEM, COLUMN_REV_RANGE));

    /**
     * Supplies both the module revision and the module's work items, for the persist and delete
     * paths alike.
     */
    @NotNull
    private final ModuleWorkItemUtils moduleWorkItemUtils = new ModuleWorkItemUtils();

    /**
     * The table is registered as TableType.AUX, with its column types built once by
     * getTableColumns.
     */
    public ModuleWorkItemTable(@NotNull DBDef db) {
        super(db, TABLE_NAME, null, getTableColumns(), null, TableType.AUX);
    }

    @NotNull
    private static Map<String, IType> getTableColumns() {
        // A LinkedHashMap keeps the insertion order, so the columns come out as id, module,
        // workitem, rev_range; the map is wrapped as unmodifiable before it is returned.
        Map<String, IType> tableColumns = new LinkedHashMap<>();

        tableColumns.put(COLUMN_ID, new PrimitiveType("BIGSERIAL"));
        tableColumns.put(COLUMN_MODULE, new ReferenceType("Module"));
        tableColumns.put(COLUMN_WORKITEM, new ReferenceType("WorkItem"));
        tableColumns.put(COLUMN_REV_RANGE, new PrimitiveType("INT8RANGE"));

        return Collections.unmodifiableMap(tableColumns);
    }

    /**
     * The module key maps to the single reference column "FK_URI_"; the workitem and other keys
     * keep the superclass mapping.
     */
    @Override
    @NotNull
    public List<String> getReferenceColumns(@NotNull String key) {
        if (COLUMN_MODULE.equals(key)) {
            return Arrays.asList("FK_URI_");
        }

        return super.getReferenceColumns(key);
    }

    /**
     * Module, workitem and rev_range are NOT NULL; id falls through to whatever the superclass
     * gives.
     */
    @Override
    @Nullable
    public String getColumnConstraints(@NotNull String key) {
        if (COLUMN_MODULE.equals(key) || COLUMN_WORKITEM.equals(key) || COLUMN_REV_RANGE.equals(key)) {
            return "NOT NULL";
        }

        return super.getColumnConstraints(key);
    }

    /**
     * Filters the superclass columns by feature name, keeping their order. For example, in the
     * head DB only id, module and workitem pass, and rev_range is dropped.
     */
    @Override
    @NotNull
    public List<ColumnDef> getColumns() {
        final DatabaseContext.DB db = DatabaseContext.getDB();

        // the column rev_range is needed only for the history DB outside of an external DB context
        final Set<String> requiredColumns = (db == DatabaseContext.DB.HISTORY && !ExternalDBContext.isIn())
                ? HISTORY_COLUMNS
                : HEAD_COLUMNS;

        final List<ColumnDef> columns = new LinkedList<>();
        for (ColumnDef column : super.getColumns()) {
            if (requiredColumns.contains(column.getFeatureName())) {
                columns.add(column);
            }
        }

        return columns;
    }

    /**
     * Brings the stored links of one module in line with its current work items. Rows are added
     * before removed rows are handled, and neither step runs in the unknown-DB or external-history
     * case.
     */
    public void persistAuxiliary(@NotNull Connection conn, @NotNull IDataObject moduleDao) throws SQLException {
        final Boolean headDB = DatabaseContext.isHeadDB();

        // nothing to do if the DB kind is unknown or for an external history DB
        if (headDB == null || (ExternalDBContext.isIn() && !headDB)) {
            return;
        }

        // The module is bound as its URI value (second argument true), the same form the queries
        // match against fk_uri_module.
        final Object moduleUriValue = ObjectUtils.notNull(db.uriToValue(moduleDao.getId(), true));
        // In the history DB this revision is the point at which stored rows are read, new ranges
        // start and removed ranges end.
        final long moduleRevision = moduleWorkItemUtils.getModuleRevision(moduleDao);

        // Both queries end in FOR UPDATE, so the module's existing rows stay locked until the
        // transaction ends, while the diff below is applied.
        final Set<SubterraURI> oldWorkItems = headDB
                ? queryModuleWorkItemsInHead(conn, moduleUriValue)
                : queryModuleWorkItemsInHistory(conn, moduleUriValue, moduleRevision);

        final Set<SubterraURI> newWorkItems = getModuleWorkItems(moduleDao);

        // Only set differences are written. For example, old {A, B} and new {B, C} insert C and
        // remove A, and B is left alone.
        final Set<SubterraURI> addedWorkItems = getAddedWorkItems(oldWorkItems, newWorkItems);
        // Each batch becomes one multi-row INSERT; an empty set yields no batches and so no
        // statements.
        for (List<SubterraURI> addedWorkItemsBatch : splitModuleWorkItems(addedWorkItems)) {
            if (headDB) {
                addModuleWorkItemsInHead(conn, moduleUriValue, addedWorkItemsBatch);
            } else {
                addModuleWorkItemsInHistory(conn, moduleUriValue, addedWorkItemsBatch, moduleRevision);
            }
        }

        final Set<SubterraURI> removedWorkItems = getRemovedWorkItems(oldWorkItems, newWorkItems);
        // Removals run one statement per work item, unlike inserts, because each is a single-row
        // DELETE or UPDATE keyed by the work item.
        for (SubterraURI removedWorkItem : removedWorkItems) {
            // Removal matches on the work item's FK value (uriToValue without the URI flag), the
            // value stored in fk_workitem.
            final Object workItemFkValue = ObjectUtils.notNull(db.uriToValue(removedWorkItem));
            if (headDB) {
                removeModuleWorkItemInHead(conn, moduleUriValue, workItemFkValue);
            } else {
                removeModuleWorkItemInHistory(conn, moduleUriValue, workItemFkValue, moduleRevision);
            }
        }
    }

    /**
     * Drops every link of a module: head rows are deleted, and history rows still open at the
     * module revision get their range closed.
     */
    public void deleteAuxiliary(@NotNull Connection conn, @NotNull SubterraURI moduleUri) throws SQLException {
        final Boolean headDB = DatabaseContext.isHeadDB();

        // nothing to do if the DB kind is unknown or for an external history DB
        if (headDB == null || (ExternalDBContext.isIn() && !headDB)) {
            return;
        }

        // The same URI-value form as in persistAuxiliary, so the lock and the delete match the
        // rows that persist wrote.
        final Object moduleUriValue = ObjectUtils.notNull(db.uriToValue(moduleUri, true));
        final long moduleRevision = moduleWorkItemUtils.getModuleRevision(moduleUri);

        // lock table rows
        if (headDB) {
            lockModuleInHead(conn, moduleUriValue);
        } else {
            lockModuleInHistory(conn, moduleUriValue, moduleRevision);
        }

        // Runs after the locking SELECT, so the rows it changes are already held by this
        // transaction.
        if (headDB) {
            removeModuleInHead(conn, moduleUriValue);
        } else {
            removeModuleInHistory(conn, moduleUriValue, moduleRevision);
        }
    }

    /**
     * Extracts a set of work items that are linked to the specified Module.
     *
     * @param moduleDao the module data object
     * @return a set of work item URIs
     */
    @NotNull
    private Set<SubterraURI> getModuleWorkItems(@NotNull IDataObject moduleDao) {
        // A set, so a work item that appears more than once in the module collapses to one entry
        // and one row.
        final Set<SubterraURI> workItemUris = new HashSet<>();
        for (ModuleWorkItem workItem : moduleWorkItemUtils.getWorkItems(moduleDao)) {
            workItemUris.add(workItem.getUri());
        }
        return workItemUris;
    }

    /**
     * Returns the entries of newWorkItems absent from oldWorkItems; neither input is modified.
     */
    @NotNull
    private static Set<SubterraURI> getAddedWorkItems(@NotNull Set<SubterraURI> oldWorkItems,
                                                      @NotNull Set<SubterraURI> newWorkItems) {
        final Set<SubterraURI> addedWorkItems = new HashSet<>();

        for (SubterraURI newWorkItem : newWorkItems) {
            if (!oldWorkItems.contains(newWorkItem)) {
                addedWorkItems.add(newWorkItem);
            }
        }

        return addedWorkItems;
    }

    /**
     * The mirror of getAddedWorkItems: the stored entries that are no longer in the module.
     */
    @NotNull
    private static Set<SubterraURI> getRemovedWorkItems(@NotNull Set<SubterraURI> oldWorkItems,
                                                        @NotNull Set<SubterraURI> newWorkItems) {
        final Set<SubterraURI> removedWorkItems = new HashSet<>();

        for (SubterraURI oldWorkItem : oldWorkItems) {
            if (!newWorkItems.contains(oldWorkItem)) {
                removedWorkItems.add(oldWorkItem);
            }
        }

        return removedWorkItems;
    }

    //region Query module work items

    private static final String QUERY_MODULE_WORKITEMS_IN_HEAD =
            "SELECT fk_workitem FROM rel_module_workitem WHERE fk_uri_module = ? ORDER BY c_id FOR UPDATE";

    /**
     * Head query: selects every fk_workitem of the module and locks the rows in c_id order, so any
     * two callers lock a module's rows in the same order.
     */
    @NotNull
    private PreparedStatement prepareQueryModuleWorkItemsInHead(@NotNull Connection conn,
                                                                @NotNull Object moduleUriValue) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QUERY_MODULE_WORKITEMS_IN_HEAD);
        ps.setObject(1, moduleUriValue);
        return ps;
    }

    /**
     * History query: `c_rev_range @> ?` keeps only rows whose range contains the revision. For
     * example, a row with range [10,) matches revision 15, but a row closed as [10,15) does not.
     */
    private static final String QUERY_MODULE_WORKITEMS_IN_HISTORY =
            "SELECT fk_workitem FROM rel_module_workitem WHERE fk_uri_module = ? AND c_rev_range @> ? ORDER BY c_id FOR UPDATE";

    @NotNull
    private PreparedStatement prepareQueryModuleWorkItemsInHistory(@NotNull Connection conn,
                                                                   @NotNull Object moduleUriValue,
                                                                   long moduleRevision) throws SQLException {
        final PreparedStatement ps = conn.prepareStatement(QUERY_MODULE_WORKITEMS_IN_HISTORY);
        ps.setObject(1, moduleUriValue);
        ps.setLong(2, moduleRevision);
        return ps;
    }

    /**
     * Turns each fk_workitem value back into a URI through db.valueToUri; duplicate values fold
     * into one set entry.
     */
    @NotNull
    private Set<SubterraURI> collectModuleWorkItems(@NotNull ResultSet resultSet) throws SQLException {
        final Set<SubterraURI> moduleWorkItems = new HashSet<>();

        while (resultSet.next()) {
            final Object workItemFkValue = resultSet.getObject(1);
            SubterraURI workItemFk = db.valueToUri(workItemFkValue);
            moduleWorkItems.add(ObjectUtils.notNull(workItemFk));
        }

        return moduleWorkItems;
    }

    /**
     * Try-with-resources closes both the result set and the statement before the set is returned.
     */
    @NotNull
    private Set<SubterraURI> queryModuleWorkItemsInHead(@NotNull Connection conn,
                                                        @NotNull Object moduleUriValue) throws SQLException {
        try (PreparedStatement ps = prepareQueryModuleWorkItemsInHead(conn, moduleUriValue);
             ResultSet resultSet = ps.executeQuery()) {
            return collectModuleWorkItems(resultSet);
        }
    }

    @NotNull
    private Set<SubterraURI> queryModuleWorkItemsInHistory(@NotNull Connection conn,
                                                           @NotNull Object moduleUriValue,
                                                           long moduleRevision) throws SQLException {
        try (PreparedStatement ps = prepareQueryModuleWorkItemsInHistory(conn, moduleUriValue, moduleRevision);
             ResultSet resultSet = ps.executeQuery()) {
            return collectModuleWorkItems(resultSet);
        }
    }

    // blocks (write-locks) table rows as well
    private void lockModuleInHead(@NotNull Connection conn,
                                  @NotNull Object moduleUriValue) throws SQLException {
        try (PreparedStatement ps = prepareQueryModuleWorkItemsInHead(conn, moduleUriValue);
             ResultSet ignored = ps.executeQuery()) {
        }
    }

    // blocks (write-locks) table rows as well
    private void lockModuleInHistory(@NotNull Connection conn,
                                     @NotNull Object moduleUriValue,
                                     long moduleRevision) throws SQLException {
        try (PreparedStatement ps = prepareQueryModuleWorkItemsInHistory(conn, moduleUriValue, moduleRevision);
             ResultSet ignored = ps.executeQuery()) {
        }
    }

    //endregion

    //region Add module work items

    @NotNull
    private List<List<SubterraURI>> splitModuleWorkItems(@NotNull Set<SubterraURI> moduleWorkItems) {
        // An empty set returns an empty list, so no batch is built and the config is not read.
        if (!moduleWorkItems.isEmpty()) {
            // Math.max keeps the batch size at least 1, so a configured 0 or a negative value
            // still gives one row per INSERT.
            final int batchLimit = Math.max(1, DBConfigContext.getExternalConfig().getMaxMultiRowInsertSize());
            return CollectionsUtil.splitList(new ArrayList<>(moduleWorkItems), batchLimit);

        } else {
            return Collections.emptyList();
        }
    }

    /**
     * VALUES lists no column names, so each placeholder group must match the table's physical
     * column order, with DEFAULT filling id.
     */
    private static final String INSERT_MODULE_WORKITEMS = "INSERT INTO rel_module_workitem VALUES ";

    /**
     * Head row: three placeholders, bound in insertModuleWorkItems as the module URI value, the
     * work item FK value and the work item URI value.
     */
    private static final String MODULE_WORKITEM_IN_HEAD = "(DEFAULT, ?, ?, ?)";
    /**
     * History row: a fourth placeholder opens the range at the module revision with no upper
     * bound. For example, revision 42 gives [42,), which a later removal at 50 turns into [42,50).
     */
    private static final String MODULE_WORKITEM_IN_HISTORY =
            "(DEFAULT, ?, ?, ?, INT8RANGE(?, NULL, '[)'))";

    /**
     * Generates an INSERT statement.
     *
     * @param moduleWorkItem a column list with placeholders
     * @param batchSize      the number of rows in the batch
     * @return a SQL statement, e.g. {@code INSERT INTO rel_module_workitem VALUES (DEFAULT, ?, ?, ?, INT8RANGE(?, NULL, '[)')), (DEFAULT, ?, ?, ?, INT8RANGE(?, NULL, '[)')), ...}
     */
    @NotNull
    private static String getInsertStatement(@NotNull String moduleWorkItem, int batchSize) {
        // The first group is written bare, and batchSize - 1 more follow, each after a comma. For
        // example, a batch of 3 gives one statement with three row groups; callers pass only
        // non-empty batches.
        return new StringBuilder(INSERT_MODULE_WORKITEMS)
                .append(moduleWorkItem)
                .append(StringUtils.repeat(", " + moduleWorkItem, batchSize - 1))
                .toString();
    }

    /**
     * Binds the parameters row by row in a running index; a null moduleRevision selects the head
     * layout of three values per row.
     */
    private void insertModuleWorkItems(@NotNull PreparedStatement ps,
                                       @NotNull Object moduleUriValue,
                                       @NotNull List<SubterraURI> addedWorkItems,
                                       @Nullable Long moduleRevision) throws SQLException {
        // Example for the history layout with 2 rows: the first row takes indexes 1 to 4, and the
        // second starts at 5 and ends at 8.
        int index = 1;
        for (SubterraURI addedWorkItem : addedWorkItems) {
            final Object workItemFkValue = ObjectUtils.notNull(db.uriToValue(addedWorkItem));
            final Object workItemUriValue = ObjectUtils.notNull(db.uriToValue(addedWorkItem, true));

            ps.setObject(index++, moduleUriValue);
            ps.setObject(index++, workItemFkValue);
            ps.setObject(index++, workItemUriValue);
            if (moduleRevision != null) {
                ps.setLong(index++, moduleRevision);
            }
        }
    }

    private boolean addModuleWorkItemsInHead(@NotNull Connection conn,
                                             @NotNull Object moduleUriValue,
                                             @NotNull List<SubterraURI> addedWorkItems) throws SQLException {
        if (!addedWorkItems.isEmpty()) {
            final String insertStatement = getInsertStatement(MODULE_WORKITEM_IN_HEAD, addedWorkItems.size());

            try (PreparedStatement ps = conn.prepareStatement(insertStatement)) {
                insertModuleWorkItems(ps, moduleUriValue, addedWorkItems, null);
                // True when at least one row was inserted; persistAuxiliary does not read the
                // result.
                return ps.executeUpdate() > 0;
            }

        } else {
            // An empty list runs no SQL and still reports success.
            return true;
        }
    }

    private boolean addModuleWorkItemsInHistory(@NotNull Connection conn,
                                                @NotNull Object moduleUriValue,
                                                @NotNull List<SubterraURI> addedWorkItems,
                                                long moduleRevision) throws SQLException {
        if (!addedWorkItems.isEmpty()) {
            final String insertStatement = getInsertStatement(MODULE_WORKITEM_IN_HISTORY, addedWorkItems.size());

            try (PreparedStatement ps = conn.prepareStatement(insertStatement)) {
                insertModuleWorkItems(ps, moduleUriValue, addedWorkItems, moduleRevision);
                return ps.executeUpdate() > 0;
            }

        } else {
            return true;
        }
    }

    //endregion

    //region Remove module work items

    private static final String REMOVE_MODULE_WORKITEM_IN_HEAD =
            "DELETE FROM rel_module_workitem WHERE fk_uri_module = ? AND fk_workitem = ?";

    /**
     * History removal closes the open range at the revision, [lower, rev), instead of deleting the
     * row, so earlier revisions still see the link. Only rows that are still open and began
     * strictly before the revision match.
     */
    private static final String REMOVE_MODULE_WORKITEM_IN_HISTORY =
            "UPDATE rel_module_workitem SET c_rev_range = INT8RANGE(LOWER(c_rev_range), ?, '[)') " +
            "WHERE fk_uri_module = ? AND fk_workitem = ? AND LOWER(c_rev_range) < ? AND UPPER_INF(c_rev_range)";

    /**
     * Deletes at most the rows that link this module to this work item; false means none matched.
     */
    private static boolean removeModuleWorkItemInHead(@NotNull Connection conn,
                                                      @NotNull Object moduleUriValue,
                                                      @NotNull Object workItemFkValue) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(REMOVE_MODULE_WORKITEM_IN_HEAD)) {
            ps.setObject(1, moduleUriValue);
            ps.setObject(2, workItemFkValue);

            return ps.executeUpdate() > 0;
        }
    }

    /**
     * The revision is bound twice, once as the new upper bound and once for the
     * `LOWER(c_rev_range) < ?` filter. The indexes follow the order of the placeholders in the SQL
     * text.
     */
    private static boolean removeModuleWorkItemInHistory(@NotNull Connection conn,
                                                         @NotNull Object moduleUriValue,
                                                         @NotNull Object workItemFkValue,
                                                         long moduleRevision) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(REMOVE_MODULE_WORKITEM_IN_HISTORY)) {
            ps.setLong(1, moduleRevision);
            ps.setObject(2, moduleUriValue);
            ps.setObject(3, workItemFkValue);
            ps.setLong(4, moduleRevision);

            return ps.executeUpdate() > 0;
        }
    }

    //endregion

    //region Remove module

    private static final String REMOVE_MODULE_IN_HEAD =
            "DELETE FROM rel_module_workitem WHERE fk_uri_module = ?";

    /**
     * The module-wide form of the history removal: every still-open row of the module that began
     * before the revision gets its range ended at that revision.
     */
    private static final String REMOVE_MODULE_IN_HISTORY =
            "UPDATE rel_module_workitem SET c_rev_range = INT8RANGE(LOWER(c_rev_range), ?, '[)') " +
            "WHERE fk_uri_module = ? AND LOWER(c_rev_range) < ? AND UPPER_INF(c_rev_range)";

    private static boolean removeModuleInHead(@NotNull Connection conn,
                                              @NotNull Object moduleUriValue) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(REMOVE_MODULE_IN_HEAD)) {
            ps.setObject(1, moduleUriValue);

            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Parameters 1 and 3 are both the revision, as in removeModuleWorkItemInHistory, but with no
     * work item filter.
     */
    private static boolean removeModuleInHistory(@NotNull Connection conn,
                                                 @NotNull Object moduleUriValue,
                                                 long moduleRevision) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(REMOVE_MODULE_IN_HISTORY)) {
            ps.setLong(1, moduleRevision);
            ps.setObject(2, moduleUriValue);
            ps.setLong(3, moduleRevision);

            return ps.executeUpdate() > 0;
        }
    }

    //endregion

    //region Baseline

    // selects the rows whose revision range contains the baseline revision
    private static final String BASELINE_SELECT = "SELECT * FROM %s WHERE c_rev_range @> %d::BIGINT";

    /**
     * Builds the baseline view for one revision: the prolog is followed by the view name, AS, and
     * the SELECT over the source table.
     */
    @Override
    public void createBaseline(@NotNull Connection conn,
                               @NotNull String prolog,
                               long revision,
                               @NotNull final String schema) throws SQLException {
        // The view is named after this table but placed in the given schema, so schema b1 gives
        // b1.rel_module_workitem.
        final String viewTableName = new StringBuilder(schema).append('.')
                .append(getTableName()).toString();

        // The rows are always read from the CYDEVIA schema, whatever schema the view goes into.
        final String origTableName = new StringBuilder("CYDEVIA.").append(getTableName()).toString();

        // The revision goes into the SQL text through %d. For example, schema b1 and revision 42
        // give a view over SELECT * FROM CYDEVIA.rel_module_workitem WHERE c_rev_range @>
        // 42::BIGINT.
        final String baselineSelect = String.format(BASELINE_SELECT, origTableName, revision);

        // The prolog is prepended as given, so it must end where a view name can follow.
        final String createBaseline = new StringBuilder(prolog)
                .append(viewTableName)
                .append(" AS ")
                .append(baselineSelect)
                .toString();

        // The statement has no placeholders; it is prepared only to execute the finished DDL text,
        // and it is closed afterwards.
        try (PreparedStatement ps = conn.prepareStatement(createBaseline)) {
            ps.execute();
        }
    }

    //endregion
}
