package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.HashMap;
import java.util.Map;

/**
 * This job rebuilds the cached list of all enumeration options for a
 * given scope.
 *
 */
public class EnumerationRefreshJob implements IJobUnitFactory {
    
    /**
     * the name of this refresh job.
     */
    public static final String JOB_NAME = "cydevia.jobs.refresh.enumeration";
    /**
     * The label of this refresh job.
     */
    public static final String JOB_LABEL = Localization.getString(JOB_NAME);
    
    /**
     * Running refresh jobs keyed by context; every non-project scope uses the global id. Access
     * only under the class lock.
     */
    private static Map<IContextId,IJob> runningInstances = new HashMap<IContextId, IJob>();
    
    /**
     * The data service needs to be set using property injection.
     */
    private IDataService dataService;
    
    /**
     * The shared key for every non-project scope.
     */
    private static IContextId globalContextId = ContextId.getGlobalContextId();
    
    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }

    /**
     * @return the name for this refresh job
     */
    @Override
    public String getName() {
        return JOB_NAME;
    }

    /**
     * @return HiddenJobDescriptor
     */
    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        // The job runs with a hidden descriptor.
        return new HiddenJobDescriptor(JOB_LABEL, jobUnit);
    }

    /**
     * Returns a job unit, which is the actual refresh enumeration job
     * 
     * @return the job unit
     */
    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new AbstractJobUnit(name, this) {
            
            /**
             * Actually executed job which rebuilds the cached list of all enumeration options for a
             * given scope.
             * @param progress a progress monitor.
             * @return the job status containing the result.
             */
            @Override
            protected IJobStatus runInternal(IProgressMonitor progress) {
                IContextId ctx = getScope().getId();
                // Check and registration happen under one lock so two jobs cannot both pass the
                // check.
                synchronized (EnumerationRefreshJob.class) {
                    // A running global refresh cancels any new one; a project refresh only blocks
                    // another in the same project, and never blocks a global one.
                    if (runningInstances.get(globalContextId) != null) {
                        getLogger().info("This job has been cancelled because another refresh enumerations job already runs in the global scope.");
                        return getStatusCancelled(null);
                    }
                    if (isProjectContext()) {
                        if (runningInstances.get(ctx) != null) {
                            getLogger().info("This job has been cancelled because another refresh enumerations job already runs in this scope.");
                            return getStatusCancelled(null);
                        }
                        runningInstances.put(ctx, getJob());
                    } else {
                        runningInstances.put(globalContextId, getJob());
                    }
                }
                
                // The cancel check comes after registration, so finally still unregisters on an
                // early return.
                try {
                    if (progress.isCanceled()) {
                        return getStatusCancelled(null);
                    }
                    dataService.refreshEnumerations(ctx);
                    return getStatusOK(null);
                } catch (Exception e) {
                    return getStatusFailed(e.getLocalizedMessage(), e);
                } finally {
                    // Removes the key chosen at start; this assumes the scope's nature has not
                    // changed meanwhile.
                    synchronized (EnumerationRefreshJob.class) {
                        if (isProjectContext()) {
                        runningInstances.remove(ctx);
                        } else {
                            runningInstances.remove(globalContextId);
                        }
                    }
                }
            }
            
            public boolean isProjectContext() {
                ContextNature contextNature = getScope().getNature();
                // A missing nature counts as non-project, so such a scope is handled as global.
                if (contextNature == null || (contextNature != null && !contextNature.equals(ContextNature.PROJECT_NATURE))) {
                    return false;
                }
                return true;
            }
        };
    }
}
