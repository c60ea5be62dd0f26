package com.cydevia.subterra.base.data.model;

/**
 * Looks up data prototypes by name.
 */
public interface IDataPrototypeProvider
{
    IDataPrototype getDataPrototype(String name);
}
