package com.cydevia.platform.persistence.internal.config.prototypes;

/**
 * One annotation of a prototype as a HiveMind contribution names it: the prototype, the
 * annotation's name and one value (a name given twice collects both values).
 */
public class Annotation implements IAnnotation
{
    private String prototype;
    private String name;
    private String value;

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
    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return "Annotation " + prototype + ": " + name + "=" + value;
    }
}
