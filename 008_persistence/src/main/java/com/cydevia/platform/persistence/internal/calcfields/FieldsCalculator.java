/*
 * Recalculates derived field values for work items and keeps each data object and a separate
 * calculated-fields storage in step. Full runs (at startup, after a configuration change or after
 * a project reindex) search the index, order the found ids so children come before their parents,
 * and evaluate them in batches, each in its own transaction when one can be begun. Change events
 * instead start from each changed work item and walk up through its current parents and the
 * parents it had one revision earlier. Every path ends in the same per-object step under a shared
 * lock: evaluate the configured fields, write differences to the object and the storage, cache
 * changed objects, and refresh their index entries at the end.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.IObjectHierarchyProvider;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.persistence.calcfields.eval.IEvaluator;
import com.cydevia.platform.persistence.internal.cache.IDataObjectCache;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.spi.cache.ReadOnlyTransactionContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.ISparseList;
import com.cydevia.subterra.index.IndexException;
import com.cydevia.subterra.index.QueryIndexException;
import com.cydevia.subterra.index.impl.ObjectIndex;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldsCalculator implements IFieldsCalculator {
	private static Logger log = Logger.getLogger(FieldsCalculator.class);

	/**
	 * System property read by getMode; only "async", "sync" and "off" are recognised.
	 */
	private static final String PROP_MODE = "calculated.fields.mode";

	/**
	 * Returned as is by getPrototypes, so changes a caller makes to that set are seen here.
	 */
	private Set<String> prototypes = new HashSet<String>(Arrays.asList(new String[] {"WorkItem"}));

	/**
	 * Area name passed to TxLogger around each evaluator call in recalculateImpl.
	 */
	private static final String txLoggingArea = "fields recalculation";
	/**
	 * Stripped from the evaluator's simple class name for logging, e.g. "FooEvaluator" becomes
	 * "Foo"; a name without the suffix is kept whole.
	 */
	private static final String EvaluatorSuffix = "Evaluator";

	private ICalculatedFieldsStorage storage;
	private IObjectAccessor objAccessor;
	private IObjectResolver objResolver;
	private IObjectIndex objIndex;
	private IDataObjectCache daoCacheGlobal;
	private IRepositoryConfigService cfgService;
	private ICustomFieldsProvider cfProvider;
	private IObjectHierarchyProvider hierarchyProvider;
	private IPrototypeService protoService;
	private IContextService ctxService;

	/**
	 * Filled lazily by getPrototype.
	 */
	private IPrototype prototype;

	/**
	 * Monitor that serialises the load, evaluate and write step of each object, so batch runs and
	 * change events on this instance do not interleave on it.
	 */
	private Object calcLock = new Object();

	@Override
	public String getMode() {
		// The value is trimmed and matched case-sensitively, so " sync " gives "sync" but "SYNC",
		// an unknown value or a missing property gives "async".
		String mode = System.getProperty(PROP_MODE);
		mode = mode != null ? mode.trim() : null;
		if ("async".equals(mode)) {
			return "async";
		} else if ("sync".equals(mode)) {
			return "sync";
		} else if ("off".equals(mode)) {
			return "off";
		} else {
			return "async";	// default value (including when this property isn't specified)
		}
	}

	public void setStorage(ICalculatedFieldsStorage storage) {
		this.storage = storage;
	}

	public void setObjectAccessor(IObjectAccessor objectAccessor) {
		this.objAccessor = objectAccessor;
	}

	public void setPersistenceEngine(IPersistenceEngine engine) {
		// Only the custom fields provider and the resolver are kept; the engine itself is not
		// stored.
		this.cfProvider = engine.getCustomFieldsProvider();
		this.objResolver = engine.getObjectResolver();
	}

	public void setObjectIndex(IObjectIndex objectIndex) {
		this.objIndex = objectIndex;
	}

	public void setDataObjectCache(IDataObjectCache daoCache) {
		this.daoCacheGlobal = daoCache;
	}

	public void setRepositoryConfigService(IRepositoryConfigService cfgService) {
		this.cfgService = cfgService;
	}

	public void setHierarchyProvider(IObjectHierarchyProvider hierarchyProvider) {
		this.hierarchyProvider = hierarchyProvider;
	}

	public void setPrototypeService(IPrototypeService protoService) {
		this.protoService = protoService;
	}

	public void setContextService(IContextService ctxService) {
		this.ctxService = ctxService;
	}

	@Override
	public Set<String> getPrototypes() {
		return this.prototypes;
	}

	@Override
	public boolean isStorageCreated() {
		return storage.isCreated();
	}

	@Override
	public void startup() {
		// In "off" mode the storage is neither checked nor created, and nothing is recalculated.
		if ("off".equals(getMode())) {
			return;
		}
		// The short-circuit means check() runs only on storage that already exists; a missing or
		// failing storage is recreated and everything configured is recalculated.
		if (!storage.isCreated() || !storage.check()) {
			log.info("FULL RECALCULATION");
			storage.create();
			recalculateAtStartup();
		}
	}

	private void recalculateAtStartup() {
		// Any failure is logged rather than thrown, so startup carries on with possibly incomplete
		// values.
		try {
			MeasureTime measureTime = new MeasureTime();
			String query = createWorkItemsQuery();
			log.info(new StringBuilder("Creating Work Items query took: ")
				.append(measureTime).append(" , query: ").append(query)
				.toString());
			// An empty query means no project has prefixes configured, so no search is made.
			if (query.isEmpty()) {
				log.info("NO PROJECT WITH CONFIGURATION FOR CALCULATED FIELDS FOUND.");
				return;
			}
			ISparseList<SubterraURI> items = objIndex.searchIndex("WorkItem", query, "project.id");
			// The same result is passed as allConfigured, so collectChildren follows only children
			// that the query also matched.
			recalculate(items, items);
		}
		catch (Exception e) {
			log.error("Failed to recalculate fields", e);
		}
	}

	@NotNull
	private String createWorkItemsQuery() throws Exception {
		// The anonymous builder gets project ids from the index and each project's configured
		// prefixes; the builder combines them into one work item query.
		return new QueryBuilderForCalculation() {
			@NotNull
			@Override
			protected Collection<String> findProjects() throws Exception {
				ISparseList<SubterraURI> projects = objIndex.searchIndex("Project", null, null);
				Collection<String> result = new ArrayList<String>(projects.size());
				for (SubterraURI project : projects) {
					result.add(getId(project).getLocalId().getObjectName());
				}
				return result;
			}

			@Nullable
			@Override
			protected Collection<String> getConfiguredPrefixes(@NotNull String projectId) {
				// Project contexts are looked up in the "default" cluster, using the project
				// object's name as the context name.
				IContextId projectContextId = ContextId.getContextIdFromClusterAndContext("default", projectId);
				return CalculatedFieldsConfig.getConfiguredPrefixes(projectContextId, cfgService);
			}
		}.createWorkItemsQuery();
	}

	@Override
	public void recalculateAfterCfgChange(String proto) {
		// Clears every stored value first, then recalculates all objects of proto; allConfigured
		// is null, so every child is followed.
		storage.clearStorage();
		recalculate(proto);
	}

	@Override
	public void recalculateAfterCfgChange(String proto, IContextId contextId) {
		// Contexts that are not projects are ignored and their storage is left untouched.
		if (!isProject(contextId)) {
			return;
		}
		storage.clearStorage(contextId);
		recalculate(proto, contextId);
	}

	@Override
	public void recalculateAfterReindex(IContextId contextId) {
		if (!isProject(contextId)) {
			return;
		}
		storage.clearStorage(contextId);
		// After a reindex only work items are recalculated, whatever prototype was reindexed.
		recalculate("WorkItem", contextId);
	}

	private boolean isProject(IContextId contextId) {
		ContextNature nature = ctxService.getContextforId(contextId).getNature();
		// A null nature counts as not a project.
		if (nature != null && nature.equals(ContextNature.PROJECT_NATURE)) {
			return true;
		}
		return false;
	}

	private void recalculate(String proto) {
		try {
			// A null query returns every indexed object of proto.
			ISparseList uris = objIndex.searchIndex(proto, null, null);
			recalculate(uris, null);
		} catch (IndexException e) {
			log.error("Failed to recalculate fields", e);
		} catch (QueryIndexException e) {
			log.error("Failed to recalculate fields", e);
		}
	}

	private void recalculate(String proto, IContextId contextId) {
		try {
			// The query limits results to one project, e.g. context name ABC gives
			// project.id:"ABC".
			recalculate(objIndex.searchIndex(proto, "project.id:\"" + contextId.getContextName() + "\"", null), null);
		} catch (Exception e) {
			log.error("Failed to recalculate fields: context=" + contextId, e);
		}
	}

	private void recalculate(@NotNull Collection<SubterraURI> uris, @Nullable Collection<SubterraURI> allConfigured) {
		// Timing is created only when info logging is on; it is read only under the same check.
		int size = uris.size();
		MeasureTime measureTime = null;
		if (log.isInfoEnabled()) {
			log.info("RECALCULATE STARTED for " + size + " objects");
			measureTime = new MeasureTime();
		}
		Collection<IObjectId> ids = ObjectUtils.notNull(toIds(uris));
		recalculateIds(ids, toIds(allConfigured));
		if (log.isInfoEnabled()) {
			log.info("RECALCULATE FINISHED for " + size + " objects in " + measureTime);
		}
	}

	@Nullable
	private Collection<IObjectId> toIds(@Nullable Collection<SubterraURI> uris) {
		if (uris == null) {
			return null;
		}
		// LinkedHashSet keeps the index order and drops duplicate ids.
		Collection<IObjectId> ids = new LinkedHashSet<IObjectId>(uris.size());
		for (SubterraURI uri : uris) {
			ids.add(getId(uri));
		}
		return ids;
	}

	private void recalculateIds(@NotNull Collection<IObjectId> all, @Nullable Collection<IObjectId> allConfigured) {
		Collection<IObjectId> ordered = new LinkedHashSet<IObjectId>();
		// One checker is shared by the ordering pass and all batches of this run.
		ConfigurationChecker configurationChecker = new ConfigurationChecker(cfgService);
		MeasureTime measureTime = new MeasureTime();
		for (IObjectId id : all) {
			// Only roots are filtered here; children reached through collectChildren are filtered
			// later in recalculate(id, ...).
			if (!configurationChecker.hasConfiguration(id.getContextId())) {
				continue;
			}
			// Each root starts with an empty ancestor set for cycle detection.
			collectChildren(id, ordered, new HashSet<IObjectId>(), allConfigured);
		}
		log.info("Ordering " + ordered.size() + " items by hierarchy took: " + measureTime);
		recalculateInBatches(ordered, configurationChecker);
	}

	private void recalculateInBatches(@NotNull Collection<IObjectId> ordered, @NotNull ConfigurationChecker configurationChecker) {
		// Batches run in list order, so children-first ordering also holds across batch
		// boundaries.
		List<IObjectId>[] batches = ObjectIndex.splitList(new ArrayList<IObjectId>(ordered), 100);
		Collection<SubterraURI> collectedURIs = new ArrayList<SubterraURI>();
		ITransactionService tx = PlatformContext.getPlatform().lookupService(ITransactionService.class);
		// Checked once; when no transaction can be begun, batches run without begin or end calls.
		boolean canBeginTx = tx.canBeginTx();
		MeasureTime measureTime = new MeasureTime();
		for (List<IObjectId> batch : batches) {
			if (canBeginTx) {
				tx.beginTx();
			}
			// Stays true if the batch throws, so endTx rolls back that batch and the exception
			// stops the remaining batches; per-object failures never get here because
			// recalculateOrdered catches them.
			boolean rollback = true;
			try {
				recalculateInContexts(batch, configurationChecker, collectedURIs);
				rollback = false;
			} finally {
				try {
					if (canBeginTx) {
						tx.endTx(rollback);
					}
				} catch (Exception e) {
					// A failure in endTx is rethrown unchecked and stops the remaining batches.
					throw new RuntimeException(e);
				}
			}
		}
		log.info("Calculating fields for " + collectedURIs.size() + " items in batches took: " + measureTime);
		measureTime = new MeasureTime();
		// The index is refreshed once, after all batches, for every object whose data changed;
		// refresh failures are only logged.
		try {
			handleRecalculated(collectedURIs);
		} catch (IndexException e) {
			log.error("Failed to reindex for recalculated fields ", e);
		}
		log.info("Refreshing index for " + collectedURIs.size() + " items after fields recalculation took: " + measureTime);
	}

	/**
	 * Lets checked exceptions from closing the two contexts escape without a throws clause.
	 */
	@SneakyThrows
	private void recalculateInContexts(@NotNull List<IObjectId> batch, @NotNull ConfigurationChecker configurationChecker, @NotNull Collection<SubterraURI> collectedURIs) {
		// The disposable context is closed before the read-only transaction context.
		try (ReadOnlyTransactionContext readOnlyTransactionContext = new ReadOnlyTransactionContext()) {
			try (DisposableContext disposableContext = new DisposableContext()) {
				recalculateOrdered(batch, collectedURIs, configurationChecker);
			}
		}
	}

	private void recalculateOrdered(@NotNull Collection<IObjectId> ordered, @NotNull Collection<SubterraURI> collectedURIs, @NotNull ConfigurationChecker configurationChecker) {
		for (IObjectId id : ordered) {
			log.debug(">> recalculate: id=" + id.getLocalId().getObjectName());
			try {
				recalculate(id, collectedURIs, configurationChecker);
			} catch (Exception e) {
				// One failing object is logged and skipped, so the rest of the batch still runs.
				log.error("Failed to recalculate fields: " + format(id), e);
			}
		}
	}

	/**
	 * Depth-first post-order: an id is added only after its children, e.g. A with children B and
	 * C, where B has child D, gives D, B, C, A in getChildren order. Children already ordered or
	 * outside allConfigured are skipped. Each branch gets its own copy of the ancestor set, so a
	 * child equal to an ancestor is logged as a cycle and not entered, while siblings do not see
	 * each other's ancestors.
	 */
	private void collectChildren(@NotNull IObjectId id, @NotNull Collection<IObjectId> ordered, Collection<IObjectId> parents, @Nullable Collection<IObjectId> allConfigured) {
		parents.add(id);
		Set<IObjectId> subitems = hierarchyProvider.getChildren(id);
		for (IObjectId subid : subitems) {
			if (!ordered.contains(subid) && (allConfigured == null || allConfigured.contains(subid))) {
				if (!parents.contains(subid)) {
					collectChildren(subid, ordered, new HashSet<IObjectId>(parents), allConfigured);
				} else {
					log.error("Cycle in object hierarchy was detected, calculated fields may be incorrect; cycle involves: " + format(subid));
				}
			}
		}
		// Adding an id that is already present keeps its first position in the LinkedHashSet.
		ordered.add(id);
	}

	@Override
	public void processEvent(Collection created, Collection modified, Collection deleted, String revision) {
		MeasureTime measureTime = null;
		if (log.isDebugEnabled()) {
			log.debug("RECALCULATE STARTED: created=" + created + ", modified=" + modified + ", deleted=" + deleted + "; revision=" + revision);
			measureTime = new MeasureTime();
		}

		// One revision back, used to find the parents an item had before this change.
		String prevRevision = getPreviousRevision(revision);
		Collection<IObjectId> createdIds = filterByPrototype(created, "WorkItem");
		Collection<IObjectId> modifiedIds = filterByPrototype(modified, "WorkItem");
		Collection<IObjectId> deletedIds = filterByPrototype(deleted, "WorkItem");
		Collection<SubterraURI> collectedURIs = new ArrayList<SubterraURI>();
		ConfigurationChecker configurationChecker = new ConfigurationChecker(cfgService);
		// Nothing is recalculated for a null revision or when no work item changed.
		if (revision != null && (!createdIds.isEmpty() || !modifiedIds.isEmpty() || !deletedIds.isEmpty())) {
			// An exception stops the remaining items and skips the index refresh for those already
			// changed.
			try {
				for (IObjectId iObjectId : createdIds) {
					this.recalculateWithParents(iObjectId, CREATED, prevRevision,
							new HashSet<IObjectId>(), collectedURIs, configurationChecker);
				}
				for (IObjectId iObjectId : modifiedIds) {
					this.recalculateWithParents(iObjectId, MODIFIED, prevRevision,
							new HashSet<IObjectId>(), collectedURIs, configurationChecker);
				}
				for (IObjectId iObjectId : deletedIds) {
					this.recalculateWithParents(iObjectId, DELETED, prevRevision,
							new HashSet<IObjectId>(), collectedURIs, configurationChecker);
				}
				handleRecalculated(collectedURIs);
			} catch (Exception e) {
				log.error("Error occurred during processing of change event, calculated fields may be incorrect", e);
			}
		} else if (log.isDebugEnabled()) {
			log.debug("revision null - event ignored");
		}

		if (log.isDebugEnabled()) {
			log.debug("RECALCULATE FINISHED in " + measureTime);
		}
	}

	private void handleRecalculated(Collection<SubterraURI> uris) throws IndexException {
		objIndex.refreshIndex(uris);
	}

	/**
	 * Stores the modified object in the global cache so that the cache holds the instance carrying
	 * the new values.
	 */
	private void refreshInCache(IDataObject dao) {
		if (log.isDebugEnabled()) {
			log.debug("object modified by recalculation: " + dao.getId());
		}
		if (log.isDebugEnabled()) {
			log.debug("save done, now removing from cache...");
		}
		daoCacheGlobal.put(dao);
		if (log.isDebugEnabled()) {
			log.debug("removed from cache, now refreshing index...");
		}
	}

	/**
	 * A numeric revision minus one, e.g. "1205" gives "1204"; null or non-numeric input gives
	 * null, which turns off the lookup of old parents.
	 */
	private String getPreviousRevision(String revision) {
		if (revision == null) {
			return null;
		}
		try {
			return String.valueOf(Long.parseLong(revision) - 1);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Converts the given URIs to ids, keeping only those of the given prototype.
	 * @param uris
	 * @param protoName
	 */
	private Collection<IObjectId> filterByPrototype(Collection uris, String protoName) {
		// Every element must be a SubterraURI, otherwise the cast throws ClassCastException.
		Collection<IObjectId> filtered = new ArrayList<IObjectId>(uris.size());
		for (Iterator iter = uris.iterator(); iter.hasNext(); ) {
			SubterraURI uri = (SubterraURI) iter.next();
			IObjectId id = getId(uri);
			if (protoName.equals(id.getLocalId().getPrototypeName())) {
				filtered.add(id);
			}
		}
		return filtered;
	}

	/**
	 * Change kinds used by processEvent and recalculateWithParents; parent recursion always uses
	 * MODIFIED.
	 */
	private int CREATED = 0;
	private int MODIFIED = 1;
	private int DELETED = 2;

	/**
	 * Recalculates id, then recurses into its current parents (unless it was deleted) and into the
	 * parents it had at prevRevision (unless it was created), with revisions removed so the head
	 * object is used. Recursive calls pass a null prevRevision, so old parents are looked up only
	 * for the item that changed. A parent reached along several paths is recalculated each time,
	 * and each level gets a copy of the ancestor set.
	 */
	private void recalculateWithParents(
			@NotNull IObjectId id,
			int type,
			@Nullable String prevRevision,
			@NotNull Set<IObjectId> parentIds,
			@NotNull Collection<SubterraURI> collectedURIs,
			@NotNull ConfigurationChecker configurationChecker
	) throws QueryIndexException, IndexException {
		if (parentIds.contains(id)) {
			log.error("Cycle in object hierarchy was detected, calculated fields may be incorrect; cycle involves: " + format(id));
			return;
		}
		parentIds.add(id);
		Set<IObjectId> toRecalcWithParents = new HashSet<IObjectId>();
		if (type != DELETED) {
			recalculate(id, collectedURIs, configurationChecker);
			toRecalcWithParents.addAll(hierarchyProvider.getParents(id));
		} else {
			// For a deleted item only its stored values are cleared; the object is not loaded and
			// its current parents are not queried.
			storage.writeCalculatedFields(id, null);
		}
		if (type != CREATED && prevRevision != null) {
			// The same local id pinned to the previous revision, in the same context.
			ILocalId oldLocalId = id.getLocalId().setRevision(prevRevision);
			IObjectId oldId = ObjectId.getCrossContextObjectId(id.getContextId(), oldLocalId);
			Collection<IObjectId> oldParents = hierarchyProvider.getParents(oldId);
			toRecalcWithParents.addAll(removeRevisions(oldParents));
		}
		for (IObjectId idRecalc : toRecalcWithParents) {
			this.recalculateWithParents(idRecalc, MODIFIED, null, new HashSet<IObjectId>(parentIds), collectedURIs, configurationChecker);
		}
	}

	private void recalculate(@NotNull IObjectId id, @NotNull Collection<SubterraURI> collectedURIs, @NotNull ConfigurationChecker configurationChecker) {
		IContextId contextId = id.getContextId();
		// The configuration check is made before taking the lock, so objects in unconfigured
		// contexts never wait on it.
		if (!configurationChecker.hasConfiguration(contextId)) {
			return;
		}

		synchronized (calcLock) {
			IDataObject dao = getDataObject(id);
			// An id that resolves to no object is skipped without touching the storage.
			if (dao == null) {
				return;
			}

			Map<String, Object> values = new HashMap<String, Object>();
			Map<String, Object> customValues = new HashMap<String, Object>();

			// calculate fields
			String prototype = id.getLocalId().getPrototypeName();
			String controlField = cfProvider.getControlField(prototype);
			// The control field's value picks the configuration variant; with no control field the
			// variant is chosen with a null value.
			Object controlValue = controlField != null ? dao.getValue(controlField) : null;

			CalculatedFieldsConfig config = CalculatedFieldsConfig.getConfiguration(contextId, prototype, controlValue, cfgService);

			if (config != null && !config.getCalculatedFields().isEmpty() ) {
				Collection<IDataObject> children = null;
				// Children are loaded only when some evaluator needs them; otherwise evaluators
				// receive null.
				if (config.evaluationNeedsChildren()) {
					children = getChildren(dao);
				}
				for (CalculatedFieldsConfig.CalculatedFieldConfig fieldCfg : config.getCalculatedFields()) {
					try {
						String key = fieldCfg.getId();
						// Keys not defined on the work item prototype are treated as custom fields
						// and written with setCustomValue.
						boolean custom = !getPrototype().isKeyDefined(key);
						Object value = recalculateImpl(dao, children, fieldCfg);
						if (custom) {
							customValues.put(key, value);
						} else {
							values.put(key, value);
						}
					}
					catch (Exception e) {
						log.error("Failed to recalculate fields of " + dao.getId(), e);
					}
				}
			}

			log.debug("calculated values: id=" + id.getLocalId().getObjectName() + ", values=" + values + ", custom values=" + customValues);

			// True only when the object's values changed; the storage may still be rewritten when
			// this is false.
			boolean changed = setCalculatedFields(dao, values, customValues);
			log.debug("changed: " + changed);

			if (changed) {
				collectedURIs.add(dao.getId());
				refreshInCache(dao);
			}
		}
	}

	/**
	 * The finally block closes the TxLogger entry even when the evaluator throws, and the
	 * exception then reaches recalculate's per-field catch.
	 */
	private Object recalculateImpl(@NotNull IDataObject dao, @Nullable Collection<IDataObject> children, @NotNull CalculatedFieldsConfig.CalculatedFieldConfig fieldCfg) {
		IEvaluator evaluator = fieldCfg.getEvaluator();
		String name = evaluator.getClass().getSimpleName();
		if (name.endsWith(EvaluatorSuffix)) {
			name = name.substring(0, name.length() - EvaluatorSuffix.length());
		}
		try {
			TxLogger.began(txLoggingArea, name);
			return evaluator.evaluate(dao, children);
		}
		finally {
			TxLogger.ended(txLoggingArea, name);
		}
	}

	private IObjectId getId(SubterraURI uri) {
		return objResolver.getObjectIdForSubterraURI(uri);
	}

	/**
	 * Child ids that resolve to no object are left out.
	 */
	private Collection<IDataObject> getChildren(IDataObject dao) {
		IObjectId objId = getId(dao.getId());
		Set<IObjectId> childrenIds = hierarchyProvider.getChildren(objId);
		Collection<IDataObject> children = new ArrayList<IDataObject>(childrenIds.size());
		for (IObjectId childId : childrenIds) {
			IDataObject child = getDataObject(childId);
			if (child != null) {
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * Removes revisions for given ids. Returned ids are without any revision (head revision).
	 */
	private Collection<IObjectId> removeRevisions(Collection<IObjectId> ids) {
		Collection<IObjectId> result = new ArrayList<IObjectId>();
		for (IObjectId id : ids) {
			ILocalId localId = id.getLocalId();
			if (localId.getRevision() != null) {
				localId = localId.removeRevision();
				IContextId contextId = id.getContextId();
				id = ObjectId.getCrossContextObjectId(contextId, localId);
			}
			result.add(id);
		}
		return result;
	}

	/**
	 * @return prototype of supported (configured) data objects: Work Items
	 */
	private IPrototype getPrototype() {
		// Always the work item prototype, looked up on first use and kept afterwards.
		if (prototype == null) {
			prototype = protoService.getPrototype("WorkItem");
		}
		return prototype;
	}

	private String format(IObjectId id) {
		if (id == null) {
			return String.valueOf(id);
		}
		// For example "WorkItem:ABC/ABC-12" for prototype, context name and object name; a null id
		// gives "null".
		return id.getLocalId().getPrototypeName() + ":" + id.getContextId().getContextName() + "/" + id.getLocalId().getObjectName();
	}

	/**
	 * May return null; callers check for it.
	 */
	private IDataObject getDataObject(IObjectId id) {
		SubterraURI uri = objResolver.getSubterraURIForObjectId(id);
		return objAccessor.getObject(uri);
	}

	/**
	 * Compares the new values with both the object and the stored values and returns whether the
	 * object changed. Keys stored before but not computed now are set to null in both maps, e.g.
	 * stored {a=1, b=2} with computed values {a=1} sets b to null on the object and rewrites the
	 * storage as {a=1, b=null}.
	 */
	private boolean setCalculatedFields(IDataObject dao, Map<String, Object> values, Map<String, Object> customValues) {

		boolean updateStorage = false;
		boolean updateDao = false;

		IObjectId id = objResolver.getObjectIdForSubterraURI(dao.getId());

		Map<String, Object> currentCalcFields = storage.getCalculatedFields(id);
		if (currentCalcFields == null) {	// means dao was not persisted before
			currentCalcFields = new HashMap<String, Object>();
		}
		// Null is put into both maps because the loop cannot tell whether the old key was a
		// prototype field or a custom field.
		for (String calcKey: currentCalcFields.keySet()) {
			if (!values.keySet().contains(calcKey) && !customValues.containsKey(calcKey)) {
				updateStorage = true;
				values.put(calcKey, null);
				customValues.put(calcKey, null);
			}
		}
		for (Map.Entry<String, Object> entry: values.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			Object daoValue = dao.getValue(key);
			// Only differing values are set on the object, so an unchanged object is not marked
			// for caching or reindexing.
			if (!ObjectUtils.equalsWithNull(value, daoValue)) {
				updateDao = true;
				dao.setValue(key, value);
			}

			Object storageValue = currentCalcFields.get(key);
			if (!ObjectUtils.equalsWithNull(value, storageValue)) {
				updateStorage = true;
			}
		}
		for (Map.Entry<String, Object> entry: customValues.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			Object daoValue = dao.getCustomValue(key);
			if (!ObjectUtils.equalsWithNull(value, daoValue)) {
				updateDao = true;
				dao.setCustomValue(key, value);
			}

			Object storageValue = currentCalcFields.get(key);
			if (!ObjectUtils.equalsWithNull(value, storageValue)) {
				updateStorage = true;
			}
		}

		log.debug("update storage: " + updateStorage);

		if (updateStorage) {
			// Custom values are added last, so they win when both maps hold the same key; for keys
			// cleared above both maps hold null, so the merged value is null.
			Map<String, Object> allValues = new HashMap(values);
			allValues.putAll(customValues);
			storage.writeCalculatedFields(id, allValues);
		}

		return updateDao;
	}

}
