package com.cydevia.platform.jobs.scheduler;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Class for immutable job scheduling requests.
 * 
 * Equality is based on <code>jobName</code>, <code>jobLabel</code>
 * and parameters; the node selector is not taken into account.
 * 
 */
public final class JobExecutionRequest implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Scope of job or null if non scoped
	 */
	public final static String PARAM_SCOPE = "scope";
	
	private final String jobName;
	private final String jobLabel;
	private final Map parameters;
	
	/**
	 * The selector is left out of equals, hashCode and toString, so two requests that differ only
	 * in node compare equal.
	 */
	@NotNull
	private NodeSelector nodeSelector;
	
	/**
	 * Construct job execution request using default node selector
	 * @param jobName
	 * @param jobLabel
	 * @param parameters
	 */
	public JobExecutionRequest(String jobName, String jobLabel, Map parameters) {
		this(jobName, jobLabel, parameters, NodeSelector.ANY_NODE);
	}
	
	/**
	 * Construct job execution request with custom node selector
	 * @param jobName
	 * @param jobLabel
	 * @param parameters
	 * @param nodeSelector
	 */
	public JobExecutionRequest(String jobName, String jobLabel, Map parameters, NodeSelector nodeSelector) {
		// All four arguments are required, and each null is rejected before any field is set.
		if (jobName == null)
			throw new IllegalArgumentException("jobName is null");
		if (jobLabel == null)
			throw new IllegalArgumentException("jobLabel is null");
        if (parameters == null)
            throw new IllegalArgumentException("parameters is null");
        if (nodeSelector == null)
            throw new IllegalArgumentException("nodeSelector is null");
        
		this.jobName = jobName;
		this.jobLabel = jobLabel;
		// The copy keeps later changes to the caller's map out of this request. The values
		// themselves are shared, not copied.
		this.parameters = Collections.unmodifiableMap(new HashMap(parameters));
		this.nodeSelector = nodeSelector;
	}

	/**
	 * @return job label
	 */
	public String getJobLabel() {
		return jobLabel;
	}
	/**
	 * @return job name
	 */
	public String getJobName() {
		return jobName;
	}
	/**
	 * @return <b>immutable</b> map of job parameters (never null)
	 */
	public Map getParameters() {
		return parameters;
	}
	
	/**
     * @return node selector 
     */
    @NotNull
    public NodeSelector getNodeSelector() {
        return nodeSelector;
    }

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, which keeps the two consistent. When jobName
		// equals jobLabel, their hashes cancel under XOR, leaving only parameters.hashCode().
		return jobName.hashCode() ^ jobLabel.hashCode() ^ parameters.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof JobExecutionRequest) {
			JobExecutionRequest other = (JobExecutionRequest) obj;
			if (!jobName.equals(other.jobName) || !jobLabel.equals(other.jobLabel))
				return false;
			if (!parameters.equals(other.parameters))
				return false;
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("JobExecutionRequest[jobName=").append(jobName)
			.append(", jobLabel=").append(jobLabel).append(", parameters=")
			.append(parameters).append("]").toString();
	}
}
