/*
 * Creates scheduler job units that recalculate calculated fields after a configuration change.
 * Each job created by the factory receives the calculator held by the factory. When run, the job
 * limits the recalculation to its scope if that scope is a project context, and otherwise
 * recalculates everything.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.service.JobStatus;
import com.cydevia.subterra.base.data.identification.IContextId;

public class CalculatedFieldsJobUnitFactory implements IJobUnitFactory
{
    /**
     * The scheduler matches job requests to this factory by this name; CalculatedFieldsService
     * uses it when scheduling a recalculation.
     */
    public static final String    FACTORY_NAME          = "calculated.fields";
    public static final String    JOB_LABEL             = Localization.getString("cydevia.jobs.calculated.fields");

    private IFieldsCalculator     calculator;

    public void setCalculator(IFieldsCalculator calculator)
    {
        this.calculator = calculator;
    }

    public String getName()
    {
        return FACTORY_NAME;
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit)
    {
        return new BasicJobDescriptor(JOB_LABEL, jobUnit);
    }

    public IJobUnit createJobUnit(String name) throws GenericJobException
    {
        // The calculator is copied into the job at creation, so setCalculator must already have
        // been called on the factory.
        CalculatedFieldsJob job = new CalculatedFieldsJob(name, this);
        job.setCalculator(calculator);
        return job;
    }

    public static class CalculatedFieldsJob extends AbstractJobUnit
    {
        private IFieldsCalculator     calculator;

        public CalculatedFieldsJob(String name, IJobUnitFactory creator)
        {
            super(name, creator);
        }
        
        public void setCalculator(IFieldsCalculator calculator)
        {
            this.calculator = calculator;
        }

        /**
         * For example, a job scoped to a project context recalculates only that context, while a
         * job with no scope or a non-project scope falls through to the recalculate-all branch.
         */
        protected IJobStatus runInternal(IProgressMonitor progress)
        {
            IContextId contextId = null;
            IContext context = getScope();
            ContextNature nature = (context != null) ? context.getNature() : null;
            if(ContextNature.PROJECT_NATURE.equals(nature) && context != null)
            {
                contextId = context.getId();
            }
            if (contextId != null)
            {
                getLogger().info("Recalculate context: " + contextId);
                // The recalculation always targets the prototype name "WorkItem".
                calculator.recalculateAfterCfgChange("WorkItem", contextId);
            }
            else
            {
                getLogger().info("Recalculate all");
                calculator.recalculateAfterCfgChange("WorkItem");
            }
            // The status is always OK; an exception thrown by the calculator propagates instead of
            // producing a failure status.
            return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_OK, getJob(), null, null);
        }
    }

}
