package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;

/**
 * Reads data objects by URI for the index.
 */
public interface IObjectAccessor
{
    /**
     * @return the object, or null when it cannot be read
     */
    IDataObject getObject(SubterraURI uri);

    /**
     * @return the objects in the order of the URIs, null where one cannot be read
     */
    List<IDataObject> getObjects(List uris);
}
