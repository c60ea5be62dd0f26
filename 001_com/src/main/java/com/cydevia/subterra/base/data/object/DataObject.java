/*
 * Holds one object's URI, its prototype URI and three insertion-ordered maps: prototype-key
 * values, compatible custom values, and incompatible custom values paired with the field
 * definition they came with. The two custom setters each remove the key from the other custom map,
 * so a key is never both compatible and incompatible. A synchronized map caches per-custom-set
 * membership answers. The id and prototype setters and getCustomSets are package-private, so
 * DataObjectUtils can assign ids and copy the membership cache.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Map-based {@link IDataObject}. It also remembers, per custom set (a query), whether the object
 * belongs to it, so the answer is computed once per loaded object.
 */
public class DataObject implements IDataObject
{
    private static final long serialVersionUID = 1L;

    /**
     * An incompatible custom value with the definition it was written under.
     */
    private static final class Incompatible implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Stored as given; getIncompatibleCustomValue and getIncompatibleCustomField read the two
         * halves back separately.
         */
        final Object value;
        final ICustomField field;

        Incompatible(Object value, ICustomField field)
        {
            this.value = value;
            this.field = field;
        }
    }

    @Nullable
    private SubterraURI id;
    @Nullable
    private SubterraURI prototype;
    /**
     * Insertion order is kept, so getKeySet lists keys in the order they were first set; setting
     * an existing key again does not move it.
     */
    @NotNull
    private final Map<String, Object> values = new LinkedHashMap<>();
    @NotNull
    private final Map<String, Object> customValues = new LinkedHashMap<>();
    /**
     * Keyed like customValues; only the three-argument setCustomValue adds entries here.
     */
    @NotNull
    private final Map<String, Incompatible> incompatibleValues = new LinkedHashMap<>();
    /**
     * Answers may be recorded by several threads at once.
     */
    @NotNull
    private final Map<String, Boolean> customSets = Collections.synchronizedMap(new HashMap<>());

    public DataObject(@Nullable SubterraURI id, @Nullable SubterraURI prototype)
    {
        this.id = id;
        this.prototype = prototype;
    }

    @Override
    @Nullable
    public SubterraURI getId()
    {
        return id;
    }

    /**
     * Package-private, so outside this package the id is fixed at construction;
     * DataObjectUtils.setDataObjectId assigns it once the URI's prototype has been checked.
     */
    void setId(@Nullable SubterraURI id)
    {
        this.id = id;
    }

    @Override
    @Nullable
    public SubterraURI getPrototype()
    {
        return prototype;
    }

    void setPrototype(@Nullable SubterraURI prototype)
    {
        this.prototype = prototype;
    }

    @Override
    @Nullable
    public Object getValue(@NotNull String key)
    {
        return values.get(key);
    }

    @Override
    public void setValue(@NotNull String key, @Nullable Object value)
    {
        // A null value still records the key, so getKeySet includes it even though getValue
        // returns null just as for an absent key.
        values.put(key, value);
    }

    @Override
    @NotNull
    public Set<String> getKeySet()
    {
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    @Nullable
    public Object getCustomValue(@NotNull String key)
    {
        return customValues.get(key);
    }

    @Override
    public void setCustomValue(@NotNull String key, @Nullable Object value)
    {
        // Removing first is what keeps a key out of both custom maps at once.
        incompatibleValues.remove(key);
        customValues.put(key, value);
    }

    @Override
    public void setCustomValue(@NotNull String key, @Nullable Object value, @NotNull ICustomField field)
    {
        // Mirror of the two-argument setter: the compatible entry is dropped so the key is only
        // incompatible.
        customValues.remove(key);
        incompatibleValues.put(key, new Incompatible(value, field));
    }

    @Override
    @NotNull
    public Set<String> getCustomKeySet()
    {
        return Collections.unmodifiableSet(customValues.keySet());
    }

    @Override
    @Nullable
    public Object getIncompatibleCustomValue(@NotNull String key)
    {
        // Null both for an unknown key and for a key that currently holds a compatible value.
        Incompatible i = incompatibleValues.get(key);
        return i == null ? null : i.value;
    }

    @Override
    @Nullable
    public ICustomField getIncompatibleCustomField(@NotNull String key)
    {
        Incompatible i = incompatibleValues.get(key);
        return i == null ? null : i.field;
    }

    @Override
    @NotNull
    public Set<String> getIncompatibleCustomKeySet()
    {
        return Collections.unmodifiableSet(incompatibleValues.keySet());
    }

    /**
     * Whether the object belongs to the custom set, or null when that is not known yet.
     */
    @Nullable
    public Boolean isInCustomSet(@Nullable String customSet)
    {
        // The backing HashMap accepts a null key, so a null customSet is cached as a set of its
        // own.
        return customSets.get(customSet);
    }

    /**
     * Records whether the object belongs to the custom set; null forgets the answer.
     */
    public void setInCustomSet(@Nullable String customSet, @Nullable Boolean isIn)
    {
        // A stored null would look the same as "not known" to isInCustomSet, so null removes the
        // entry instead.
        if (isIn == null)
        {
            customSets.remove(customSet);
        }
        else
        {
            customSets.put(customSet, isIn);
        }
    }

    /**
     * Returns the live map, not a copy; iterating it needs a synchronized block on the map itself,
     * as cloneDataObject does.
     */
    @NotNull
    Map<String, Boolean> getCustomSets()
    {
        return customSets;
    }

    @Override
    public String toString()
    {
        return "DataObject[" + id + ", prototype " + prototype + "]";
    }
}
