/*
 * Mutators the job framework needs beyond the public IJob view: the security subject, child links,
 * state and status, with variants that spread state or status to children or to parents.
 */
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;

import javax.security.auth.Subject;

public interface IInternalJob extends IJob {

    // security
    void setSubject(Subject subject);

    Subject getSubject();

    void addChild(IJob child);

    void setState(JobState state);

    void setStateIncludingChildren(JobState state);

    void setStateIncludingParents(JobState state);

    void setStatus(IJobStatus status);

    void setStatusIncludingChildren(IJobStatus status);

    IProgressMonitor getProgressMonitor();

}
