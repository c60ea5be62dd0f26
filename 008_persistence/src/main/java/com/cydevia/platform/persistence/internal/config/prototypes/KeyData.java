package com.cydevia.platform.persistence.internal.config.prototypes;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.Nullable;

/**
 * One key of a prototype as a HiveMind contribution names it: the prototype, the key's name and
 * type, and its flags (all false unless set). Two keys of one prototype with the same name are
 * equal, so a prototype keeps the first of them.
 */
public class KeyData implements IKeyData
{
    private String prototype;
    private String name;
    private IType type;
    private boolean readOnly;
    private boolean required;
    private boolean notCached;

    @Override
    public String getPrototype()
    {
        return prototype;
    }

    public void setPrototype(String prototype)
    {
        this.prototype = prototype;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public IType getType()
    {
        return type;
    }

    public void setType(IType type)
    {
        this.type = type;
    }

    @Override
    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    @Override
    public boolean isNotCached()
    {
        return notCached;
    }

    public void setNotCached(boolean notCached)
    {
        this.notCached = notCached;
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (!(obj instanceof KeyData))
        {
            return false;
        }
        KeyData other = (KeyData) obj;
        return ObjectUtils.equalsWithNull(prototype, other.prototype) && ObjectUtils.equalsWithNull(name, other.name);
    }

    @Override
    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString()
    {
        return "Key " + prototype + "." + name + ": " + type;
    }
}
