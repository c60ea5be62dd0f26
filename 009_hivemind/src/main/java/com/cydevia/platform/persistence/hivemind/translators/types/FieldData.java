package com.cydevia.platform.persistence.hivemind.translators.types;

import com.cydevia.platform.persistence.hivemind.translators.ITypeTranslator;

/**
 * One field of a configured struct type: its key and the name of its type, resolved through the
 * type translator.
 */
public class FieldData
{
    private String key;

    private String typeName;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    /**
     * @return the type named by this field, or null if the translator cannot resolve it
     */
    public ITypeData getType(ITypeTranslator translator)
    {
        return translator.resolveType(typeName);
    }
}
