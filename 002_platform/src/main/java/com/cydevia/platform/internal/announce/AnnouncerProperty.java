/*
 * Holds one name and value pair through plain getters and setters; both stay null until set, and
 * nothing checks or converts them.
 */
package com.cydevia.platform.internal.announce;

/**
 * One name/value property of an announcer contribution.
 */
public class AnnouncerProperty
{
    private String name;
    private String value;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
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
