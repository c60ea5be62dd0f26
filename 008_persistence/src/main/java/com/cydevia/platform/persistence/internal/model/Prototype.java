/*
 * Exposes a stored prototype definition, read through getValue, as a schema: key names, key types
 * (including dotted paths into lists and structures), annotations, and per-key read-only, required
 * and cacheable flags. Most lookups first search this prototype's own "keys" or "annotations" list
 * and then fall back to the supertypes, which answer through the same interface, so results
 * reflect the whole inheritance hierarchy. Results are memoized in instance fields: the per-key
 * maps are guarded by synchronizing on the map itself, while the name lists and name are filled
 * lazily without locking. Nothing here clears a cache, so data changed after the first lookup is
 * not seen by this instance.
 */
package com.cydevia.platform.persistence.internal.model;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Prototype extends PObject implements IPrototype {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(Prototype.class);

    /*
     * Caching properties, so they don't have to be retrieved over and over again.
     */
    private Map typeCache = new HashMap();

    /**
     * Memoized results of isKeyReadOnly, stored under the key cut at its first dot.
     */
    private Map roCache = new HashMap();

    /**
     * Memoized results of isKeyRequired, stored under the key cut at its first dot.
     */
    private Map reqCache = new HashMap();

    /**
     * Memoized results of canKeyBeCached, stored under the key cut at its first dot.
     */
    private Map cachedCache = new HashMap();

    /**
     * Maps a key name to its entry in the own "keys" list, or to null when there is none, so that
     * a miss is remembered too; containsKey tells the two apart.
     */
    private Map keyStructureCache = new HashMap();

    /**
     * Null until getNonInheritedKeyNames first runs; afterwards an unmodifiable list.
     */
    private List nonInheritedKeyNames = null;

    /**
     * Null until getKeyNames first runs; afterwards an unmodifiable list covering the whole
     * hierarchy.
     */
    private List keyNames = null;

    private String cachedName = null;

    public Prototype(IDataService dataSvc, IDataObject dao) {
        super(dataSvc, dao);
    }
    
    /**
     * A missing flag counts as false.
     */
    public boolean allowsCustomFields() {
        Boolean value = (Boolean)getValue("allowsCustomFields");
        
        return value == null ? false : value.booleanValue();
    }
    
    /**
     * Collects the annotation values for the key from the supertypes, followed by
     * the values defined in this prototype.
     */
    public Collection getAnnotationValues(String key) {
        // Supertype values come first, in supertype order, then this prototype's own; duplicates
        // are kept, so parent [a] and own [b] give [a, b].
        assert key != null;
        Collection ret = new ArrayList();
        Collection supertypes = getSupertypes();
        Iterator iter = supertypes.iterator();

        while (iter.hasNext()) {
            IPrototype parent = (IPrototype) iter.next();
            ret.addAll(parent.getAnnotationValues(key));
        }

        // Each annotation entry is a structure with a "name" and a "values" collection; only the
        // first own entry with a matching name is used.
        List values = (List) getValue("annotations");
        Iterator valuesIter = values.iterator();

        while (valuesIter.hasNext()) {
            IStructure struct = (IStructure) valuesIter.next();
            String name = (String) struct.getValue("name");
            
            if (key.equals(name)) {
                ret.addAll((Collection) struct.getValue("values"));
                break;
            }
        }


        return ret;
    }
    
    /**
     * Returns first value of getAnnotationValues(key) or null if not present.
     */
    public String getAnnotationValue(String key) {
        // Because inherited values are collected first, an inherited value is returned ahead of a
        // local one; with several values an error is logged but the first is still returned.
        Collection values = getAnnotationValues(key);
        
        if (values.isEmpty()) {
            return null;
        }
        
        if (values.size() > 1) {
            log.error("There are multiple annotations for key " + key + " in prototype " + getName());
        }
        
        return (String)values.iterator().next();        
    }

    /**
     * Union of own and inherited annotation names, built once by getAnnotationKeys without
     * locking.
     */
    private Collection annotationKeys = null;
    
    public Collection getAnotationKeys() {
        return getAnnotationKeys();
    }

    /**
     * Collected into a set, so a name defined at several levels appears once and the order is not
     * kept.
     */
    public Collection getAnnotationKeys() {
        if (annotationKeys == null) {
            Set result = new HashSet();
            
            List values = (List) getValue("annotations");        
            Iterator iter = values.iterator();
            
            while (iter.hasNext()) {
                IStructure struct = (IStructure) iter.next();
                result.add(struct.getValue("name"));
            }
            
            Collection supertypes = getSupertypes();
            Iterator superIter = supertypes.iterator();
    
            while (superIter.hasNext()) {
                IPrototype parent = (IPrototype) superIter.next();
                result.addAll(parent.getAnnotationKeys());
            }
            
            annotationKeys = Collections.unmodifiableCollection(result);
        }

        return annotationKeys;
    }

    
    /*
     * Returns the key names of this prototype followed by those of the supertypes;
     * the result is cached after the first call.
     */
    public Collection getKeyNames() {
        // Own names come first, then each supertype's full list; a name redefined locally appears
        // twice, so own [a] and parent [a, b] give [a, a, b].
        if (keyNames == null) {
            List result;

            result = new ArrayList(getNonInheritedKeyNames());

            Collection supertypes = getSupertypes();
            Iterator iter = supertypes.iterator();

            while (iter.hasNext()) {
                IPrototype parent = (IPrototype) iter.next();
                result.addAll(parent.getKeyNames());
            }

            keyNames = Collections.unmodifiableList(result);
        }

        return keyNames;
    }

    /**
     * A dotted key walks into nested types: "items.LIST.price" resolves "items" through the
     * hierarchy, steps into the list's item type, then looks up "price" in that structure. Null
     * results are cached too.
     */
    public IType getKeyType(String key) {
        assert key != null;
        synchronized (typeCache) {
            if (typeCache.containsKey(key)) {
                return (IType) typeCache.get(key);
            }

            String[] keys = key.split("\\.");
            IType keyType = getSimpleKeyType(keys[0]);
            if (keys.length != 1) {
                keyType = getSubKeyType(keyType, keys, 1);
            }
            typeCache.put(key, keyType);
            return keyType;
        }
    }

    /**
     * Resolves keys[index] against keyType and recurses until the last segment. For ["items",
     * "LIST", "price"]: index 1 on a list yields the item type; since 2 > 1, index 2 on a struct
     * yields its "price" type and, being last, is returned. A segment that fits neither case, or a
     * null keyType, ends the walk with null.
     */
    private IType getSubKeyType(IType keyType, String[] keys, int index) {
        String key = keys[index];
        IType newKeyType = null;

        // Handle lists LISTNAME.LIST.KEY
        if (keyType instanceof IListType && "LIST".equals(key)) {
            newKeyType = ((IListType) keyType).getItemType();
        }

        // Handle structures STRUCTNAME.KEY
        else if (keyType instanceof IStructType) {
            newKeyType = ((IStructType) keyType).getKeyType(key);
        }

        // If subtype was found and more keys to follow.
        if (newKeyType != null && keys.length - 1 > index) {
            ++index;
            return getSubKeyType(newKeyType, keys, index);
        } else {
            return newKeyType;
        }
    }

    /**
     * Own definition wins; otherwise the first supertype that returns a non-null type, through
     * that supertype's own getKeyType cache.
     */
    private IType getSimpleKeyType(String key) {
        assert key != null;
        IType keyType = getKeyTypeNonInherited(key);

        if (keyType == null) {
            Collection supertypes = getSupertypes();
            Iterator iter = supertypes.iterator();

            while (iter.hasNext()) {
                IPrototype superPrototype = (IPrototype) iter.next();
                keyType = superPrototype.getKeyType(key);
                if (keyType != null) {
                    break;
                }
            }
        }

        return keyType;
    }

    /**
     * Does not delegate to parent prototypes, only returns current prototype element
     * with the required key.
     */
    private IType getKeyTypeNonInherited(String key) {
        assert key != null;
        // Searches only this prototype's "keys" list; each entry is a structure with a "name" and
        // a "type".
        List values = (List) getValue("keys");
        Iterator iter = values.iterator();

        while (iter.hasNext()) {
            IStructure struct = (IStructure) iter.next();
            String name = (String) struct.getValue("name");
            if (key.equals(name)) {
                return (IType) struct.getValue("type");
            }
        }

        return null;
    }

    /**
     * Only a non-null name is cached, so a missing name is re-read on every call.
     */
    public String getName() {
        if (cachedName == null) {
            cachedName = (String) getValue("name");
        }
        return cachedName;
    }

    @NotNull
    public String getLabel() {
        final String name = this.getName();
        // For name "task" the key is "field.task._proto.label"; when no translation exists the raw
        // name is used.
        String key = "field." + name + "._proto.label";
        String label = Localization.keyExists(key) ? Localization.getString(key) : name;
        return ObjectUtils.notNull(label);
    }

    /*
     Key names before combining them with parent names
     */
    public Collection getNonInheritedKeyNames() {
        if (nonInheritedKeyNames == null) {
            List localKeyNames = new ArrayList();
            // Reads the raw data object, where each key entry is cast to a Map, whereas the other
            // lookups read "keys" through getValue and cast entries to IStructure.
            Collection keys = (Collection) getData().getValue("keys");
            Iterator iter = keys.iterator();

            while (iter.hasNext()) {
                Map keyMap = (Map) iter.next();
                localKeyNames.add(keyMap.get("name"));
            }

            nonInheritedKeyNames = Collections.unmodifiableList(localKeyNames);
        }
        return nonInheritedKeyNames;
    }

    /**
     * Always throws; isPrimaryKey answers false for every key.
     */
    public String getPrimaryKey() {
        throw new UnsupportedOperationException();
    }

    /**
     * The returned view cannot be modified. Lookups that walk supertypes recurse with no visited
     * set, so the hierarchy must be acyclic.
     */
    public Collection getSupertypes() {
        return Collections.unmodifiableCollection((Collection) getValue("supertypes"));
    }

    /**
     * Checks, whether a key with a given name is defined within this prototype or its
     * supertypes.
     *
     * @param key
     * @return true if the key is defined.
     */
    public boolean isKeyDefined(String key) {
        // Uses the cached hierarchy-wide list, so inherited keys count as defined.
        Collection localKeyNames = getKeyNames();
        return (localKeyNames.contains(key));
    }

    /**
     * Checks, whether a definition of a given key is only within this prototype
     *
     * @param key
     * @return true if the key is defined only within this prototype.
     */
    public boolean isKeyNonInherited(String key) {
        Collection localKeyNames = getNonInheritedKeyNames();
        return (localKeyNames.contains(key));
    }

    /**
     * Only the segment before the first dot matters, so "address.street" is answered by the
     * "address" entry. An own entry's "readOnly" flag decides, null meaning false; otherwise the
     * first supertype defining the key decides; a key defined nowhere is not read-only.
     */
    public boolean isKeyReadOnly(String key) {
        assert key != null;
        synchronized (roCache) {
            if (roCache.containsKey(key)) {
                return ((Boolean) roCache.get(key)).booleanValue();
            }

            int i;
            if ((i = key.indexOf('.')) != -1) {
                assert i != 0 || i != key.length() - 1;
                key = key.substring(0, i);
            }

            boolean result = false;

            {
                IStructure struct = getKeyStruct(key);
                if (struct == null) {
                    Collection supertypes = getSupertypes();
                    Iterator iter = supertypes.iterator();

                    find: while (iter.hasNext()) {
                        IPrototype superPrototype = (IPrototype) iter.next();
                        if (superPrototype.isKeyDefined(key)) {
                            result = superPrototype.isKeyReadOnly(key);
                            break find;
                        }
                    }

                    // Returns here because the flag lookup below needs a non-null own entry.
                    roCache.put(key, result);
                    return result;
                }

                Boolean readOnly = (Boolean) struct.getValue("readOnly");
                result = (readOnly == null) ? false : readOnly.booleanValue();
            }
            roCache.put(key, result);
            return result;
        }
    }

    /*
     * Get the structure named by key from the "keys" structure array property.
     */
    private IStructure getKeyStruct(String key) {
        // Finds the first own entry whose "name" equals key; inherited entries are never returned.
        synchronized (keyStructureCache) {
            if (keyStructureCache.containsKey(key)) {
                return (IStructure) keyStructureCache.get(key);
            }

            IStructure result = null;

            List values = (List) getValue("keys");
            Iterator iter = values.iterator();

            while (iter.hasNext()) {
                IStructure struct = (IStructure) iter.next();
                String name = (String) struct.getValue("name");
                if (key.equals(name)) {
                    result = struct;
                    break;
                }
            }

            keyStructureCache.put(key, result);

            return result;
        }
    }

    /**
     * Same resolution as isKeyReadOnly, using the "required" flag: own entry first, then the first
     * supertype defining the key, false when undefined or unset.
     */
    public boolean isKeyRequired(String key) {
        assert key != null;
        synchronized (reqCache) {
            if (reqCache.containsKey(key)) {
                return ((Boolean) reqCache.get(key)).booleanValue();
            }

            int i;
            if ((i = key.indexOf('.')) != -1) {
                assert i != 0 || i != key.length() - 1;
                key = key.substring(0, i);
            }

            boolean result = false;

            {
                IStructure struct = getKeyStruct(key);
                if (struct == null) {
                    Collection supertypes = getSupertypes();
                    Iterator iter = supertypes.iterator();

                    find: while (iter.hasNext()) {
                        IPrototype superPrototype = (IPrototype) iter.next();
                        if (superPrototype.isKeyDefined(key)) {
                            result = superPrototype.isKeyRequired(key);
                            break find;
                        }
                    }

                    reqCache.put(key, result);
                    return result;
                }

                Boolean readOnly = (Boolean) struct.getValue("required");
                result = (readOnly == null) ? false : readOnly.booleanValue();
            }

            reqCache.put(key, result);
            return result;
        }
    }

    /**
     * Defaults to true: the entry stores an inverted "notCached" flag, so notCached TRUE gives
     * false, while an absent flag or a key defined nowhere gives true.
     */
    public boolean canKeyBeCached(String key) {
        assert key != null;
        synchronized (cachedCache) {
            if (cachedCache.containsKey(key)) {
                return ((Boolean) cachedCache.get(key)).booleanValue();
            }

            int i;
            if ((i = key.indexOf('.')) != -1) {
                assert i != 0 || i != key.length() - 1;
                key = key.substring(0, i);
            }

            boolean result = true;

            {
                IStructure struct = getKeyStruct(key);
                if (struct == null) {
                    Collection supertypes = getSupertypes();
                    Iterator iter = supertypes.iterator();

                    find: while (iter.hasNext()) {
                        IPrototype superPrototype = (IPrototype) iter.next();
                        if (superPrototype.isKeyDefined(key)) {
                            result = superPrototype.canKeyBeCached(key);
                            break find;
                        }
                    }

                    cachedCache.put(key, result);
                    return result;
                }

                Boolean notCached = (Boolean) struct.getValue("notCached");
                result = (notCached == null) ? true : !notCached.booleanValue();
            }
            cachedCache.put(key, result);
            return result;
        }
    }

    public boolean isPrimaryKey(String key) {
        return false;
    }

    /**
     * Checks, whether an object that has this prototype can be only read.
     */
    public boolean isEachInstanceReadOnly() {
        // Only Boolean.TRUE counts; a null or non-Boolean value gives false.
        return Boolean.TRUE.equals(getValue("instanceReadOnly"));
    }

    /**
     * Checks, whether objects that have this prototype are versioned.
     */
    public boolean isVersioned() {
        // Only Boolean.TRUE counts; a null or non-Boolean value gives false.
        return Boolean.TRUE.equals(getValue("versioned"));
    }

    /**
     * Gets the prototype which defines the key. Checks the inheritance hierarchy.
     *
     * @param key
     * @return prototype defining the key.
     * @throws IllegalStateException if the key is not defined.
     */
    public IPrototype getPrototypeDefiningKey(String key) {
        // Recurses into the first supertype that defines the key. For C extending B extending A
        // with the key declared in A: C asks B, B finds it defined, asks A, and A returns itself.
        if (isKeyNonInherited(key)) {
            return this;
        }

        Iterator iter = this.getSupertypes().iterator();

        while (iter.hasNext()) {
            IPrototype superType = (IPrototype) iter.next();
            if (superType.isKeyDefined(key)) {
                return superType.getPrototypeDefiningKey(key);
            }
        }

        throw new IllegalStateException("[BUG] No key definition found, prototype '" + this.getName() + "' key " + key);
    }
}
