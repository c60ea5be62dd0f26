package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class is used for enumerations obtained from an enumeration factory
 * implementation. 
 *
 */
public abstract class AbstractEnumeration implements IEnumeration {

    /**
     * The repository configuration service (used to access enumerations)
     */
    private IRepositoryConfigService configService = null;
    
    /**
     * Never null, since the constructor rejects null. Used as the enum id of every wrapper option
     * created for an unknown id.
     */
    private final String enumId;
    
    /**
     * Gets the actual options of this enumeration, sorted.
     */
    abstract protected Collection<IEnumOption> getAllSortedOptions();

    public AbstractEnumeration( String enumId ) {
        if ( enumId == null ) {
            throw new IllegalArgumentException( "Null enumId is not allowed." );
        }
        
        this.enumId = enumId;
    }
    
    protected abstract IEnumOption createTypedWrapper( IEnumOption option );

    /**
     * Looked up from the platform on first use and reused for later calls.
     */
    private IRepositoryConfigService getRepositoryConfigService() {
        if (configService == null) {
            // Get the repository config service
            configService = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
        }
        return configService;
    }
    
    /**
     * Gets all of the options for this enumeration as an unmodifiable list.
     */
    @Override
    public List getAllOptions() {
        // A one-element array carries the list out of the anonymous class, whose captured locals
        // must be effectively final.
        final List[] resultRef = new List[1];
        getRepositoryConfigService().executeInDataHandlerResultsCachingContext(new RunnableWEx() {
            @Override
            public Object runWEx() throws Exception {
                // The options are read inside a location cache context, and try-with-resources
                // closes it even if getAllSortedOptions throws. Copying into a new ArrayList keeps
                // the returned list from reflecting later changes to the subclass's collection.
                try (LocationCacheContext context = new LocationCacheContext(null, false)) {
                    resultRef[0] = Collections.unmodifiableList(new ArrayList<>(getAllSortedOptions()));
                    return null;
                }
            }
        });

        return resultRef[0];
    }

    /**
     * This is the simple approach to sort the list by the seq number
     */
    protected Comparator getOptionComparator() {
        return new Comparator() {

            @Override
            public int compare( Object o1, Object o2 ) {
                
                IEnumOption enum01 = (IEnumOption) o1;
                IEnumOption enum02 = (IEnumOption) o2;
                
                // Sorts ascending by sequence number. For example, 3 against 5 gives -2, so the
                // option numbered 3 comes first.
                return enum01.getSequenceNumber() - enum02.getSequenceNumber();
            }
            
        };
    }
    
    /** 
     * Gets a list of all of the available options for this enumeration. 
     * 
     * @param stringValue The control value converted to a String (may be null)
     * @return A List of IEnumOption
     */
    protected abstract List getAvailableOptions( String stringValue );
    
    @Override
    public List getAvailableOptions( Object controlValue ) {
        String stringValue = createStringControlValue(controlValue);
        
        return getAvailableOptions(stringValue);
    }
    
    /**
     * A null control value stays null, a String is used as-is, and an IEnumOption is reduced to
     * its id. Any other type throws UnsupportedOperationException.
     */
    protected String createStringControlValue(Object controlValue) {
        String stringValue;
        if (controlValue == null) {
            stringValue = null;
        } else if (controlValue instanceof String ) {
            stringValue = (String) controlValue;
        } else if (controlValue instanceof IEnumOption) {
            stringValue = ((IEnumOption) controlValue).getId();
        } else {
            throw new UnsupportedOperationException("Only String or IEnumOptionControl values are supported; not " + controlValue.getClass() );
        }
        return stringValue;
    }
    
    /**
     * Returns the available options; if currentValue is not null and not among them,
     * it is put first in front of them.
     * @return A list of available options, possibly with the current value first.
     */
    @Override
    public List getAvailableOptions( Object controlValue, IEnumOption currentValue ) {
        List available = getAvailableOptions( controlValue );
        
        // The check uses equals, so a current value counts as present when an option with the same
        // enum id and id is available. The current value is put first so it remains selectable.
        // The prepended list is unmodifiable; otherwise the subclass's list is returned unchanged.
        if ( currentValue != null && !available.contains( currentValue ) ) {
            List result = new ArrayList( available.size() + 1 );
            result.add( currentValue );
            result.addAll( available );
            
            return Collections.unmodifiableList( result );
        } else {
            return available;
        }
    }

    @Override
    public String getControlKey() {
        // By default, enumerations are not controlled by other controlValues.
        // If an enumeration is controlled, it must override this method. 
        return null;
    }

    @Override
    public IEnumOption getDefaultOption( Object controlValue ) {
        String stringValue = createStringControlValue(controlValue);
        
        return getDefaultOption( stringValue );
    }
    
    public abstract IEnumOption getDefaultOption( String stringValue );
    
    /**
     * Searches all options, ignoring any control value. optionId must not be null. An unknown id
     * still yields a typed wrapper around an EnumOption with this enumeration's id.
     */
    @Override
    public IEnumOption wrapOption( String optionId ) {
        // Check if it exists among all of the options
        Collection<IEnumOption> allOptions = getAllSortedOptions();
        
        for ( IEnumOption option : allOptions ) {
            if ( optionId.equals( option.getId() ) ) {
                return option;
            }
        }
        
        // There's no such option, so a wrapper is created for it.
        return createTypedWrapper( new EnumOption( enumId, optionId ) );
    }
    
    /**
     * Returns null when optionId is not among the options available for this control value.
     */
    protected IEnumOption getOption( Object controlValue, String optionId ) {
        List<IEnumOption> options = getAvailableOptions( controlValue );
        
        for ( IEnumOption enumOption : options ) {
            if ( enumOption.getId().equals( optionId ) ) {
                return enumOption;
            }
        }
        
        // Couldn't find the value.
        return null;
    }

    /**
     * Unlike wrapOption(String), only options available for the control value count as existing.
     */
    @Override
    public IEnumOption wrapOption( String optionId, Object controlValue ) {
        // Check if it exists among the available options
        IEnumOption result = getOption( controlValue, optionId );
        
        if ( result == null ) {
            // There's no such option, so a wrapper is created for it.
            result = createTypedWrapper( new EnumOption( enumId, optionId ) );
        }
        
        return result;
    }
    
    /**
     * Returns null when there is no object or the enumeration has no control key. Otherwise it
     * returns the object's value under that key.
     */
    protected Object getControlValue( IPObject pobject ) {
        if ( pobject == null ) {
            return null;
        }
        
        String controlKey = getControlKey();
        
        if ( controlKey == null ) {
            return null;
        }
        
        return pobject.getValue( controlKey );
    }
    
    @Override
    public IEnumOption wrapOption( String optionId, IPObject pobject ) {
        return wrapOption( optionId, getControlValue( pobject ) );
    }
}
