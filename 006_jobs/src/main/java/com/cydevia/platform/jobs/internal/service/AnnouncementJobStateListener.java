package com.cydevia.platform.jobs.internal.service;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.JobState;

/**
 * Job state listener that currently ignores all state changes.
 */
public class AnnouncementJobStateListener implements IJobStateListener {


    /**
     * The body is empty, so every state notification is ignored.
     */
    @Override
    public void stateChanged(IJob job, JobState state) {
    }

    

}
