package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.internal.SortingFunctionContext;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract superclass for enumerations whose options are objects.
 * Enumerations whose options are objects are those which generate option lists while
 * interacting with repository.
 * 
 * 
 */
public abstract class AbstractObjectEnumeration implements IObjectEnumeration {

    /**
     * Name of the system property that overrides the object enumeration limit.
     */
    protected static final String ENUMERATIONS_LIMIT_PROPERTY = "com.cydevia.enumerations.objectEnumerationsLimit";
    
    /**
     * An enumerationId is important for correct behaviour. See {@link AbstractObjectEnumeration#wrapOption(String, Object) } 
     * for more info.  
     */
    private String enumId;
    
    /**
     * Argument extracted from the enumId.
     * @see AbstractObjectEnumeration#getEnumId(). 
     */
    protected @Nullable String argument;
    
    /**
     * Read once when the class is loaded, with 10000 passed as the default.
     */
    protected final static int limit = ObjectHelper.getInt( System
            .getProperty( ENUMERATIONS_LIMIT_PROPERTY ), 10000 );
    
    /**
     * The argument is extracted once here. It is null when the id has no bracketed part. enumId
     * must not be null, since it is matched against a regex.
     */
    public AbstractObjectEnumeration( String enumId ) {
        this.enumId = enumId;
        this.argument = extractArgumentFromEnumId( enumId );
    }
    
    protected @Nullable String getEnumId() {
        return this.enumId;
    }
    
    /**
     * Object based enums don't use a prototype, so when performing sorting we can't check if 
     * an option exists. A phantom option is created instead.
     */
    @Override
    public IEnumOption wrapOption( String optionId, Object controlValue ) {
    	// While sorting, a phantom option is returned without any lookup. Outside sorting, the
    	// control value is ignored.
    	if ( SortingFunctionContext.isIn() ) {
    	    return createPhantomOption( this.enumId, optionId );
    	} 
        return wrapOption(optionId);
    }
    
    /**
     * The object is ignored; options do not depend on a control value.
     */
    @Override
    public IEnumOption wrapOption( String optionId, IPObject pobject ) {
    	return wrapOption( optionId );
    }
    
    @Override
    public List getAvailableOptions( Object controlValue ) {
        return getAvailableOptions(controlValue, null);
    }
    
    @Override
    public String getControlKey() {
        return null;
    }
    
    @Override
    public List getAllOptions() {
        // All options are the available options for a null control value.
        return getAvailableOptions(null);
    }
    
    @Override
    public IEnumOption getDefaultOption(Object controlValue) {
        // Object enumerations have no default option.
        return null;
    }
    
    protected static @Nullable String extractArgumentFromEnumId( String enumId ) {
        Matcher matcher = AbstractObjectEnumFactory.rolePattern.matcher( enumId );
        if ( matcher.find() ) {
            return matcher.group( 1 );
        }
        return null;
    }
    
    public static @NotNull IEnumOption createPhantomOption( String enumId, String optionId ) {
        return new EnumOption( enumId, optionId );
    }
}
