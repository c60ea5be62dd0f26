package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.Properties;

/**
 * Plain enumeration option. Built from an id alone it is a phantom: the enumeration does not define
 * it and its name is the id.
 */
public class EnumOption implements IEnumOption
{
    private final String enumId;
    private final String id;
    private final String name;
    private final int sequenceNumber;
    private final boolean isDefault;
    private final Properties props;
    private final boolean phantom;

    /**
     * A phantom option for an id the enumeration does not define.
     */
    public EnumOption(String enumId, String id)
    {
        this(enumId, id, null, 0, false, new Properties(), true);
    }

    /**
     * @param name display name; null shows the id
     */
    public EnumOption(String enumId, String id, String name, int sequenceNumber, boolean isDefault, Properties props)
    {
        this(enumId, id, name, sequenceNumber, isDefault, props, false);
    }

    private EnumOption(String enumId, String id, String name, int sequenceNumber, boolean isDefault, Properties props,
            boolean phantom)
    {
        this.enumId = enumId;
        this.id = id;
        this.name = name;
        this.sequenceNumber = sequenceNumber;
        this.isDefault = isDefault;
        this.props = props;
        this.phantom = phantom;
    }

    @Override
    public String getEnumId()
    {
        return enumId;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name != null ? name : id;
    }

    @Override
    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    @Override
    public String getProperty(String key)
    {
        return props.getProperty(key);
    }

    /**
     * Returns a copy, so callers cannot change this option's properties.
     */
    @Override
    public Properties getProperties()
    {
        Properties copy = new Properties();
        copy.putAll(props);
        return copy;
    }

    @Override
    public boolean isPhantom()
    {
        return phantom;
    }

    @Override
    public boolean isDefault()
    {
        return isDefault;
    }

    /**
     * True only when the "hidden" property is "true", ignoring case.
     */
    @Override
    public boolean isHidden()
    {
        return Boolean.parseBoolean(getProperty("hidden"));
    }

    /**
     * Equal to any option with the same enumId and id, with the hash code of ConstantEnumOption, so
     * options of both kinds meet in sets.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof IEnumOption))
        {
            return false;
        }
        IEnumOption other = (IEnumOption) obj;
        return enumId.equals(other.getEnumId()) && id.equals(other.getId());
    }

    @Override
    public int hashCode()
    {
        return enumId.hashCode() * 11 + id.hashCode();
    }

    @Override
    public String toString()
    {
        return "EnumOption[enumId=" + enumId + ",id=" + id + "]";
    }
}
