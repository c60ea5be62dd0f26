/*
 * Computes the change of one field between two values, returning a FieldDiff or null when the
 * values count as equal. generateDiff chooses a scalar comparison, a custom-field collection
 * comparison, or a typed list comparison driven by the list's item type. Referenced objects are
 * compared by URI with any revision stripped. Structures are compared by a normalized map with
 * sorted keys, false booleans dropped and nested URIs stripped. Other items are compared as
 * multisets. Changed lists are reported as added and removed lists of the original elements,
 * recovered through maps from normalized key to element, and LinkedRevision entries flagged as
 * removed may then move between the two lists.
 */
package com.cydevia.platform.persistence.spi.diff;

import com.cydevia.core.util.types.NormalizeEndOfLines;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DefaultDiffGenerator implements IDiffGenerator {

    /**
     * Used to translate between URIs and object ids and to look up revisions; it is set once in
     * the constructor.
     */
    private IDataService dataService;

    public DefaultDiffGenerator(IDataService dataService) {
        this.dataService = dataService;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Collection wrapToCollectionIfNotCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection) value;
        }
        if (value == null || "".equals(value)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(value);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public IFieldDiff generateDiff(String key, IPrototype prototype, Object before, Object after) {
        boolean isCollection = before instanceof Collection || after instanceof Collection;
        if (isCollection) {
            if (!prototype.isKeyDefined(key)) {
                before = wrapToCollectionIfNotCollection(before);
                after = wrapToCollectionIfNotCollection(after);
                if (!equalsOtherCollections((Collection) before, (Collection) after)) {
                    return createCustomFieldArrayDelta(key, (Collection) before, (Collection) after);
                }
            } else {
                IListType keyType = (IListType) prototype.getKeyType(key);
                if (!equalsCollections((Collection) before, (Collection) after, keyType.getItemType())) {
                    return createArrayDelta(key, (Collection) before, (Collection) after, keyType.getItemType());
                }
            }
        } else if (!equals(before, after)) {
            return new FieldDiff(key, before, after);
        }
        return null;
    }

    /**
     * Null is treated as an empty collection. A size difference decides at once, and otherwise the
     * comparison depends on the item type.
     */
    private boolean equalsCollections(Collection o1, Collection o2, IType type) {
        Collection c1 = o1 == null ? Collections.EMPTY_LIST : o1;
        Collection c2 = o2 == null ? Collections.EMPTY_LIST : o2;
        if (c1.size() != c2.size()) {
            return false;
        }
        if (type instanceof IReferenceType) {
            return equalsPObjectCollections(c1, c2);
        } else if (type instanceof IStructType) {
            return equalsStructCollections(c1, c2);
        }
        return equalsOtherCollections(c1, c2);
    }

    @SuppressWarnings("unchecked")
    private boolean equalsOtherCollections(Collection o1, Collection o2) {
        ArrayList stack = new ArrayList(o1);
        for (Iterator iter = o2.iterator(); iter.hasNext();) {
            if (!stack.remove(iter.next())) {
                return false;
            }
        }
        if (stack.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same counting as equalsOtherCollections, but on normalized maps. Structures that
     * differ only in URI revisions, or in a false flag versus a missing one, therefore count as
     * equal.
     */
    private boolean equalsStructCollections(Collection o1, Collection o2) {
        ArrayList stack = new ArrayList(o1.size());
        for (Iterator iter = o1.iterator(); iter.hasNext();) {
            Structure element = (Structure) iter.next();
            stack.add(removeRevisionsFromStructure(element));
        }
        for (Iterator iter = o2.iterator(); iter.hasNext();) {
            Structure element = (Structure) iter.next();
            if (!stack.remove(removeRevisionsFromStructure(element))) {
                return false;
            }
        }
        if (stack.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same counting on URIs with any revision removed, so two revisions of one object
     * match.
     */
    private boolean equalsPObjectCollections(Collection o1, Collection o2) {
        ArrayList stack = new ArrayList(o1.size());
        for (Iterator iter = o1.iterator(); iter.hasNext();) {
            IPObject element = (IPObject) iter.next();
            SubterraURI uri = element.getUri();
            stack.add(getOriginalSubterraURIFromRevisionDataObjectURI(uri));
        }
        for (Iterator iter = o2.iterator(); iter.hasNext();) {
            IPObject element = (IPObject) iter.next();
            SubterraURI uri = element.getUri();
            if (!stack.remove(getOriginalSubterraURIFromRevisionDataObjectURI(uri))) {
                return false;
            }
        }
        if (stack.size() == 0) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private IFieldDiff createCustomFieldArrayDelta(String key, Collection before, Collection after) {
        List removed = new ArrayList(before);
        removed.removeAll(after);
        List added = new ArrayList(after);
        added.removeAll(before);
        return new FieldDiff(key, added, removed);
    }

    /**
     * Objects are equal if their URIs match once revisions are removed. Strings are compared after
     * NormalizeEndOfLines.normalize. Null and the empty string count as equal.
     */
    protected boolean equals(Object o1, Object o2) {

        if (o1 instanceof IPObject && o2 instanceof IPObject) {
            // compare URIs only
            SubterraURI n1 = ((IPObject) o1).getUri();
            SubterraURI n2 = ((IPObject) o2).getUri();
            n1 = getOriginalSubterraURIFromRevisionDataObjectURI(n1);
            n2 = getOriginalSubterraURIFromRevisionDataObjectURI(n2);
            return n1.equals(n2);
        }

        if (o1 instanceof String) {
            o1 = NormalizeEndOfLines.normalize((String) o1);
        }

        if (o2 instanceof String) {
            o2 = NormalizeEndOfLines.normalize((String) o2);
        }

        if ((o1 == null && o2 == null) || (o1 != null && o1.equals(o2)) ||
                (o1 == null && "".equals(o2)) || ("".equals(o1) && o2 == null)) {
            return true;
        }
        return false;
    }

    // only values different from before and after are returned
    @SuppressWarnings("unchecked")
    private IFieldDiff createArrayDelta(String key, Collection before, Collection after, IType type) {
        Map uriMapBefore = new LinkedHashMap();
        Map uriMapAfter = new LinkedHashMap();
        Collection beforeCol = before == null ? Collections.EMPTY_LIST : before;
        Collection afterCol = after == null ? Collections.EMPTY_LIST : after;

        if (type instanceof IReferenceType) {
            // The original, possibly null collections are passed here, because these helpers map
            // null to an empty list themselves.
            beforeCol = removeRevisionsFromPObjects(before, uriMapBefore);
            afterCol = removeRevisionsFromPObjects(after, uriMapAfter);
        } else if (type instanceof IStructType) {
            beforeCol = removeRevisionsFromStructures(before, uriMapBefore);
            afterCol = removeRevisionsFromStructures(after, uriMapAfter);
        }

        List removed = new ArrayList(beforeCol);
        removed.removeAll(afterCol);
        List added = new ArrayList(afterCol);
        added.removeAll(beforeCol);
        if (type instanceof IReferenceType || type instanceof IStructType) {
            // Added keys exist only on the after side and removed keys only on the before side, so
            // each lookup uses that side's map. When two elements share a key, the map holds the
            // last one.
            added = addRevisions(added, uriMapAfter);
            removed = addRevisions(removed, uriMapBefore);
        }

        swapRemovedLinkedRevisions(type, added, removed);

        if (added.size() == 0 && removed.size() == 0) {
            return null;
        }
        return new FieldDiff(key, added, removed);
    }

    /**
     * Applies only to LinkedRevision structures. An added entry whose removed flag is true moves
     * to the removed list if its revision has no entry among the removed items, and the reverse
     * holds for removed entries. Both maps are built before anything moves.
     */
    private void swapRemovedLinkedRevisions(IType type, List added, List removed) {
        if (!(type instanceof IStructType) || !"LinkedRevision".equals(((IStructType) type).getStructTypeId())) {
            return;
        }
        else {
            Map<IRevision, IStructure> addedRevisions = getRevisions(added);
            Map<IRevision, IStructure> removedRevisions = getRevisions(removed);

            // added with removed field == true should be moved to "removed" list when corresponded revision does not exists in "removed" list
            for (IRevision rev : addedRevisions.keySet()) {
                IStructure lrStruct = addedRevisions.get(rev);
                Boolean removedRevision = (Boolean) lrStruct.getValue("removed");
                // A missing removed flag counts as false, so the entry stays where it is.
                if (removedRevision != null && removedRevision && !removedRevisions.containsKey(rev)) {
                    added.remove(lrStruct);
                    removed.add(lrStruct);
                }
            }
            // removed with removed field == true should be moved to "added" list when corresponded revision does not exists in "added" list
            for (IRevision rev : removedRevisions.keySet()) {
                IStructure lrStruct = removedRevisions.get(rev);
                Boolean removedRevision = (Boolean) lrStruct.getValue("removed");
                if (removedRevision != null && removedRevision && !addedRevisions.containsKey(rev)) {
                    removed.remove(lrStruct);
                    added.add(lrStruct);
                }
            }
        }
    }

    /**
     * Keys each LinkedRevision structure by the revision resolved from its repositoryName and
     * revision values. If two structures resolve to the same revision, the later one replaces the
     * earlier.
     */
    private Map<IRevision, IStructure> getRevisions(List revisions) {
        Map<IRevision, IStructure> result = new HashMap<IRevision, IStructure>();
        for (Object lrs: revisions) {
            IStructure lrStruct = (IStructure)lrs;
            String repositoryName = (String) lrStruct.getValue("repositoryName");
            String revision = (String) lrStruct.getValue("revision");
            IRevision rev = dataService.getRevision(repositoryName, revision);
            result.put(rev, lrStruct);
        }
        return result;
    }

    /**
     * Every key must have been recorded by the matching removeRevisions call; the assert checks
     * this only when assertions are enabled.
     */
    private List addRevisions(List source, Map uriMap) {
        ArrayList result = new ArrayList(source.size());
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            Object element = uriMap.get(iter.next());
            assert element != null;
            result.add(element);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Collection removeRevisionsFromPObjects(Collection source, Map restoreMap) {
        if (source == null) {
            return Collections.EMPTY_LIST;
        }
        ArrayList result = new ArrayList(source.size());
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            IPObject element = (IPObject) iter.next();
            SubterraURI uri = getOriginalSubterraURIFromRevisionDataObjectURI(element.getUri());
            restoreMap.put(uri, element);
            result.add(uri);
        }
        return result;
    }

    @SuppressWarnings({ "unchecked" })
    private Collection removeRevisionsFromStructures(Collection source, Map restoreMap) {
        if (source == null) {
            return Collections.EMPTY_LIST;
        }
        ArrayList result = new ArrayList(source.size());
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            Structure element = (Structure) iter.next();
            Map key = removeRevisionsFromStructure(element);
            restoreMap.put(key, element);
            result.add(key);
        }
        return result;
    }

    /**
     * A URI whose local id has no revision is returned unchanged. Otherwise a cross-context id is
     * rebuilt from the same context and the revision-free local id, then turned back into a URI.
     */
    public SubterraURI getOriginalSubterraURIFromRevisionDataObjectURI(SubterraURI uri) {
        IObjectId objectId = dataService.getObjectIdForSubterraURI(uri);
        ILocalId localId = objectId.getLocalId();
        if (localId.getRevision() == null) {
            return uri;
        }
        localId = localId.removeRevision();
        objectId = ObjectId.getCrossContextObjectId(objectId.getContextId(), localId);
        return dataService.getSubterraURIForObjectId(objectId);
    }

    @NotNull
    private Map<String, Object> removeRevisionsFromStructure(@NotNull Structure map) {
        return removeRevisionsFromStructureMap(map.getRawData());
    }

    @NotNull
    private Map<String, Object> removeRevisionsFromStructureMap(@NotNull Map<String, Object> rawData) {
        List<String> keys = new ArrayList<String>(rawData.keySet());
        Collections.sort(keys);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (String rawKey : keys) {
            Object value = rawData.get(rawKey);
            if (value instanceof Boolean) {
                if (!(Boolean) value) {
                    // ignore false booleans, consider those booleans as missing values instead
                    continue;
                }
            }
            result.put(rawKey, removeRevisionsFromStructureValue(value));
        }
        return result;
    }

    @NotNull
    private Object removeRevisionsFromStructureValue(@NotNull Object value) {
        // Strips revisions from URIs and recurses into nested maps and lists; every other value is
        // returned unchanged.
        if (value instanceof SubterraURI) {
            return getOriginalSubterraURIFromRevisionDataObjectURI((SubterraURI) value);
        } else if (value instanceof Map) {
            //noinspection unchecked
            return removeRevisionsFromStructureMap((Map<String, Object>) value);
        } else if (value instanceof List) {
            //noinspection unchecked
            return removeRevisionsFromStructureList((List) value);
        } else {
            return value;
        }
    }

    @NotNull
    @SuppressWarnings({"rawtypes","unchecked"})
    private List removeRevisionsFromStructureList(@NotNull List list) {
        List result = new ArrayList();
        for (Object object : list) {
            result.add(removeRevisionsFromStructureValue(object));
        }
        return result;
    }
}
