package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Collection;
import java.util.List;

/**
 * Base prototype service provides functionality related to prototypes.
 * Use PlatformContext to create.
 */
public interface IPrototypeService extends IDataPrototypeProvider
{
    /**
     * Get unordered collection of prototype names
     * @see #getSortedPrototypeNames()
     * @return collection of type ids
     */
    public Collection getPrototypeNames();
    
    /**
     * Get a list of all prototype names, sorted in a natural order
     * @return list of strings
     */
    public List getSortedPrototypeNames();
    
    /**
     * Get a prototype by its type id, like used by getKey(), requires package
     * in type id.
     * @param typeId the type id like cydevia.general.Locale
     * @return the prototype
     */
    public IPrototype getPrototype(String typeId);
    
    /**
     * Get a prototype by its uri scheme. Note the fragment is ignored.
     * @param uri the uri like cydevia.general.Locale or
     * cydevia.general.Locale#en_US
     * @return the prototype
     */
    public IPrototype getPrototype(SubterraURI uri);
    /**
     * Get a list prototype by its type id, like used by getKey(), requires package
     * in type id.
     * @param typeId the type id like cydevia.general.Locale
     * @return the prototype
     */
    public IListType getListPrototype(String typeId);
    
    /**
     * Get a structure prototype by its type id, like used by getKey(), requires package
     * in type id.
     * @param typeId the type id like cydevia.general.Locale
     * @return the prototype
     */
    public IStructType getStructPrototype(String typeId);
}
