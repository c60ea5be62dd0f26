/*
 * Describes a primitive type by name, and toType fetches that type from the type factory. Equality
 * and hash use typeName, which must therefore be set before either is called.
 */
package com.cydevia.platform.persistence.hivemind.translators.types;

import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Set;

/**
 * Class for handling primitive types
 */
public final class PrimitiveTypeData extends TypeData {
    private static final long serialVersionUID = -4882190023570317067L;
    private String typeName;

    /**
     * @return the typeName
     */
    public String getTypeName() {
        return this.typeName;
    }

    /** {@inheritDoc} */
    public boolean equals(Object obj) {
        if (obj instanceof PrimitiveTypeData) {
            PrimitiveTypeData pt = (PrimitiveTypeData) obj;
            return getTypeName().equals(pt.getTypeName());
        }
        return false;
    }

    /** {@inheritDoc} */
    public int hashCode() {
        return this.typeName.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "PrimitiveTypeData[typeName=" + getTypeName() + "]";
    }

    /**
     * @param typeName
     *            the typeName to set
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean check(Set parents) {
        // Fails only when a primitive with the same typeName is already in the parent chain.
        return parents.add(this);
    }

    /**
     * @see com.cydevia.platform.persistence.hivemind.translators.types.ITypeData#toType()
     */
    public IType toType() {
        // For a name resolved by suffix, such as 'fooProto', typeName is 'foo'.
        return TypeFactory.getInstance().getPrimitiveType(this.typeName);
    }
}
