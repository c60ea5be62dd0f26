package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.platform.jobs.IJobResource;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a way to prohibit parallel processing of some resource in a
 * cluster environment. The value of this resource in the cluster environment
 * is a string. 
 * 
 */
public class ClusterJobResource implements IJobResource, Serializable {
    private static final long serialVersionUID = 1L;
    @NotNull
    private String jobName;

    public ClusterJobResource(@NotNull
    String jobName) {
        this.jobName = jobName;
    }

    @NotNull
    public String getJobName() {
        return jobName;
    }

    /**
     * Equality and hashCode both use only jobName, so two instances with the same name are
     * interchangeable in sets and as map keys.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof ClusterJobResource) {
            return jobName.equals(((ClusterJobResource) other).getJobName());
        }
        return false;
    }

    /**
     * Two resources conflict exactly when their job names are equal. Any other IJobResource type
     * never conflicts with this one.
     */
    public boolean isConflicting(IJobResource resource) {
        if (resource instanceof ClusterJobResource) {
            if ((this == resource) || jobName.equals(((ClusterJobResource) resource).getJobName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return jobName.hashCode();
    }

}
