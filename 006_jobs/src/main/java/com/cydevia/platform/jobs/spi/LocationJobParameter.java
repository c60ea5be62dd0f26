package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

/**
 * Location job parameter.
 * <p>
 * Converts a location String to an ILocation object in the default
 * repository.
 * 
 * @see com.cydevia.subterra.base.location.ILocation
 */
public class LocationJobParameter extends AbstractJobParameter {
  /**
   * Constructor.
   *
   * @param newGroup job parameter group
   * @param newName  job parameter name
   * @param newLabel job parameter label
   */
  public LocationJobParameter(final IJobDescriptor.IJobParameterGroup newGroup, 
                              final String newName, final String newLabel) {
    super(newGroup, newName, newLabel, new LocationJobParameterType());
  }
  
  public Object convertValue(final Object value) {
    if (value == null) {
      return null;
    }
    // An existing ILocation passes through unchanged.
    if (value instanceof ILocation) {
      return value;
    }
    if (value instanceof String) {
      String locPath = (String)value;
      // Paths are made absolute: "a/b" becomes "/a/b", while "/a/b" is kept as it is.
      if (!locPath.startsWith("/")) {
        locPath = '/' + locPath;
      }
      
      // Always resolved in the repository named "default"; a string cannot select another
      // repository.
      return Location.getLocationWithRepository("default", locPath); 
    }
    throw new IllegalArgumentException("Unable to convert from " + value + " to ILocation class"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Primitive parameter type for ILocation values.
   * 
   */
  private static final class LocationJobParameterType implements IJobDescriptor.IJobParameterPrimitiveType {
    /**
     * Constructor.
     */
    public LocationJobParameterType() {
    }

    public String getDescription() { return null; }
    public String getLabel() { return "Location"; } //$NON-NLS-1$
    
    public Class  getTypeClass() { return ILocation.class; }
  }
}
