/*
 * Runs a root job on the local node through an Eclipse job. The constructor creates a
 * WrappedEclipseRootJob bound to this job and then has the global Guice injector supply the job
 * context service. When scheduled, the job's resources become Eclipse scheduling rules, so that
 * jobs whose resources conflict are not run at the same time. The current context payload is then
 * handed to the wrapped job, and the wrapped job is scheduled. finalizeJob drops the wrapped job,
 * and serialization writes a RemoteJob in place of this object.
 */
package com.cydevia.platform.jobs.internal.eclipse;

import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobResource;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.internal.cluster.RemoteJob;
import com.cydevia.platform.jobs.spi.IJobContextService;
import com.cydevia.platform.jobs.spi.service.AbstractRootJob;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.inject.Inject;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;

/**
 * A root job specific to the local job execution engine.
 * 
 */
public class EclipseRootJob extends AbstractRootJob implements Serializable {

	private static final long serialVersionUID = 4682132495515593394L;

	/**
	 * An Eclipse job which this job represents.
	 */
	private WrappedEclipseRootJob eclipseJob = new WrappedEclipseRootJob(this);

	/**
	 * Filled by the injection in the constructor; scheduleInternal reads the payload from it at
	 * scheduling time.
	 */
	private IJobContextService jobContextService;

	public EclipseRootJob(IJobManager mgr, IJobUnit unit) {
		super(mgr, unit);
		// The object is created with new rather than by the injector, so this call is what fills
		// the setter below; it runs after the field initializer has already built eclipseJob.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Inject
	protected void setJobContextService(final IJobContextService jobContextService) {
		this.jobContextService = jobContextService;
	}

	/**
	 * With one resource a single adapter rule is set. With several, they are combined into a
	 * MultiRule, which conflicts when any member conflicts. With no resources no rule is set.
	 */
	protected void scheduleInternal() {
		Collection resources = getResources();
		if (!resources.isEmpty()) {
			if (resources.size() != 1) {
				ISchedulingRule[] rules = new ISchedulingRule[resources.size()];
				Iterator iter = resources.iterator();
				for (int i = 0; i < rules.length; ++i) {
					IJobResource res = (IJobResource) iter.next();
					rules[i] = new JobResourceSchedulingRuleAdapter(res);
				}
				MultiRule rule = new MultiRule(rules);
				eclipseJob.setRule(rule);
			} else {
				IJobResource res = (IJobResource) resources.iterator().next();
				ISchedulingRule rule = new JobResourceSchedulingRuleAdapter(res);
				eclipseJob.setRule(rule);
			}
		}
		// The payload is read here, on the scheduling thread, and stored on the Eclipse job, which
		// later passes it to doInContext for every job it runs.
		eclipseJob.setPayload(jobContextService.getPayload());
		eclipseJob.schedule();
	}

	/**
	 * Containment is plain equality of the resources, and conflict is decided by the resource
	 * itself; a rule of any other type is neither contained nor conflicting.
	 */
	private static class JobResourceSchedulingRuleAdapter implements ISchedulingRule {
		private final IJobResource res;

		public JobResourceSchedulingRuleAdapter(IJobResource res) {
			if (res == null) {
				throw new IllegalArgumentException("res is null");
			}
			this.res = res;
		}

		public boolean contains(ISchedulingRule rule) {
			if (rule instanceof JobResourceSchedulingRuleAdapter) {
				JobResourceSchedulingRuleAdapter other = (JobResourceSchedulingRuleAdapter) rule;
				return res.equals(other.res);
			} else {
				return false;
			}
		}

		public boolean isConflicting(ISchedulingRule rule) {
			if (rule instanceof JobResourceSchedulingRuleAdapter) {
				JobResourceSchedulingRuleAdapter other = (JobResourceSchedulingRuleAdapter) rule;
				return res.isConflicting(other.res);
			} else {
				return false;
			}
		}
	}

	/**
	 * Called by the manager once this root job has finished; after this the wrapped job is no
	 * longer reachable from here.
	 */
	protected void finalizeJob() {
		this.eclipseJob = null;
	}

	/**
	 * Serialization writes a RemoteJob in place of this object, so the wrapped Eclipse job is not
	 * part of the serialized form.
	 */
	private Object writeReplace() {
		return new RemoteJob(this);
	}
}
