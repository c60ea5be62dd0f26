package com.cydevia.platform.persistence.spi;

/**
 * A key and value read from the configuration of a constant enumeration option and added to the
 * option's properties (see {@link ConstantEnumOption#addProperty(OptionProperty)}).
 */
public class OptionProperty
{
    private String key;
    private String value;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
