/*
 * Builds a ClusteredJobManager around an EclipseJobManager for the given work directory. Its
 * constructor calls isCluster on the cluster service, so setClusterService must be called before
 * createJobManager runs.
 */
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.internal.eclipse.EclipseJobManager;
import com.cydevia.platform.jobs.spi.service.AbstractJobService;

import java.io.File;

public class ClusteredJobService extends AbstractJobService {
    private ClusterService clusterService;

    @Override
    protected IJobManager createJobManager(File rootWorkDir) {
        return new ClusteredJobManager(new EclipseJobManager(rootWorkDir), this.clusterService);
    }

    public void setClusterService(ClusterService clusterService) {
        this.clusterService = clusterService;
    }
}
