/*
 * Static helpers around DataObject: createDataObject makes an object without id, and
 * setDataObjectId later gives it a URI after checking that the prototype named by the URI matches.
 * cloneDataObject and cloneDataObjectContent copy values through copyValue, which rebuilds lists
 * and maps and clones date and duration values so the copy and source share no mutable value.
 * getDataTypes walks a prototype's supertypes recursively to build its full key-to-type map.
 */
package com.cydevia.subterra.base.data.object;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creating, identifying and copying data objects.
 */
public final class DataObjectUtils
{
    private DataObjectUtils()
    {
    }

    /**
     * A new object of the prototype with the given URI, with no id yet.
     */
    @NotNull
    public static IDataObject createDataObject(@Nullable SubterraURI prototype)
    {
        // The prototype may be null; setDataObjectId then fills it from the URI.
        return new DataObject(null, prototype);
    }

    /**
     * Gives the object its URI. The prototype named by the URI's local id must be the object's
     * prototype (IllegalArgumentException otherwise); an object without prototype takes it.
     */
    public static void setDataObjectId(@NotNull IDataObject object, @NotNull SubterraURI uri, @NotNull IObjectResolver resolver,
            @NotNull IDataPrototypeProvider prototypeProvider)
    {
        IObjectId objectId = resolver.getObjectIdForSubterraURI(uri);
        SubterraURI prototype = prototypeProvider.getDataPrototype(objectId.getLocalId().getPrototypeName()).getId();
        // Only DataObject has the id and prototype setters, so any other IDataObject makes this
        // cast throw ClassCastException.
        DataObject dataObject = (DataObject) object;
        if (dataObject.getPrototype() == null)
        {
            dataObject.setPrototype(prototype);
        }
        else if (!dataObject.getPrototype().equals(prototype))
        {
            throw new IllegalArgumentException("The URI " + uri + " names prototype " + prototype + ", not the object's "
                    + dataObject.getPrototype());
        }
        dataObject.setId(uri);
    }

    /**
     * A copy that shares no list, map or mutable value with the original.
     */
    @NotNull
    public static IDataObject cloneDataObject(@NotNull IDataObject source)
    {
        // The copy is always a DataObject whatever the source class, with the same id and
        // prototype.
        DataObject copy = new DataObject(source.getId(), source.getPrototype());
        for (String key : source.getKeySet())
        {
            copy.setValue(key, copyValue(source.getValue(key)));
        }
        for (String key : source.getCustomKeySet())
        {
            copy.setCustomValue(key, copyValue(source.getCustomValue(key)));
        }
        for (String key : source.getIncompatibleCustomKeySet())
        {
            // Going through the three-argument setter keeps these values incompatible in the copy;
            // the field definition object itself is shared, not copied.
            copy.setCustomValue(key, copyValue(source.getIncompatibleCustomValue(key)), source.getIncompatibleCustomField(key));
        }
        if (source instanceof DataObject)
        {
            Map<String, Boolean> customSets = ((DataObject) source).getCustomSets();
            // putAll iterates the source map, so its lock is held to keep a concurrent
            // setInCustomSet from changing it mid-copy.
            synchronized (customSets)
            {
                copy.getCustomSets().putAll(customSets);
            }
        }
        return copy;
    }

    /**
     * Copies values from source to dest: the prototype keys in includeKeys (all keys of the
     * source when null) and the custom fields in includeKeys (all of the source's when
     * includeAllCustomFields), leaving out excludeKeys. Returns true if any value of dest changed.
     */
    public static boolean cloneDataObjectContent(@NotNull IDataObject source, @NotNull IDataObject dest, @Nullable Set<String> includeKeys,
            @Nullable Set<String> excludeKeys, boolean includeAllCustomFields)
    {
        boolean changed = false;
        Set<String> sourceCustomKeys = source.getCustomKeySet();

        // includeKeys may name keys the source lacks; source.getValue then yields null for a
        // DataObject, and that null overwrites a differing dest value.
        Collection<String> keys = includeKeys != null ? includeKeys : source.getKeySet();
        for (String key : keys)
        {
            // A key that is also a source custom field is handled only by the custom loop below,
            // never as a prototype key.
            if (sourceCustomKeys.contains(key) || (excludeKeys != null && excludeKeys.contains(key)))
            {
                continue;
            }
            Object value = copyValue(source.getValue(key));
            // The freshly copied value is compared, so lists and maps compare by content; an equal
            // value leaves dest untouched and does not count as a change.
            if (!Objects.equals(value, dest.getValue(key)))
            {
                dest.setValue(key, value);
                changed = true;
            }
        }

        // Filtering works on a copy because the source's set may be read-only (DataObject returns
        // an unmodifiable view).
        Set<String> customKeys = new LinkedHashSet<>(sourceCustomKeys);
        if (!includeAllCustomFields)
        {
            // Outcomes: includeAllCustomFields true copies every source custom field; false with
            // null includeKeys copies none; false with a set copies only the custom fields named
            // in it. Incompatible source values are never copied by this method.
            if (includeKeys == null)
            {
                customKeys.clear();
            }
            else
            {
                customKeys.retainAll(includeKeys);
            }
        }
        for (String key : customKeys)
        {
            if (excludeKeys != null && excludeKeys.contains(key))
            {
                continue;
            }
            Object value = copyValue(source.getCustomValue(key));
            // The key check catches values that compare equal while dest lacks a compatible entry:
            // source "x" = null and dest without "x" gives Objects.equals true, yet "x" is set and
            // counted as a change, which also turns an incompatible dest value for "x" into a
            // compatible one.
            if (!Objects.equals(value, dest.getCustomValue(key)) || !dest.getCustomKeySet().contains(key))
            {
                dest.setCustomValue(key, value);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The types of all keys of the prototype, those of its supertypes included; a key defined
     * again lower in the hierarchy takes the lower definition.
     */
    @NotNull
    public static Map<String, IType> getDataTypes(@NotNull IDataPrototype prototype, @NotNull IObjectResolver resolver,
            @NotNull IDataPrototypeProvider prototypeProvider)
    {
        // Supertypes are merged first and the prototype's own keys last, so a redefined key takes
        // the lowest definition; between two supertypes defining the same key, the later one in
        // getSupertypes wins.
        Map<String, IType> result = new LinkedHashMap<>();
        for (SubterraURI supertype : prototype.getSupertypes())
        {
            String name = resolver.getDataPrototypeNameForSubterraURI(supertype);
            result.putAll(getDataTypes(prototypeProvider.getDataPrototype(name), resolver, prototypeProvider));
        }
        for (Map.Entry<String, Map<String, Object>> key : prototype.getKeys().entrySet())
        {
            // Each key maps to a property map whose "type" entry is cast to IType; a key without
            // that entry is put with a null type.
            result.put(key.getKey(), (IType) key.getValue().get("type"));
        }
        return result;
    }

    @Nullable
    private static Object copyValue(@Nullable Object value)
    {
        // Lists become ArrayList and maps LinkedHashMap whatever their original class; map keys
        // are reused, only values are copied recursively.
        if (value instanceof List)
        {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value)
            {
                copy.add(copyValue(item));
            }
            return copy;
        }
        if (value instanceof Map)
        {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            {
                copy.put(e.getKey(), copyValue(e.getValue()));
            }
            return copy;
        }
        if (value instanceof Date)
        {
            return ((Date) value).clone();
        }
        if (value instanceof DateOnly)
        {
            return ((DateOnly) value).clone();
        }
        if (value instanceof DurationTime)
        {
            return ((DurationTime) value).clone();
        }
        // Any other value, arrays included, is returned as the same instance.
        return value;
    }
}
