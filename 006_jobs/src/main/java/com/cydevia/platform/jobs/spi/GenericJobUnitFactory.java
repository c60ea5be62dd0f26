package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;

/**
 * Generic job unit factory bound to a given job unit class.
 * <p>
 * Linked job unit class must implement {@link IJobUnit} (e.g. extend {@link AbstractJobUnit})
 * and define a constructor with argument types <code>(String, IJobUnitFactory)</code>. 
 *
 */
public class GenericJobUnitFactory implements IJobUnitFactory {
  /** job factory name, never <code>null</code> */
  private final String jobFactoryName;
  /** job factory label, never <code>null</code> */
  private final String jobLabel;
  /** job unit class, never <code>null</code> */
  private final Class  jobUnitClass;
  
  /**
   * Constructor.
   * 
   * @param newJobFactoryName job factory name, never <code>null</code>
   * @param newLabel job factory label, never <code>null</code>
   * @param newClazz job unit class, must implement {@link IJobUnit}, never <code>null</code>
   */
  @SuppressWarnings("unchecked")
  public GenericJobUnitFactory(final String newJobFactoryName, final String newLabel, final Class newClazz) {
    if (newJobFactoryName == null) {
      throw new IllegalArgumentException("jobFactoryName is null"); //$NON-NLS-1$
    }
    if (newLabel == null) {
      throw new IllegalArgumentException("jobLabel is null"); //$NON-NLS-1$
    }
    if (newClazz == null) {
      throw new IllegalArgumentException("jobUnitClass is null"); //$NON-NLS-1$
    }
    // Checked here so the cast in createJobUnit cannot fail because of the class's type.
    if (!IJobUnit.class.isAssignableFrom(newClazz)) {
      throw new IllegalArgumentException( newClazz + " does not implement IJobUnit"); //$NON-NLS-1$
    }
    
    this.jobFactoryName = newJobFactoryName;
    this.jobLabel       = newLabel;
    this.jobUnitClass   = newClazz;
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public IJobUnit createJobUnit(final String name) throws GenericJobException {
    try {
      // getConstructor finds only a public (String, IJobUnitFactory) constructor. This factory
      // passes itself, so the unit's creator is this factory.
      return (IJobUnit)jobUnitClass.getConstructor(new Class[]{ String.class, IJobUnitFactory.class }).newInstance(new Object[]{ name, this });
    }
    catch (Exception exCause) {
      // Any failure, whether a missing constructor, an abstract class or an exception thrown by
      // the constructor, is wrapped with the class and unit name.
      throw new GenericJobException("Unable to create job unit of class " + jobUnitClass.getName() + " named " + name, exCause);
    }
  }
    
  public IJobDescriptor getJobDescriptor(final IJobUnit jobUnit) {
    // A new descriptor is built on each call, labelled with this factory's label.
    return new HiddenJobDescriptor(jobLabel, jobUnit);    // no job parameters, emit a hidden descriptor
  }
  
  public String getName() {
    return jobFactoryName;
  }
}
