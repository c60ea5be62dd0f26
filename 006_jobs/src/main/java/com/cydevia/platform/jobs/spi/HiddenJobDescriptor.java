package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;

/**
 * Generic job unit factory job descriptor class which is always hidden. 
 *
 */
public class HiddenJobDescriptor implements IJobDescriptor {
  /** never <code>null</code> label */
  private final String label;
  /** potentially <code>null</code> job unit */
  private final IJobUnit jobUnit;
	
  /**
   * Constructor.
   * 
   * @param newLabel the text label, must never be null
   * @param newJobUnit job unit this description belongs to, may be <code>null</code>
   */
  public HiddenJobDescriptor(final String newLabel, final IJobUnit newJobUnit) {
    if (newLabel == null) {
      throw new IllegalArgumentException("label is null"); //$NON-NLS-1$
    }
    // The job unit may be null.
    this.label   = newLabel;
    this.jobUnit = newJobUnit;
  }

  public String         getLabel() { return label; }
  public String         getDescription() { return null; }  
  public IJobUnit       getJobUnit() { return jobUnit; }
  
  public boolean        isHidden() { return true; }  
  /**
   * With no parameters, every group and parameter lookup returns null for any name, including
   * null, so callers must handle null.
   */
  public IJobParameterGroup getRootParameterGroup() { return null; }
  
  public IJobParameterGroup getParameterGroup(final String name) { return null; }  
  public IJobParameter  getParameter(final String name) { return null; }
}
