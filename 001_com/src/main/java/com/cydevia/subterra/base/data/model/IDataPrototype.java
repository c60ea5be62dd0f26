package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A prototype seen as a data object: its id is the URI that data objects of this prototype name
 * as their prototype.
 */
public interface IDataPrototype extends IDataObject
{
    /**
     * The URIs of the direct supertypes.
     */
    @NotNull
    List<SubterraURI> getSupertypes();

    /**
     * The prototype's own keys: key name to a map of key properties, whose "type" entry holds the
     * key's {@link IType}.
     */
    @NotNull
    Map<String, Map<String, Object>> getKeys();
}
