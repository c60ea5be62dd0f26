/*
 * Runs configured cron job schedules through a local Quartz scheduler and also runs job execution
 * requests on demand, either on this node or, in a cluster, on a chosen node or on every active
 * node. init() checks that the required services were set, loads the schedules from repository
 * configuration, and starts or stops Quartz according to a suppressed flag; in a cluster that flag
 * lives in a shared store, so a start or stop on one node is seen by the others. Each Quartz
 * firing runs ScheduledJob, which calls back into scheduleImmediately; in a cluster it first
 * claims the fire time in a shared execution store so that only one node runs it. Setters must be
 * called before init(), and most public queries only after it.
 */
package com.cydevia.platform.jobs.internal.service.scheduler;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.core.util.ObjectMarshaller;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.UUID;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.IMultiJobUnit;
import com.cydevia.platform.jobs.MultiJobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.JobSchedule;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.jobs.spi.IJobScopeHandler;
import com.cydevia.platform.repository.config.IConfigListener;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * <p>
 * The default job scheduler service backed by Quartz.
 * </p>
 *
 */
public class JobSchedulerService implements IJobSchedulerService {

	/**
	 * Accessor that provides the service instance for RPC calls
	 */
	private static class JobSchedulerServiceAccessor implements IAccessor<IJobSchedulerService> {
		private static final long serialVersionUID = 2955067863833659942L;

		@Override
		@NotNull
		public IJobSchedulerService getInstance() {
			// Resolves the service on whichever node handles the RPC call, so a forwarded
			// scheduleImmediately reaches that node's own instance.
			return (IJobSchedulerService) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);
		}

	}

	/* The logger for this class */
	private static final Logger log = Logger.getLogger(JobSchedulerService.class);
	/**
	 * Separate logger used by logInfo and logError in a cluster, so scheduler state changes there
	 * can be filtered apart from ordinary messages.
	 */
	private static final Logger clusterLog = Logger.getLogger(JobSchedulerService.class.getName() + ".cluster");
	/**
	 * System property read through Boolean.getBoolean in init, and only outside a cluster; when it
	 * is true, the scheduler starts suppressed and Quartz is not started.
	 */
	private static final String PROPERTY_DONT_START_SCHEDULER = "com.cydevia.jobs.scheduler.dontStartScheduler";

	/*
	 * The Quartz scheduler factory
	 */
	private SchedulerFactory schedFact;

	/*
	 * The Quartz scheduler in use
	 */
	@Nullable
	private Scheduler scheduler = null;

	/*
	 * The unmodifiable list of configured job schedules. If the local scheduler
	 * is running, they are also scheduled with Quartz.
	 */
	private List jobSchedules = Collections.EMPTY_LIST;

	/*
	 * The Cluster Service reference
	 */
	private ClusterService clusterService;
	/**
	 * Created in init only in cluster mode; used to forward requests to other nodes.
	 */
	private RPC rpc;
	
	/*
	 * The store holding execution information for the scheduled jobs
	 */
	ClusterMapStore<Serializable> executionStore;

	/*
	 * Indicates whether the scheduler is stopped and no more jobs should be
	 * scheduled
	 */
	private volatile boolean schedulerSuppressed;
	
	/*
	 * The store that tracks whether the scheduler is stopped in the cluster or not
	 */
	private ClusterStore<String> suppressedStore;

	/**
	 * Optional; when set, the shutdown hook below is registered while Quartz runs and removed when
	 * it stops.
	 */
	private IShutdownService shutdownService;

	/**
	 * Stops the local Quartz scheduler on platform shutdown; a failure is logged, since
	 * Runnable.run cannot throw the checked GenericJobException.
	 */
	private final Runnable shutdown = new Runnable() {

		@Override
		public void run() {
			try {
				stopLocalScheduler();
			} catch (GenericJobException e) {
				log.error(e.getMessage(), e);
			}
		}

	};

	public void setClusterService(ClusterService clusterService) {
		this.clusterService = clusterService;
	}
	
	public void setShutdownService(IShutdownService shutdownService) {
		this.shutdownService = shutdownService;
	}
	public ClusterService getClusterService() {
		return clusterService;
	}

	/**
	 * Created lazily on first use under the instance lock, so concurrent firings create only one
	 * store; its location is derived from the cluster id.
	 */
	public synchronized ClusterMapStore<Serializable> getExecutionStore() {
		if (executionStore == null) {
			String clusterId = clusterService.info().getCluster().getId();
			ILocation path = clusterService.store().location().cluster(clusterId).jobExecution();
			executionStore = clusterService.store().createMapStore(path);
			executionStore.setAutoCleanupEntries(10, 9, TimeUnit.MINUTES);
		}
		return executionStore;
	}

	/**
	 * False when no cluster service was injected, which sends the methods down their single-node
	 * paths.
	 */
	public boolean isCluster() {
		if (clusterService != null && clusterService.isCluster()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the unmodifiable list loaded by the last configureScheduler call, including disabled
	 * schedules.
	 */
	public synchronized Collection getJobSchedules() {
		failIfNotInitialized();
		return jobSchedules;
	}

	/**
	 * Keeps the schedules whose "scope" parameter, resolved through getScopeForParam, matches the
	 * given id under equalsWithNull; the result is a new unmodifiable snapshot.
	 */
	public synchronized Collection getJobSchedules(final IContextId scope) {
		failIfNotInitialized();
		final Collection ret = new ArrayList();
		final Iterator iter = jobSchedules.iterator();
		while (iter.hasNext()) {
			final JobSchedule schedule = (JobSchedule) iter.next();
			final Object jobScopeObject = schedule.getExecutionRequest().getParameters().get("scope");
			final IContextId jobScope = getScopeForParam(jobScopeObject);
			if (ObjectUtils.equalsWithNull(scope, jobScope)) {
				ret.add(schedule);
			}
		}
		return Collections.unmodifiableCollection(ret);
	}

	/**
	 * Turns a scope parameter into a context id. Ids are used directly and contexts give their id.
	 * Anything else is turned into a string and offered to the scope handlers in registration
	 * order, and the first non-null answer wins. Returns null when the value is null or no handler
	 * recognizes it.
	 */
	@Nullable
	private IContextId getScopeForParam(final Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof IContextId) {
			return (IContextId) value;
		}
		if (value instanceof IContext) {
			final IContext context = (IContext) value;
			return context.getId();
		}
		final String str = String.valueOf(value);
		final Iterator iter = jobScopeHandlers.iterator();
		while (iter.hasNext()) {
			final IJobScopeHandler handler = (IJobScopeHandler) iter.next();
			final IContextId contextId = handler.parseJobScope(str);
			if (contextId != null) {
				return contextId;
			}
		}
		return null;
	}

	/*
	 * The list of job scope handlers
	 */
	private final List jobScopeHandlers = new ArrayList();

	/**
	 * Handlers can only be added before init, so the list does not change once schedules are being
	 * resolved.
	 */
	public void addJobScopeHandler(final IJobScopeHandler handler) {
		failIfInitialized();
		if (handler == null) {
			throw new IllegalArgumentException("handler is null");
		}
		jobScopeHandlers.add(handler);
	}

	/**
	 * Adds each element in order through addJobScopeHandler, so a null element throws and the
	 * elements before it stay added.
	 */
	public void setJobScopeHandlers(final List handlers) {
		failIfInitialized();
		if (handlers == null) {
			throw new IllegalArgumentException("handlers is null");
		}
		final Iterator iter = handlers.iterator();
		while (iter.hasNext()) {
			final IJobScopeHandler handler = (IJobScopeHandler) iter.next();
			addJobScopeHandler(handler);
		}
	}

	/**
	 * In a cluster this reports the shared suppressed flag, not whether this node's own Quartz
	 * instance is running.
	 */
	public synchronized boolean isSchedulerRunning() {
		failIfNotInitialized();
		if (isCluster()) {
			return !isSchedulerSuppressed();
		}
		return isLocalSchedulerRunning();
	}

	/**
	 * True whenever a Quartz instance is held; startLocalSchedulerInternal sets the field before
	 * configuring, so configureScheduler already sees it as running.
	 */
	private synchronized boolean isLocalSchedulerRunning() {
		if (scheduler != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * The job service
	 */
	private IJobService jobService;

	public void setJobService(final IJobService jobService) {
		failIfInitialized();
		if (jobService == null) {
			throw new IllegalArgumentException("jobService is null");
		}
		this.jobService = jobService;
	}

	/*
	 * The context service
	 */
	private IContextService contextService;

	public void setContextService(final IContextService contextService) {
		failIfInitialized();
		if (contextService == null) {
			throw new IllegalArgumentException("contextService is null");
		}
		this.contextService = contextService;
	}

	/*
	 * The security service
	 */
	private ISecurityService securityService;
	
	public void setSecurityService(final ISecurityService securityService) {
		failIfInitialized();
		if (securityService == null) {
			throw new IllegalArgumentException("securityService is null");
		}
		this.securityService = securityService;
	}
	
	/**
	 * Outside a cluster the request runs here. In a cluster the resolved node selector decides:
	 * all nodes goes through a multi job, anything else goes to one concrete node.
	 */
	public IJob scheduleImmediately(final JobExecutionRequest request) throws GenericJobException {
		failIfNotInitialized();

		if (!isCluster()) {
			return scheduleImmediatelyLocally(request);
		}

		final NodeSelector nodeSelector = getNodeSelector(request);

		if (nodeSelector.allNodes()) {
			return scheduleImmediatelyOnAllNodes(request);
		} else {
			return scheduleImmediatelyOnNode(request, nodeSelector.getNodeId());
		}
	}

	/**
	 * Resolves the selector into all nodes or one concrete node id. A request that cannot be
	 * serialized cannot travel, so it may only run on this node: with selector any it becomes this
	 * node's id, while all nodes or another node's id throws. A serializable request with selector
	 * any goes to the node the cluster's job component reports as ideal.
	 */
	private NodeSelector getNodeSelector(final JobExecutionRequest request) throws GenericJobException {
		final boolean serializable = ObjectMarshaller.isSerializable(request);
		final NodeSelector nodeSelector = request.getNodeSelector();
		if (!serializable) {
			if (nodeSelector.allNodes()) {
				String format = "Cannot execute job '%s' (%s) on all nodes because the request is not serializable";
				throw new GenericJobException(String.format(format, request.getJobLabel(), request.getJobName()));
			} else if (nodeSelector.anyNode() || clusterService.info().getThisNode().getNodeId().equals(nodeSelector.getNodeId()))  {
				return NodeSelector.forNode(clusterService.info().getThisNode().getNodeId());
			} else {
				String format = "Cannot execute job '%s' (%s) on node %s because the request is not serializable";
				throw new GenericJobException(
						String.format(format, request.getJobLabel(), request.getJobName(), nodeSelector.getNodeId()));
			}
		}

		if (nodeSelector.anyNode()) {
			return NodeSelector.forNode(clusterService.jobs().getIdealNode().getNodeId());
		}

		return nodeSelector;
	}

	/**
	 * Builds the unit from the factory registered for the job name, attaches the resolved scope
	 * context, copies each other parameter onto the unit through its setter, then spawns and
	 * schedules the job.
	 */
	private synchronized IJob scheduleImmediatelyLocally(final JobExecutionRequest request) throws GenericJobException {

		final IJobUnitRepository unitRepo = jobService.getJobUnitRepository();
		final IJobUnitFactory unitFactory = unitRepo.getJobUnitFactory(request.getJobName());
		if (unitFactory == null) {
			throw new GenericJobException("Unknown job " + request.getJobName());
		}

		final IJobUnit unit = unitFactory.createJobUnit(request.getJobLabel());

		IContext scope = null;
		// A scope that no handler recognizes, or that the context service rejects, fails the whole
		// request before any job is spawned.
		final Object scopeObj = request.getParameters().get("scope");
		IContextId scopeId = null;
		if (scopeObj != null) {
			scopeId = getScopeForParam(scopeObj);
			if (scopeId == null) {
				throw new GenericJobException("Invalid scope for job '" + request.getJobLabel() + "': " + scopeObj);
			}
			try {
				scope = contextService.getContextforId(scopeId);
			} catch (final IllegalArgumentException e) {
				throw new GenericJobException(
						"Unknown scope " + scopeObj + " (used as context " + scopeId + ")", e);
			}
		}
		unit.setScope(scope);

		final IJobDescriptor descriptor = unitFactory.getJobDescriptor(unit);
		final Iterator iter = request.getParameters().entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry entry = (Map.Entry) iter.next();
			final String key = (String) entry.getKey();
			Object value = entry.getValue();
			// Scope was already applied through setScope, so it is not looked up as a descriptor
			// parameter.
			if ("scope".equals(key)) {
				continue;
			}
			final IJobDescriptor.IJobParameter paramDesc = descriptor.getParameter(key);
			// Every other parameter must be declared by the descriptor; an undeclared key aborts
			// the request.
			if (paramDesc == null) {
				throw new GenericJobException("Unknown job parameter " + key);
			}

			try {
				// The descriptor first converts the raw value, and its declared type then selects
				// the setter overload; any conversion or reflection failure is wrapped together
				// with the key and value.
				value = paramDesc.convertValue(value);
				callSetMethod(unit, key, paramDesc.getType().getTypeClass(), value);
			} catch (final Exception e) {
				throw new GenericJobException("Unable to set job parameter " + key + " to " + value, e);
			}
		}

		final IJobManager mgr = jobService.getJobManager();
		final IJob job = mgr.spawnJob(unit, null);
		job.schedule();

		return job;

	}

	private IJob scheduleImmediatelyOnNode(final JobExecutionRequest request, @NotNull final String nodeId)
			throws GenericJobException {
		// A node id equal to this node's id goes to local execution without RPC.
		if (clusterService.info().getThisNode().getNodeId().equals(nodeId)) {
			return scheduleImmediatelyLocally(request);
		}

		final ClusterNode node = clusterService.info().getNode(nodeId);
		if (node == null) {
			throw new GenericJobException("Unknown node " + nodeId);
		}

		// The forwarded copy is pinned to the target node, so when the remote scheduleImmediately
		// resolves its selector, the id matches that node and the request runs there instead of
		// being forwarded again.
		final JobExecutionRequest newRequest = getRequestForNode(request, nodeId);
		return (IJob) rpc.invoke(node, "scheduleImmediately", new Object[] { newRequest });
	}

	/**
	 * Wraps one request per active node, each pinned to that node, into a multi job unit from the
	 * "multi.job" factory, and runs that unit locally; the caller gets the local multi job.
	 */
	private IJob scheduleImmediatelyOnAllNodes(final JobExecutionRequest request) throws GenericJobException {
		final IJobUnitRepository unitRepo = jobService.getJobUnitRepository();
		final IJobUnitFactory unitFactory = unitRepo.getJobUnitFactory("multi.job");

		final IMultiJobUnit jobUnit = (IMultiJobUnit) unitFactory.createJobUnit(request.getJobLabel());
		final List<MultiJobExecutionRequest> nodeRequests = new ArrayList<MultiJobExecutionRequest>();

		// Uses the nodes active at this moment; a node that joins later gets no sub-request.
		for (final ClusterNode node : clusterService.info().getActiveNodes()) {
			final JobExecutionRequest requestForNode = getRequestForNode(request, node.getNodeId());
			nodeRequests.add(new MultiJobExecutionRequest(requestForNode));
		}

		final MultiJobExecutionRequest multiRequest = new MultiJobExecutionRequest(true, false, true,
				nodeRequests.toArray(new MultiJobExecutionRequest[] {}));
		jobUnit.setMultiJobExecutionRequest(multiRequest);

		final IJobManager mgr = jobService.getJobManager();
		final IJob job = mgr.spawnJob(jobUnit, null);

		job.schedule();
		return job;
	}

	/**
	 * Builds a request with the same name, label and parameters whose selector targets only
	 * nodeId, leaving the given request as it was.
	 */
	private JobExecutionRequest getRequestForNode(final JobExecutionRequest request, final String nodeId) {
		final NodeSelector nodeSelector = NodeSelector.forNode(nodeId);
		return new JobExecutionRequest(request.getJobName(), request.getJobLabel(), request.getParameters(),
				nodeSelector);
	}

	private static final String SET_METHOD_PREFIX = "set";
	
	/**
	 * Example: parameter key "maxCount" gives "setMaxCount". An empty key makes charAt(0) throw,
	 * and the caller wraps that as a failed parameter.
	 */
	private String getSetMethodName(final String name) {
		return SET_METHOD_PREFIX + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/*
	 * A map used to map from objects to their primitive counterparts while
	 * looking up setter methods by type using reflection.
	 */
	private static final Map objectToPrimClasses = new HashMap();
	static {
		// Lets a converted value of wrapper type, such as Integer, still find a setter declared
		// with the primitive int.
		objectToPrimClasses.put(Byte.class, byte.class);
		objectToPrimClasses.put(Short.class, short.class);
		objectToPrimClasses.put(Integer.class, int.class);
		objectToPrimClasses.put(Long.class, long.class);
		objectToPrimClasses.put(Float.class, float.class);
		objectToPrimClasses.put(Double.class, double.class);
		objectToPrimClasses.put(Boolean.class, boolean.class);
		objectToPrimClasses.put(Character.class, char.class);
	}

	private IRepositoryConfigService rcs;
	/**
	 * Configuration id of the schedule list, read and listened to in the global "default" context.
	 */
	private static final String JOBS_SCHEDULE_CONFIG_ID = "jobs:schedule";
	/**
	 * Keys under which configureScheduler puts the schedule and this service into each Quartz
	 * job's data map; ScheduledJob reads them back.
	 */
	private static final String JOB_DATA_KEY_SCHEDULE = "schedule";
	private static final String JOB_DATA_KEY_SCHEDULER_SERVICE = "scheduler.service";

	/**
	 * Looks up a public setter that takes exactly the declared type and, if none exists, retries
	 * with the matching primitive type; a type with no primitive counterpart rethrows the original
	 * NoSuchMethodException. Example: type Long with no setX(Long) leads to a lookup of
	 * setX(long), and invoke unboxes the Long.
	 */
	private void callSetMethod(final IJobUnit unit, final String name, Class type, final Object value)
			throws Exception {
		final String setMethodName = getSetMethodName(name);
		Method method;
		try {
			method = unit.getClass().getMethod(setMethodName, new Class[] { type });
		} catch (final NoSuchMethodException e) {
			type = (Class) objectToPrimClasses.get(type);
			if (type == null) {
				throw e;
			}
			method = unit.getClass().getMethod(setMethodName, new Class[] { type });
		}
		// getMethod only finds public methods, but setAccessible lets the call go through even
		// when the declaring class itself is not public.
		method.setAccessible(true);
		method.invoke(unit, new Object[] { value });
	}

	@Override
	public void startScheduler() throws GenericJobException {
		// Order matters: the local flag is set first, then written to the shared store for the
		// other nodes, and only then does this node start its own Quartz instance.
		setSchedulerSuppressed(false);
		saveSchedulerSuppressed(false);
		updateLocalSchedulerState();
	}

	/**
	 * Runs the start as the system user. A GenericJobException thrown inside is unwrapped from the
	 * PrivilegedActionException and rethrown as is; any other checked exception becomes a
	 * RuntimeException.
	 */
	private void startLocalScheduler() throws GenericJobException {
		try {
			securityService.doAsSystemUser(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					startLocalSchedulerInternal();
					return null;
				}
			});

		} catch (final PrivilegedActionException e) {
			final Exception ex = e.getException();
			if (ex instanceof GenericJobException) {
				throw (GenericJobException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	private synchronized void startLocalSchedulerInternal() throws GenericJobException {
		failIfNotInitialized();

		// Starting twice does nothing while a Quartz instance is held.
		if (isLocalSchedulerRunning()) {
			return;
		}

		final ClassLoader origCl = Thread.currentThread().getContextClassLoader();
		// The context class loader is switched to this class's loader for Quartz, and the finally
		// block restores it even when the start fails.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
			// The instance first handed out is shut down and a second one is requested, so
			// scheduling begins on a new instance rather than one left from an earlier start.
			scheduler = schedFact.getScheduler();
			scheduler.shutdown();
			scheduler = schedFact.getScheduler();
			// The field is already set here, so configureScheduler treats Quartz as running and
			// registers the cron jobs before start.
			configureScheduler();
			scheduler.start();
		} catch (final SchedulerException e) {
			// On failure the field is cleared, so the service reports the local scheduler as
			// stopped.
			scheduler = null;
			throw new GenericJobException("Error occurred while scheduler was being started", e);
		} finally {
			Thread.currentThread().setContextClassLoader(origCl);
		}
		if (shutdownService != null) {
			shutdownService.registerShutdownHook(shutdown);
		}
	}
	
	@Override
	public void stopScheduler() throws GenericJobException {
		// Mirrors startScheduler: the suppressed flag is set and shared before this node stops its
		// own Quartz instance.
		setSchedulerSuppressed(true);
		saveSchedulerSuppressed(true);
		updateLocalSchedulerState();
	}

	private void stopLocalScheduler() throws GenericJobException {
		try {
			securityService.doAsSystemUser(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					stopLocalSchedulerInternal();
					return null;
				}
			});

		} catch (final PrivilegedActionException e) {
			final Exception ex = e.getException();
			if (ex instanceof GenericJobException) {
				throw (GenericJobException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	private synchronized void stopLocalSchedulerInternal() throws GenericJobException {
		failIfNotInitialized();

		// Stopping when nothing runs does nothing, so the shutdown hook and an explicit stop can
		// both call this.
		if (!isLocalSchedulerRunning()) {
			return;
		}

		final ClassLoader origCl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
			scheduler.shutdown();
			// The field is cleared only after a successful shutdown; if shutdown throws, the
			// instance is kept and still counts as running.
			scheduler = null;
		} catch (final SchedulerException e) {
			throw new GenericJobException("Error occurred while scheduler was being stopped", e);
		} finally {
			Thread.currentThread().setContextClassLoader(origCl);
		}
		if (shutdownService != null) {
			shutdownService.unregisterShutdownHook(shutdown);
		}

	}

	public void setRepositoryConfigService(final IRepositoryConfigService rcs) {
		failIfInitialized();
		if (rcs == null) {
			throw new IllegalArgumentException("rcs is null");
		}
		this.rcs = rcs;
	}

	private IContextId getConfigurationContextId() {
		return ContextId.getGlobalContextId("default");
	}

	/**
	 * Reads the schedule list from the global configuration; missing data gives an empty list.
	 */
	private List getConfiguredSchedules() {
		final List ret = (List) rcs.getReadConfiguration(JOBS_SCHEDULE_CONFIG_ID, getConfigurationContextId())
				.getData();
		if (ret == null) {
			return Collections.EMPTY_LIST;
		}
		return ret;
	}

	private synchronized void configureScheduler() {

		// The configured list is copied and wrapped, so later configuration changes do not alter
		// the list that getJobSchedules returns.
		jobSchedules = Collections.unmodifiableList(new ArrayList(getConfiguredSchedules()));

		if (log.isInfoEnabled()) {
			log.info(jobSchedules.size() + " scheduled job(s) configured");
		}

		// When Quartz is not running, only the list is refreshed and no cron jobs are registered.
		if (!isLocalSchedulerRunning()) {
			return;
		}

		final Iterator iter = jobSchedules.iterator();
		while (iter.hasNext()) {
			final JobSchedule schedule = (JobSchedule) iter.next();
			// Disabled schedules stay in the list but get no trigger.
			if (schedule.isDisabled()) {
				continue;
			}

			try {
				// Job and trigger get fresh UUID names in the DEFAULT group, so each configuration
				// pass produces distinct Quartz entries.
				final JobDetail jobDetail = new JobDetail(UUID.nextUUID(), "DEFAULT", ScheduledJob.class);
				final JobDataMap jobDataMap = jobDetail.getJobDataMap();
				jobDataMap.put(JOB_DATA_KEY_SCHEDULE, schedule);
				jobDataMap.put(JOB_DATA_KEY_SCHEDULER_SERVICE, this);
				final String cronExpression = schedule.getCronExpression();
				final Trigger trigger = new CronTrigger(UUID.nextUUID(), "DEFAULT", cronExpression);
				scheduler.scheduleJob(jobDetail, trigger);
			} catch (final Exception e) {
				log.error("Failed to schedule job " + schedule.getExecutionRequest().getJobName()
						+ " to be triggered on " + schedule.getCronExpression(), e);
			}
		}
	}

	/**
	 * Called by the configuration listener. A running Quartz instance is stopped and started again
	 * through stopScheduler and startScheduler, so its jobs are rebuilt from the new list and, in
	 * a cluster, the shared flag is written too; otherwise only the list is reloaded.
	 */
	synchronized void reconfigureScheduler() {
		if (isLocalSchedulerRunning()) {
			try {
				stopScheduler();
				startScheduler();
			} catch (final GenericJobException e) {
				log.error("Unable to reconfigure scheduler", e);
			}
		} else {
			configureScheduler();
		}
	}

	/**
	 * Quartz job run at each cron firing; the schedule and the owning service come from the job
	 * data map that configureScheduler filled.
	 */
	public static class ScheduledJob implements Job {

		private JobSchedulerService service;

		@Override
		public void execute(final JobExecutionContext context) throws JobExecutionException {
			final JobDetail detail = context.getJobDetail();
			final JobDataMap dataMap = detail.getJobDataMap();
			final JobSchedule schedule = (JobSchedule) dataMap.get(JOB_DATA_KEY_SCHEDULE);
			if (schedule == null) {
				throw new IllegalArgumentException(JOB_DATA_KEY_SCHEDULE + " is not set");
			}

			service = (JobSchedulerService) dataMap.get(JOB_DATA_KEY_SCHEDULER_SERVICE);
			if (service == null) {
				throw new IllegalArgumentException(JOB_DATA_KEY_SCHEDULER_SERVICE + " is not set");
			}
			
			try {
				if(!service.isCluster()){
					service.scheduleImmediately(schedule.getExecutionRequest());
				}else {
					// In a cluster, each node whose Quartz runs fires the same cron trigger. The
					// scheduled fire time in milliseconds therefore serves as a shared key, and
					// the node whose tryPut succeeds runs the request.
					final Date startTime = context.getScheduledFireTime();
					final ClusterService clusterService = service.getClusterService();
					final ClusterMapStore<Serializable> executionStore = service.getExecutionStore();
					final String timestamp = Long.toString(startTime.getTime());
					final boolean canSchedule = executionStore.tryPut(timestamp, clusterService.info().getThisNode().getNodeId());
					if (canSchedule) {
							service.scheduleImmediately(schedule.getExecutionRequest());
					} else {
						// Example: nodes A and B both fire at 60000. A's tryPut stores A; B's
						// tryPut fails, and B reads A, which is not its own id, so B skips. If the
						// key already holds this node's own id, this node runs the request.
						final String node = (String) executionStore.get(timestamp);
						if (clusterService.info().getThisNode().getNodeId().equals(node)) {
							service.scheduleImmediately(schedule.getExecutionRequest());
						}
					}
				}
			} catch (final GenericJobException e) {
				// Scheduling failures reach Quartz as a JobExecutionException.
				throw new JobExecutionException(e);
			}

		}

	}
	
	/**
	 * Gets whether the scheduler is suppressed or not
	 */
	private synchronized boolean isSchedulerSuppressed() {
		return schedulerSuppressed;
	}
	
	private void setSchedulerSuppressed(final boolean schedulerSuppressed) {
		this.schedulerSuppressed = schedulerSuppressed;
	}
	
	private void saveSchedulerSuppressed(final boolean schedulerSuppressed) {
		// The flag is persisted only in a cluster, in the shared store that the listener
		// registered in init watches.
		if (isCluster()) {
			suppressedStore.put(Boolean.toString(schedulerSuppressed));
		}
	}
	
	private boolean readSchedulerSuppressed(final String suppressedString) {
		// A missing value means not suppressed; any text other than "true", ignoring case, also
		// reads as false.
		return suppressedString != null ? Boolean.valueOf(suppressedString) : false;
	}
	
	/**
	 * Starts or stops the local scheduler according to the current scheduler suppressed state.
	 * <br/>
	 * Should be called every time the scheduler suppressed state changes
	 */
	private void updateLocalSchedulerState() {
		// Failures are logged, not thrown, so a store event or init does not fail because Quartz
		// could not be started or stopped.
		if (isSchedulerSuppressed()) {
			logInfo("Updating local scheduler state: stop");
			try {
				stopLocalScheduler();
			}
			catch (GenericJobException e) {
				logError("Failed to stop local scheduler", e);
			}
		}
		else {
			logInfo("Updating local scheduler state: start");
			try {
				startLocalScheduler();
			}
			catch (GenericJobException e) {
				logError("Failed to start local scheduler", e);
			}
		}
	}
	
	private void logInfo(@NotNull String message) {
		// Sends messages to the cluster logger when clustered and to the class logger otherwise.
		if (isCluster()) {
			clusterLog.info(message);
		}
		else {
			log.info(message);
		}
	}
	
	private void logError(@NotNull String message, @NotNull Throwable t) {
		if (isCluster()) {
			clusterLog.error(message, t);
		}
		else {
			log.error(message, t);
		}
	}
	


	/*
	 * Flag which indicates whether this service was initialized or not
	 */
	private volatile boolean initialized = false;

	public void init() throws GenericJobException {

		// Setters must come first: a missing required service throws IllegalArgumentException
		// before anything is created, while the cluster and shutdown services are optional.
		failIfInitialized();

		if (rcs == null) {
			throw new IllegalArgumentException("setRepositoryConfigService() was not called");
		} else if (jobService == null) {
			throw new IllegalArgumentException("setJobService() was not called");
		} else if (contextService == null) {
			throw new IllegalArgumentException("setContextService() was not called");
		} else if (securityService == null) {
			throw new IllegalArgumentException("setSecurityService() was not called");
		}

		schedFact = new StdSchedulerFactory();
		// Any change to the schedule configuration triggers reconfigureScheduler.
		rcs.addConfigurationListener(JOBS_SCHEDULE_CONFIG_ID, null, getConfigurationContextId(),
				new IConfigListener() {

					@Override
					public void configurationChanged(final String configId, final String prefix,
							final IContextId context) {
						reconfigureScheduler();
					}
				});
		
		// Marked initialized before the scheduler starts, because the start path checks
		// failIfNotInitialized.
		initialized = true;
		
		if (isCluster()) {
			final String clusterId = clusterService.info().getThisNode().getClusterId();
			final ILocation suppressedPath = clusterService.location().cluster(clusterId).schedulerStopped();
			suppressedStore = clusterService.store().createStore(suppressedPath);
			// The shared flag is read once here and then kept current by the store listener, which
			// also starts or stops this node's Quartz instance.
			setSchedulerSuppressed(readSchedulerSuppressed(suppressedStore.get()));
			suppressedStore.getListenable().addListener(new ClusterStoreListener<String>() {
				public void dataChanged(@NotNull ClusterStoreEvent<String> event) {
					setSchedulerSuppressed(readSchedulerSuppressed(event.getData()));
					updateLocalSchedulerState();
				}
			});
			rpc = clusterService.createRPC(new JobSchedulerServiceAccessor());
		} else {
			setSchedulerSuppressed(Boolean.getBoolean(PROPERTY_DONT_START_SCHEDULER));
		}

		updateLocalSchedulerState();
		// If the scheduler stays stopped, the schedule list is still loaded so that
		// getJobSchedules reflects the configuration.
		if (!isLocalSchedulerRunning()) {
			reconfigureScheduler();
		}

	}

	/**
	 * Guards used by setters and queries to enforce the call order around init.
	 */
	protected void failIfNotInitialized() {
		if (!initialized) {
			throw new IllegalStateException("Service not initialized");
		}
	}

	protected void failIfInitialized() {
		if (initialized) {
			throw new IllegalStateException("Service is initialized");
		}
	}

}
