/*
 * Provides the base behaviour for an enumeration of options identified by a non-null enum id;
 * subclasses supply the sorted option list, the options available for a control value, the default
 * option and a typed wrapper. Control values arrive as null, a String or an IEnumOption, and
 * createStringControlValue reduces them to a string id before they reach the abstract string-based
 * overloads. The wrapOption variants look an id up among existing options. When nothing matches,
 * they build an EnumOption for this enum id and pass it through createTypedWrapper, so an unknown
 * id still yields an option object. getAllOptions reads the options inside a repository results
 * caching context that also holds an open location cache context.
 */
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
import java.util.Iterator;
import java.util.List;

public abstract class AbstractEnumeration implements IEnumeration
{
    //looked up lazily from the platform
    private IRepositoryConfigService configService=null;
    private final String enumId;

    /**
     * A null id is rejected here because wrapOption uses enumId to build the fallback option for
     * unknown ids.
     */
    public AbstractEnumeration(String enumId)
    {
        if (enumId==null)
        {
            throw new IllegalArgumentException("Null enumId is not allowed.");
        }
        this.enumId=enumId;
    }

    /**
     * Supplies every option of the enumeration; getAllOptions copies it in this order, and
     * wrapOption(String) scans it by id.
     */
    protected abstract Collection<IEnumOption> getAllSortedOptions();
    /**
     * Turns the plain EnumOption built for an unknown id into the subclass's own option type.
     */
    protected abstract IEnumOption createTypedWrapper(IEnumOption option);
    
    private IRepositoryConfigService getRepositoryConfigService()
    {
        if (configService==null)
        {
            configService = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
        }
        return configService;
    }
    
    public List getAllOptions()
    {
        // A one-element array lets the anonymous callback hand its result out, since a captured
        // local variable can't be reassigned.
        final List[] resultRef = new List[1];
        getRepositoryConfigService().executeInDataHandlerResultsCachingContext(new RunnableWEx()
        {
            @Override
            public Object runWEx() throws Exception
            {
                // The location cache context is opened with try-with-resources, so it is closed
                // even if getAllSortedOptions throws.
                try (LocationCacheContext context = new LocationCacheContext(null,false)) {
                    // The options are copied into a new ArrayList and wrapped as unmodifiable, so
                    // callers can't change the result and later changes to the subclass collection
                    // don't show through it.
                    resultRef[0] = Collections.unmodifiableList(new ArrayList<IEnumOption>(getAllSortedOptions()));
                    return null;
                }
            }
        });
        return resultRef[0];
    }

    /**
     * Orders options by ascending sequence number; for example, 2 against 5 gives -3, so the
     * option numbered 2 sorts first.
     */
    protected Comparator getOptionComparator()
    {
        return new Comparator()
        {
        	@Override
			public int compare(Object o1,Object o2)
            {
                IEnumOption enum01 = (IEnumOption) o1;
                IEnumOption enum02 = (IEnumOption) o2;

                return enum01.getSequenceNumber()-enum02.getSequenceNumber();
            }
        };
    }

    /**
     * Subclass hook that receives the control value already reduced to a string id, or null.
     */
    protected abstract List getAvailableOptions(String stringControlValue);
    
    public List getAvailableOptions(Object controlValue)
    {
        String stringValue=createStringControlValue(controlValue);
        return getAvailableOptions(stringValue);
    }
    /**
     * Maps null to null, a String to itself and an IEnumOption to its id, so an option with id
     * "open" becomes "open". A value of any other type throws UnsupportedOperationException.
     */
    protected String createStringControlValue(Object controlValue)
    {
        String stringValue;
        if (controlValue==null)
        {
            stringValue=null;
        }
        else if (controlValue instanceof String)
        {
            stringValue=(String)controlValue;
        }
        else if (controlValue instanceof IEnumOption)
        {
            IEnumOption option=(IEnumOption)controlValue;
            stringValue=option.getId();
        }
        else
        {
            throw new UnsupportedOperationException("Only String or IEnumOptionControl values are supported; not "+controlValue.getClass());
        }
        return stringValue;
    }

    /**
     * Keeps the current value selectable: if it is not among the available options (checked with
     * contains), it is put first in a new unmodifiable list, so available [a, b] with current c
     * gives [c, a, b]. Otherwise the available list is returned as it is.
     */
    public List getAvailableOptions(Object controlValue,IEnumOption currentValue)
    {
        List available=getAvailableOptions(controlValue);
        if (currentValue!=null && !available.contains(currentValue))
        {
            List result=new ArrayList(available.size()+1);
            result.add(currentValue);
            result.addAll(available);
            return Collections.unmodifiableList(result);
        }
        return available;
    }

    

    /**
     * The default of null means no field controls this enumeration, so getControlValue returns
     * null for every object.
     */
    public String getControlKey()
    {
        return null;
    }

    public IEnumOption getDefaultOption(Object controlValue)
    {
        String stringValue=createStringControlValue(controlValue);
        return getDefaultOption(stringValue);
    }

    public abstract IEnumOption getDefaultOption(String stringControlValue);
    

    /**
     * Scans all options in a linear search; optionId must be non-null because equals is called on
     * it. An id that is not found still produces a typed wrapper.
     */
    public IEnumOption wrapOption(String optionId)
    {
        IEnumOption option;
        Collection<IEnumOption> allOptions = getAllSortedOptions();
        for (Iterator it = allOptions.iterator(); it.hasNext();)
        {
            option = (IEnumOption) it.next();
            if (optionId.equals(option.getId()))
            {
                return option;
            }
        }
        return createTypedWrapper(new EnumOption(enumId,optionId));
    }

    /**Returns the available option with the given id, or null if there is none.*/
    protected IEnumOption getOption(Object controlValue,String optionId)
    {
        // Only the options available for this control value are searched, so an option that exists
        // but is not available here gives null.
        List<IEnumOption> options=getAvailableOptions(controlValue);
        IEnumOption enumOption;
        for (Iterator it = options.iterator(); it.hasNext();)
        {
            enumOption = (IEnumOption) it.next();
            if (enumOption.getId().equals(optionId))
            {
                return enumOption;
            }
        }
        return null;
    }

    /**
     * Unlike wrapOption(String), the lookup is limited to the options available for the control
     * value; any other id falls back to a new typed EnumOption.
     */
    public IEnumOption wrapOption(String optionId,Object controlValue)
    {
        IEnumOption enumOption=getOption(controlValue,optionId);
        if(enumOption==null){
        	return createTypedWrapper(new EnumOption(enumId,optionId));
        }
        return enumOption;
    }

    /**
     * Returns null when there is no object or no control key; otherwise it returns the object's
     * value for the control key.
     */
    protected Object getControlValue(IPObject pobject)
    {
        if (pobject==null)
        {
            return null;
        }
        String controlKey=getControlKey();
        if (controlKey==null)
        {
            return null;
        }
        return pobject.getValue(controlKey);
    }

    /**
     * Reads the control value from the object's control field, then delegates to
     * wrapOption(String, Object).
     */
    public IEnumOption wrapOption(String optionId,IPObject pobject)
    {
        return wrapOption(optionId,getControlValue(pobject));
    }
}
