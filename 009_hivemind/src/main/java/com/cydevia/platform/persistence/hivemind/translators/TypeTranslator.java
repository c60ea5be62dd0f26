/*
 * Resolves type names from configuration into persistent types. setTypes registers named
 * definitions in a shared map and wires each one to this translator, so nested names resolve
 * through resolveType; any definition that fails its check is dropped again. A name missing from
 * the map is built on the fly from its suffix and cached if it is valid. translate resolves the
 * name, converts it with toType and fails on unknown names.
 */
package com.cydevia.platform.persistence.hivemind.translators;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.hivemind.translators.types.EnumTypeData;
import com.cydevia.platform.persistence.hivemind.translators.types.ITypeData;
import com.cydevia.platform.persistence.hivemind.translators.types.ListTypeData;
import com.cydevia.platform.persistence.hivemind.translators.types.NamedTypeData;
import com.cydevia.platform.persistence.hivemind.translators.types.PrimitiveTypeData;
import com.cydevia.platform.persistence.hivemind.translators.types.ReferenceTypeData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Location;
import org.apache.hivemind.internal.Module;

public class TypeTranslator implements ITypeTranslator {

    /**
     * Registry from name to NamedTypeData. Every access locks on this map, and lookups made during
     * a check re-enter the lock in the same thread.
     */
    private Map/* <String, NamedTypeData> */types = new HashMap();

    @SuppressWarnings("unchecked")
    public Object translate(Module contributingModule, Class propertyType, String inputValue, Location location) {
        ITypeData type = resolveType(inputValue);
        // Unknown names become an ApplicationRuntimeException carrying the configuration location.
        // These include names with no recognised suffix and names that fail their check.
        if (type == null) {
            throw new ApplicationRuntimeException("Undefined type " + inputValue, location, null);
        }
        return type.toType();
    }

    @SuppressWarnings("unchecked")
    public void setTypes(Map /* <String, NamedTypeData> */types) {
        // The translator must be set on every definition before any check, because list and struct
        // checks resolve their inner names through it.
        Map testTypes = new HashMap(types);
        Iterator iter = testTypes.values().iterator();
        while (iter.hasNext()) {
            NamedTypeData type = (NamedTypeData) iter.next();
            type.getType().setTypeTranslator(this);
        }
        // adding types to map + consystenc test
        synchronized (this.types) {
            // All new entries are registered before checking, so definitions in the same batch can
            // refer to each other.
            this.types.putAll(testTypes);
            checkTypeConsistency(testTypes);
        }
    }

    @SuppressWarnings("unchecked")
    private void checkTypeConsistency(Map testTypes) {
        Set typeEntries = testTypes.entrySet();
        Set badTypes = new HashSet();
        Iterator iter = typeEntries.iterator();
        while (iter.hasNext()) {
            Map.Entry typeEntry = (Map.Entry) iter.next();
            NamedTypeData namedTypeData = (NamedTypeData) typeEntry.getValue();
            ITypeData type = namedTypeData.getType();
            // Each definition starts with an empty parent chain, so the verdict on one type does
            // not depend on the others.
            if (!type.check(new HashSet())) {
                badTypes.add(typeEntry.getKey());
                Logger.getLogger(this).error(
                        "Incorrect type " + namedTypeData.getName()
                                + ". The possible causes: "
                                + "it contain references on unresolvable type or on youself");
            }
        }
        // Removal is by key, so a failing name leaves the registry entirely, even if an earlier
        // call had registered it.
        this.types.keySet().removeAll(badTypes);
    }

    @SuppressWarnings("unchecked")
    public ITypeData resolveType(String typeName) {
        NamedTypeData namedType;
        synchronized (this.types) {
            namedType = (NamedTypeData) this.types.get(typeName);
        }
        if (namedType == null) {
            // try to resove 'magic' type
            namedType = resolveTypeFromMagicName(typeName);
        }
        return namedType != null ? namedType.getType() : null;
    }

    private NamedTypeData resolveTypeFromMagicName(String typeName) {
        ITypeData type = null;
        NamedTypeData namedTypeData = new NamedTypeData();
        namedTypeData.setName(typeName);

        // Suffixes are tested in this order and only the last one is stripped. For example,
        // 'stringList' becomes a list of 'string', while 'stringRefList' becomes a list whose item
        // name 'stringRef' is resolved again as a reference to prototype 'string'.
        if (typeName.endsWith(ITypeTranslator.LIST_POSTFIX)) {
            ListTypeData listType = new ListTypeData();
            listType.setItemTypeName(typeName.substring(0, typeName.length()
                    - ITypeTranslator.LIST_POSTFIX.length()));
            // Only lists get the parent, because ListTypeData.toType uses its name as the factory
            // id.
            listType.setParent(namedTypeData);
            type = listType;
        } else if (typeName.endsWith(ITypeTranslator.REF_POSTFIX)) {
            ReferenceTypeData refType = new ReferenceTypeData();
            refType.setPrototype(typeName.substring(0, typeName.length()
                    - ITypeTranslator.REF_POSTFIX.length()));
            type = refType;
        } else if (typeName.endsWith(ITypeTranslator.ENUM_POSTFIX)) {
            EnumTypeData enumType = new EnumTypeData();
            enumType.setEnumId(typeName.substring(0, typeName.length()
                    - ITypeTranslator.ENUM_POSTFIX.length()));
            type = enumType;
        } else if (typeName.endsWith(ITypeTranslator.PROTOTYPE_POSTFIX)) {
            PrimitiveTypeData protoType = new PrimitiveTypeData();
            protoType.setTypeName(typeName.substring(0, typeName.length()
                    - ITypeTranslator.PROTOTYPE_POSTFIX.length()));
            type = protoType;
        }

        if (type != null) {
            boolean typeok = false;
            try {

                type.setTypeTranslator(this);
                namedTypeData.setType(type);

                synchronized (this.types) {
                    // Registered before the check, so a lookup of the same name during its own
                    // check finds this entry instead of building another one.
                    this.types.put(namedTypeData.getName(), namedTypeData);
                }
                if (!type.check(new HashSet())) {
                    Logger
                            .getLogger(this)
                            .error(
                                    "Incorrect type "
                                            + typeName
                                            + ". The possible causes: "
                                            + "it contain references on unresolvable type or on youself");
                    return null;
                }
                typeok = true;
                return namedTypeData;
            } finally {
                // Removes the entry whenever the check fails or an exception escapes, so only
                // checked types stay in the map.
                if (!typeok) {
                    // type not ok, we remove type to be clean
                    synchronized (this.types) {
                        this.types.remove(namedTypeData.getName());
                    }
                }
            }
        }
        // Names with none of the four suffixes resolve to null.
        return null;
    }

}
