/*
 * Stores a prototype's description as named values of a data object. The constructor writes the
 * name, abstract flag, supertypes, keys and label key under fixed value names, and the two getters
 * read supertypes and keys back by the same names.
 */
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.DataObject;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data prototype held as a data object whose values are "name", "abstract", "supertypes",
 * "keys" and "labelKey" (the key whose value names an instance).
 */
public class DataPrototype extends DataObject implements IDataPrototype
{
    private static final long serialVersionUID = 1L;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public DataPrototype(@NotNull SubterraURI id, @Nullable SubterraURI prototype, @NotNull String name, boolean isAbstract,
            @NotNull List supertypes, @NotNull Map keys, @Nullable String labelKey)
    {
        super(id, prototype);
        setValue("name", name);
        setValue("abstract", Boolean.valueOf(isAbstract));
        setValue("supertypes", supertypes);
        setValue("keys", keys);
        setValue("labelKey", labelKey);
    }

    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public List<SubterraURI> getSupertypes()
    {
        // The cast is unchecked, so whatever list the raw List constructor parameter supplied
        // comes back under this element type without any check.
        return (List<SubterraURI>) getValue("supertypes");
    }

    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getKeys()
    {
        return (Map<String, Map<String, Object>>) getValue("keys");
    }
}
