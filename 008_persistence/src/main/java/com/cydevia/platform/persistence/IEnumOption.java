package com.cydevia.platform.persistence;

import java.util.Properties;

/**
 * One option of an enumeration: its id within the enumeration, display name, order and extra
 * properties.
 */
public interface IEnumOption
{
    /**
     * @return id of the enumeration this option belongs to
     */
    String getEnumId();

    /**
     * @return id of the option, unique within its enumeration
     */
    String getId();

    /**
     * @return display name of the option
     */
    String getName();

    /**
     * @return position of the option in its enumeration
     */
    int getSequenceNumber();

    /**
     * @return the property stored under the key, or null
     */
    String getProperty(String key);

    /**
     * @return the properties of the option
     */
    Properties getProperties();

    /**
     * @return true if the option is not defined by its enumeration and only wraps an id
     */
    boolean isPhantom();

    /**
     * @return true if the option is the default of its enumeration
     */
    boolean isDefault();

    /**
     * @return true if the option is not to be offered for selection
     */
    boolean isHidden();
}
