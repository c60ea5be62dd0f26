/*
 * Builds, on the node that owns a job unit, a dynamic proxy that is sent to other nodes and acts
 * as that job unit there. The constructor records the job id, factory name, scope id and log paths
 * taken relative to the jobs work directory. invoke answers getCreator, getScope and getLogger
 * from these on the receiving node. Every other method is forwarded by name, with its arguments,
 * over cluster RPC to the owner, where JobUnitAccessor looks the unit up again by job id. The RPC
 * handle is transient and created lazily on each node.
 */
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.core.util.ClassUtilities;
import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteJobUnitProxyBuilder implements InvocationHandler, Serializable {

    private static final long serialVersionUID = -5870075898856649029L;

    /**
     * Runs on the owning node and fetches the unit from the local job manager behind the clustered
     * one, using only the job id.
     */
    private static final class JobUnitAccessor implements IAccessor<IJobUnit> {
        private static final long serialVersionUID = -202643925748712149L;

        @NotNull
        private final String jobId;

        public JobUnitAccessor(@NotNull String jobId) {
            this.jobId = jobId;
        }

        @Override
        @NotNull
        public IJobUnit getInstance() {
            IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
            IJobManager jobManager = ((ClusteredJobManager)jobService.getJobManager()).getLocalJobManager();
            return jobManager.getJob(jobId).getJobUnit();
        }
    }

    @NotNull
    private final ClusterNode node;

    @NotNull
    private final String id;

    @NotNull
    private final String jobFactoryName;

    @Nullable
    private final IContextId scopeId;

    @NotNull
    private final Collection<String> logFilePaths = new ArrayList<String>();

    @Nullable
    private String logFilePath;

    private transient RPC rpc = null;
    
    /**
     * Transient, so it is not serialized with this handler. getProxy hands it out on the building
     * node.
     */
    private transient IJobUnit proxy = null;

    /**
     * Log files are stored as paths from FileHelper.getRelativeFilePath against this node's jobs
     * dir. RemoteJobUnitLogger later joins them onto the receiving node's own jobs dir.
     */
    public RemoteJobUnitProxyBuilder(@NotNull IJobUnit localJobUnit, boolean simpleProxy) {
        this.id = localJobUnit.getJob().getId();

        jobFactoryName = localJobUnit.getCreator().getName();
        scopeId = localJobUnit.getScope() != null ? localJobUnit.getScope().getId() : null;

        ILogger logger = localJobUnit.getLogger();
        if (logger != null) {
            Collection<File> logFiles = logger.getLogFiles();
            File jobsDir = getLocalJobsDir();
            for (File logFile : logFiles) {
                logFilePaths.add(FileHelper.getRelativeFilePath(jobsDir, logFile));
            }
            File logFile = logger.getLogFile();
            logFilePath = logFile != null ? FileHelper.getRelativeFilePath(jobsDir, logFile) : null;
        }

        ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
        this.node = clusterService.info().getThisNode();
        // A simple proxy implements only IJobUnit and uses this class's loader. A full proxy
        // implements the interfaces that ClassUtilities.createInterfacesList gathers from the
        // unit's class, loaded through that class's loader, so callers can cast to them.
        if (simpleProxy) {
            proxy = (IJobUnit)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IJobUnit.class}, this);
        } else {
            Class<? extends IJobUnit> clazz = localJobUnit.getClass();
            Class[] interfaces = ClassUtilities.createInterfacesList(clazz, true);
            proxy = (IJobUnit)Proxy.newProxyInstance(clazz.getClassLoader(), interfaces, this);
        }
    }

    @NotNull
    private File getLocalJobsDir() {
        // Reads the jobs work directory from the bfh.jobs.workdir system property on each call.
        // The sending and the receiving node each resolve against their own value.
        return new File(System.getProperty("bfh.jobs.workdir"));
    }

    @NotNull
    public IJobUnit getProxy() {
        return proxy;
    }

    @NotNull
    private RPC getRPC() {
        if (rpc == null) {
            ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
            rpc = clusterService.createRPC(new JobUnitAccessor(id));
        }
        return rpc;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // A factory registered here under the same name is preferred. Otherwise a
        // RemoteJobUnitCreator keeps just the name.
        if (methodName.equals("getCreator")) {
            IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
            IJobUnitFactory factory = jobService.getJobUnitRepository().getJobUnitFactory(jobFactoryName);
            if (factory == null) {
                return new RemoteJobUnitCreator(jobFactoryName);
            } else {
                return factory;
            }
        } else if (methodName.equals("getScope")) {
            // The scope is resolved by id through this node's context service, not fetched from
            // the owner.
            if (scopeId == null) {
                return null;
            } else {
                IContextService contextService = PlatformContext.getPlatform().lookupService(IContextService.class);
                return contextService.getContextforId(scopeId);
            }
        } else if (methodName.equals("getLogger")) {
            // A new logger is made on each call from the stored paths.
            return new RemoteJobUnitLogger(getLocalJobsDir(), logFilePaths, logFilePath);
        } else {
            // Everything else goes to the owner, including toString, hashCode and equals, which a
            // dynamic proxy also routes through invoke.
            return getRPC().invoke(node, methodName, args);
        }
    }
}
