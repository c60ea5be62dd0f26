/*
 * Holds one name and value pair as a plain bean; both fields start null, and the setters store
 * whatever they get without any check.
 */
package com.cydevia.platform.internal.service.repository;

/**
 * One name/value property of a repository contribution.
 */
public class RepositoryProperty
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
