package com.cydevia.platform.persistence;

/**
 * An enum factory enables to get to enumerations objects for a key,
 * like cydevia.document.workitem and priority.
 * With the enumeration objects the list of valid options may be found out or default
 * options.
 * The difference with {@link IEnumFactory} is that this factory is working with platform objects.
 */
public interface IEnumObjectFactory extends IEnumFactory
{
    /**
     * Get a name of enumeration objects, for instance a user enumeration will return "Assigned to".
     * <p>
     * It is safe to call {@link IDataService#getEnumerationObjectFactories()} during a transaction.
     * @return enumeration name.
     */
    public String getName();
    
    /**
     * Get an optional field name. A user enumeration will return field "name" supported by this enumeration.
     * <p>
     * It is safe to call {@link IDataService#getEnumerationObjectFactories()} during a transaction.
     * @return  Optional field name. e.g. "name"
     */
    public String getOptionalFieldName();
}
