package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;

/**
 * Represents an enumeration, that is valid values for a prototype field, for instance
 * cydevia.document.workitem -> priority: default/major.
 * 
 * @param <T> type of enum options supported by this enum object.
 * 
 */
public interface IEnumeration<T extends IEnumOption>
{
    /**
     * Wraps the id.
     * Note: This should not be used unless you know that it exists!
     */
    public T wrapOption(String optionId);
    
    /**
     * Wraps the id, context should be IContextId or IPObject.
     */
    public T wrapOption(String optionId, Object context);
    
    /**
     * Wraps the given object id. If the object does not exist this will return null.
     * This is different to all other enum access method as they "normalize" the id.
     * That is, for example, on enum "feature" key ABC will return Feature but the
     * enumeration does not have an option ABC, on wrapOption() this will only work if 
     * the option is of category SERVICE (for instance ID) and exists or the provided
     * key is an IPObject.
     */
    public T wrapOption(String objectId, IPObject contextObject);
    
    /**
     * Gets the available options. The context may be a PObject, 
     * project or a subrevision, e.g. HEAD:Bug. If the user has
     * limited visibility to the options this is filtered.
     * @param context the context, may be null for prototype global options. From this
     * object the project and prototype are derived. Type may be IPObject (or a specific
     * object) or IContext.
     */
    public List<T> getAvailableOptions(Object context);
    
    /**
     * This is the fully qualified name of the prototype that drives the enum, this
     * may be different to the key prototype even for prototype fields as for custom
     * fields which are emulated by enums.
     * @return the control prototype
     */
    public String getControlKey();
    
    /**
     * Gets the available options, this ignores context and state filters.
     */
    public List<T> getAllOptions();

    /**
     * Gets the available options, this takes the state machine into account for the provided option. That is, if option is passed, the options
     * are those available for changing to, if no option is passed the available options are for the initial state of new items.
     * @param context the context, may be null for prototype global options. From this
     * object the project and prototype are derived. Type may be IPObject (or a specific
     * object) or IContext.
     * @param option the option, may be null. If there is no option the enum is the initial enum of state machine, if 
     * there is an option the current value is removed from the list.
     */
    public List<T> getAvailableOptions(Object context, IEnumOption option);
    
    /**
     * Gets the default option for a context. The rules for default are
     * <p><ul>
     * <li>defaultRegardingRole another role than DEFAULT
     * <li>default value
     * <li>DEFAULT role
     * <li>option with alphabetical category sort, then alphabetical option sort
     * </ul>
     * @param context the context, may be null for prototype global options. From this
     * object the project and prototype are derived. Type may be IPObject (or a specific
     * object) or IContext.
     */
    public T getDefaultOption(Object context);
}
