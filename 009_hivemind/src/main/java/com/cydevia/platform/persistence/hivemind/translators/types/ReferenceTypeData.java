/*
 * Describes a reference type by prototype name; toType asks the type factory for a reference type
 * to that prototype, e.g. 'fooRef' gives prototype 'foo'.
 */
package com.cydevia.platform.persistence.hivemind.translators.types;

import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Set;

/**
 * Class for handling refernece type
 */
public class ReferenceTypeData extends TypeData {
    private static final long serialVersionUID = 2L;
    private String prototype;

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "ReferenceTypeData[" + getPrototype() + "]";
    }

    /**
     * @return the prototype
     */
    public String getPrototype() {
        return prototype;
    }

    /**
     * @param prototype
     *            the prototype to set
     */
    public void setPrototype(String prototype) {
        this.prototype = prototype;
    }

    @SuppressWarnings("unchecked")
    public boolean check(Set parents) {
        // Neither this class nor TypeData overrides equals, so this fails only when this very
        // instance is already in the chain.
        return parents.add(this);
    }

    /**
     * @see com.cydevia.platform.persistence.hivemind.translators.types.ITypeData#toType()
     */
    public IType toType() {
        return TypeFactory.getInstance().getReferenceType(this.prototype);
    }
}
