/*
 * Maintains the ENUM_OPTIONS table in both the head and history databases. Enum types come from
 * registerEnumType and from custom fields found during refreshEnumerations, and they accumulate in
 * enumTypes, which this class never clears. A refresh picks one project context or all project
 * contexts, then deletes the existing option rows in one transaction per database. It then writes
 * each context's options per enum type as a CompositeAction in a transaction of its own. Each
 * enumeration gets all its options with a null type, plus, for each work item type, the options
 * available for it, tagged with that type's id.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.sql.internal.runtime.IDatabase;
import com.cydevia.platform.sql.internal.runtime.txactions.CompositeAction;
import com.cydevia.platform.sql.internal.runtime.txactions.DeleteEnumsAction;
import com.cydevia.platform.sql.internal.runtime.txactions.PersistOptionAction;
import com.cydevia.platform.sql.internal.runtime.txactions.QueueableAction;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumOptionsTable {
    @NotNull
    public static final String TABLE_NAME = "ENUM_OPTIONS";

    @NotNull
    final static String KEY_PROJECT = "project";
    @NotNull
    final static String KEY_TYPE = "type";
    @NotNull
    final static String KEY_ENUMID = "enumId";
    @NotNull
    final static String KEY_ID = "id";
    @NotNull
    final static String KEY_NAME = "name";
    @NotNull
    final static String KEY_SORTORDER = "sortOrder";

    @NotNull
    private static final Logger log = Logger.getLogger(EnumOptionsTable.class);

    @NotNull
    private final TableDef table;
    /**
     * Insertion-ordered; a type already present by equals is not added again, so it is refreshed
     * once.
     */
    @NotNull
    private final Set<IEnumType> enumTypes;

    public EnumOptionsTable(@NotNull DBDef db) {
        this.enumTypes = new LinkedHashSet<IEnumType>();
        this.table = TableDef.createEnumTable(db);
    }

    void registerEnumType(@NotNull IEnumType type) {
        this.enumTypes.add(type);
    }

    /**
     * A project context refreshes only that project, while null or a context whose name starts
     * with "--" refreshes every project context. The head database is finished before the history
     * database starts.
     */
    public void refreshEnumerations(@Nullable IContextId contextId, @NotNull Collection<TableDef> allTables, @NotNull IDatabase headDB,
            @NotNull IDatabase historyDB) {

        boolean isProject = isProject(contextId);
        Set<IContextId> contexts = isProject ? Collections.singleton(contextId) : getAllContexts();

        addEnumTypesOfCustomFields(contexts, allTables);

        log.info("Refreshing enumerations in head database");
        refreshEnums(headDB, contexts, isProject);
        log.info("Refreshing enumerations in history database");
        refreshEnums(historyDB, contexts, isProject);
    }

    /**
     * Only tables with a custom fields table are scanned. Enum fields, and list fields whose item
     * type is an enum, contribute their enum type; other types are skipped.
     */
    private void addEnumTypesOfCustomFields(@NotNull Set<IContextId> contexts, @NotNull Collection<TableDef> allTables) {
        log.info("Adding enumeration types used in custom fields");

        ICustomFieldsService cfs = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
        for (TableDef table : allTables) {
            String proto = table.getTableName();
            if (table.hasCustomFieldsTable()) {
                for (IContextId ctxId : contexts) {
                    List allCustomFields = cfs.getAllCustomFields(proto, ctxId);
                    for (Object obj : allCustomFields) {
                        ICustomField customField = (ICustomField) obj;
                        IType type = customField.getType();

                        if (type instanceof IEnumType) {
                            this.enumTypes.add((IEnumType) type);
                        } else if (type instanceof IListType) {
                            type = ((IListType) type).getItemType();
                            if (type instanceof IEnumType) {
                                this.enumTypes.add((IEnumType) type);
                            }
                        }
                    }
                }
            }
        }
    }

    private void refreshEnums(@NotNull IDatabase database, @NotNull Set<IContextId> contexts, boolean isProject) {
        // Existing rows are cleared first, in a transaction separate from the inserts that follow.
        // The delete is scoped to the single project when isProject is true; otherwise null is
        // passed.
        database.doInTx("CYDEVIA", true, null, new DeleteEnumsAction(isProject ? (IContextId) CollectionsUtil.getFirst(contexts) : null));

        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        for (IContextId ctxId : contexts) {
            log.info("Processing context '" + ctxId.getContextName() + "'");

            // The work item type options of this context serve as control values for every enum
            // type below, and are fetched once per context.
            List allControlValues = dataService.getEnumerationForKey("WorkItem", "type", ctxId).getAllOptions();
            for (IEnumType enumType : this.enumTypes) {
                IEnumeration enumeration = dataService.getEnumerationForEnumId(enumType, ctxId);

                // A fresh list for each enum type, so each enumeration is committed in a separate
                // transaction.
                final List<QueueableAction> persistActions = new ArrayList<QueueableAction>();
                refreshEnum(ctxId, enumeration, allControlValues, persistActions);
                performPersistActions(database, persistActions);

            }
        }
    }

    /**
     * Example: an enumeration with 3 options in a context with 2 work item types yields 3 actions
     * with a null type, plus one action for each option available to each of the 2 types.
     */
    private void refreshEnum(@NotNull IContextId ctxId, @NotNull IEnumeration enumeration, @NotNull List allControlValues,
            @NotNull List<QueueableAction> persistActions) {

        persistOptions(ctxId, null, enumeration.getAllOptions(), persistActions);
        for (Object controlValue : allControlValues) {
            persistOptions(ctxId, ((IEnumOption) controlValue).getId(), enumeration.getAvailableOptions(controlValue), persistActions);
        }
    }

    private void persistOptions(@NotNull IContextId ctxId, @Nullable String type, @NotNull List<IEnumOption> options,
            @NotNull List<QueueableAction> persistActions) {
        for (IEnumOption option : options) {
            persistActions.add(new PersistOptionAction(ctxId, type, option));
        }
    }

    private void performPersistActions(@NotNull IDatabase database, @NotNull List<QueueableAction> persistActions) {
        // No transaction is opened when the enumeration produced no options.
        if (!persistActions.isEmpty()) {
            database.doInTx("CYDEVIA", true, null, new CompositeAction(persistActions));
        }
    }

    /**
     * A null context, a null name or a name starting with "--" counts as non-project.
     */
    private boolean isProject(@Nullable IContextId contextId) {
        return contextId != null && contextId.getContextName() != null && !contextId.getContextName().startsWith("--");
    }

    @NotNull
    private Set<IContextId> getAllContexts() {

        IContextService cs = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);

        // Starts from all subcontexts of the root, keeps their order and removes each one
        // isProject rejects.
        Set<IContextId> result = new LinkedHashSet<IContextId>(cs.getAllSubcontextIds(cs.getRootContextId()));
        Iterator<IContextId> i = result.iterator();
        while (i.hasNext()) {
            if (!isProject(i.next())) {
                i.remove();
            }
        }

        return result;
    }

    public TableDef getTable() {
        return this.table;
    }

}
