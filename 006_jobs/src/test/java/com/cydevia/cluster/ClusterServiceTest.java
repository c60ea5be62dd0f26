/*
 * Checks that a job status change written through the cluster service's jobs part reaches a
 * listener added there, as one call carrying the job id and status.
 */
package com.cydevia.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.cluster.jobs.ClusterJobListener.JobStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClusterServiceTest
{
    @Test
    void aJobStatusWrittenThroughJobsReachesTheListener()
    {
        ClusterService service = new ClusterService();
        List<String> heard = new ArrayList<String>();
        service.jobs().addJobsListener((jobId, status) -> heard.add(jobId + "=" + status));

        service.jobs().writeJobChange("job-1", JobStatus.FINISHED);

        // The list is read right after writeJobChange with no waiting, so the listener must be
        // called before that write returns.
        assertEquals(List.of("job-1=FINISHED"), heard);
    }
}
