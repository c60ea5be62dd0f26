/*
 * Registers the database-comparison job with the job framework. It supplies the job name, a
 * descriptor listing three optional parameters, and new DBComparatorJobUnit instances labelled
 * with JOB_LABEL.
 */
package com.cydevia.platform.sql.internal.test;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;

import org.jetbrains.annotations.NotNull;

public class DBComparatorJobFactory implements IJobUnitFactory
{

    /**
     * getName returns this identifier, while JOB_LABEL becomes the label of both the descriptor
     * and each created unit.
     */
    public static final String JOB_NAME = "cydevia.jobs.sql.compareDBs";
    @NotNull
    public static final String JOB_LABEL = "Comparing H2 with Postgres results";

    @Override public String getName()
    {
        return JOB_NAME;
    }

    /**
     * Declares three optional parameters in the root group, typed Long, Boolean and Integer. Their
     * names match the unit's setBaselineRevision, setRunOnHistory and setTimeOutInMinutes setters,
     * and the timeout is in minutes, defaulting to 5 in the unit.
     */
    @Override public IJobDescriptor getJobDescriptor(IJobUnit jobUnit)
    {
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
        final JobParameterPrimitiveType longType = new JobParameterPrimitiveType("Long", Long.class);
        final JobParameterPrimitiveType booleanType = new JobParameterPrimitiveType("Boolean", Boolean.class);
        final JobParameterPrimitiveType integerType = new JobParameterPrimitiveType("Integer", Integer.class);
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "baselineRevision", "The baseline revision in which this job will be executed (optional)", longType));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "runOnHistory", "Set this to true to run the job on the historical DB (optional)", booleanType));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "timeOutInMinutes", "Set this to the time when query should be interrupted (optional). Default is 5 minutes", integerType));
        return desc;
    }

    @Override public IJobUnit createJobUnit(String name) throws GenericJobException
    {
        return new DBComparatorJobUnit(JOB_LABEL, this);
    }
}
