/*
 * Describes an enumeration type by its id; toType asks the type factory for the enum with that id.
 */
package com.cydevia.platform.persistence.hivemind.translators.types;

import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Set;

public class EnumTypeData extends TypeData {

    private String enumId;

    @SuppressWarnings("unchecked")
    public boolean check(Set parents) {
        // Fails only when an enum with the same id is already in the parent chain, since equality
        // is by enumId.
        return parents.add(this);
    }

    /**
     * @see com.cydevia.platform.persistence.hivemind.translators.types.ITypeData#toType()
     */
    public IType toType() {
        return TypeFactory.getInstance().getEnumType(this.enumId);
    }

    public String getEnumId() {
        return enumId;
    }

    public void setEnumId(String enumId) {
        this.enumId = enumId;
    }

    public int hashCode() {
        // A null enumId hashes to 0 and equals only another null id, which keeps equals and
        // hashCode consistent.
        return this.enumId == null ? 0 : this.enumId.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj instanceof EnumTypeData) {
            EnumTypeData other = (EnumTypeData) obj;
            if (this.enumId == null) {
                if (other.enumId == null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return this.enumId.equals(other.enumId);
            }
        }
        return false;
    }

    public String toString() {
        return "EnumTypeData[enum-id=" + this.enumId + "]";
    }

}
