package com.cydevia.qcentre.factbase;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named value of a fact base element. A property may hold nested properties of its own, kept
 * in the order in which they were first set.
 */
public class Property
{
    private final String name;
    private Object value;
    private final Map<String, Property> properties = new LinkedHashMap<String, Property>();

    public Property(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * A deep copy: the nested properties are copied too, the value is shared.
     */
    public Property(Property property)
    {
        this(property.name, property.value);
        for (Property nested : property.properties.values())
        {
            properties.put(nested.name, new Property(nested));
        }
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public Property[] getProperties()
    {
        return properties.values().toArray(new Property[properties.size()]);
    }

    /**
     * The nested property of that name, or null.
     */
    public Property getProperty(String propertyName)
    {
        return properties.get(propertyName);
    }

    /**
     * Sets the value of the nested property of that name, adding it when it is missing; its own
     * nested properties stay.
     */
    public void setProperty(String propertyName, Object propertyValue)
    {
        Property property = properties.get(propertyName);
        if (property == null)
        {
            properties.put(propertyName, new Property(propertyName, propertyValue));
        }
        else
        {
            property.setValue(propertyValue);
        }
    }

    /**
     * Adds a copy of the property, replacing a nested property of the same name, so that later
     * changes on either side do not reach the other.
     */
    public void addProperty(Property property)
    {
        properties.put(property.getName(), new Property(property));
    }

    public void removeProperty(String propertyName)
    {
        properties.remove(propertyName);
    }

    public boolean hasProperties()
    {
        return !properties.isEmpty();
    }

    /**
     * "name=value", followed by the nested properties in brackets when there are any.
     */
    @Override
    public String toString()
    {
        String text = name + "=" + value;
        return properties.isEmpty() ? text : text + Arrays.asList(getProperties());
    }
}
