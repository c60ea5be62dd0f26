/*
 * Describes a struct type as an ordered map from field key to field data, plus an optional value
 * serializer. check validates the type of every field. toType creates the struct in the type
 * factory under the owning NamedTypeData's name and then fills in each field's type.
 */
package com.cydevia.platform.persistence.hivemind.translators.types;

import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IStructValueSerializer;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class StructTypeData extends TypeData {

    private NamedTypeData parent = null;
    /**
     * Keeps fields in insertion order; adding a second field with the same key replaces the first.
     */
    private final Map keys2Fields = new LinkedHashMap();
    private IStructValueSerializer serializer = null;

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String name = this.parent != null ? this.parent.getName() : null;
        return "StructTypeData[" + "name=" + name + "keys=" + this.keys2Fields + "]";
    }

    public void addField(FieldData fieldData) {
        assert fieldData.getKey() != null;
        this.keys2Fields.put(fieldData.getKey(), fieldData);
    }

    public boolean check(Set parents) {
        if (!parents.add(this)) {
            // A struct already in the chain counts as valid, which ends recursion when a field
            // leads back to it.
            return true;
        }
        Collection fields = this.keys2Fields.values();
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            FieldData fieldData = (FieldData) iter.next();
            ITypeData type = fieldData.getType(this.translator);
            // Each field is checked with its own copy of the chain, so sibling fields do not see
            // each other. For example, two fields of primitive 'string' both pass, whereas with a
            // shared set the second add would fail.
            if (type == null || !type.check(new HashSet(parents))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param parent
     *            the parent to set
     */
    public void setParent(NamedTypeData parent) {
        this.parent = parent;
    }

    /**
     * @param serializer
     *            the serializer to set
     */
    public void setSerializer(IStructValueSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * @see com.cydevia.platform.persistence.hivemind.translators.types.ITypeData#toType()
     */
    public IType toType() {
        if (this.parent == null) {
            throw new IllegalStateException("The parent attribute was not set, " + this.toString());
        }
        String id = this.parent.getName();
        IStructType structType = TypeFactory.getInstance().getStructType(id);
        if (structType == null) {
            // The key map is handed to the factory while still empty and is filled afterwards, in
            // field order, with the toType result of each field's type.
            Map keys = new LinkedHashMap(this.keys2Fields.size());
            structType = TypeFactory.getInstance().getStructType(id, keys, this.serializer);
            for (Iterator iter = this.keys2Fields.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                keys.put(entry.getKey(), ((FieldData) entry.getValue()).getType(this.translator)
                        .toType());
            }
        }
        return (IType) structType;
    }

}
