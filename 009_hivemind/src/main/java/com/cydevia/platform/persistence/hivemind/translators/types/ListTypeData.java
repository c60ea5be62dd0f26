/*
 * Describes a list type whose item type is named and resolved lazily through the translator. The
 * owning NamedTypeData supplies the list's id, which toType uses to fetch an existing list type
 * from the factory or to create one from the item type.
 */
package com.cydevia.platform.persistence.hivemind.translators.types;

import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Set;

public final class ListTypeData extends TypeData {
    private static final long serialVersionUID = 790852185359829895L;
    private NamedTypeData parent = null;
    private String itemTypeName;
    private ITypeData itemType;

    /**
     * @return the itemType resolved by name. It is used lazy strategy. See
     *         {@link #setItemTypeName(String)}.
     */
    public ITypeData resolveItemType() {
        ITypeData resolved;
        if (this.itemType != null) {
            resolved = this.itemType;
        } else {
            // Needs the translator set first. A found item type is cached; a null result is not,
            // so the lookup is repeated on the next call.
            this.itemType = resolved = this.translator.resolveType(this.itemTypeName);
        }
        return resolved;
    }

    /** {@inheritDoc} */
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj instanceof ListTypeData) {
            ListTypeData lt = (ListTypeData) obj;
            // NamedTypeData does not override equals, so two parents match only when they are the
            // same object or both null.
            return ((this.parent == null && lt.parent == null) || (this.parent != null && this.parent
                    .equals(lt.parent)))
                    && getItemTypeName().equals(lt.getItemTypeName());
        }

        return false;
    }

    /** {@inheritDoc} */
    public int hashCode() {
        // Built from the parent name and item name, which equal lists share, so the hash agrees
        // with equals.
        return this.toString().hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String name = this.parent != null ? this.parent.getName() : null;
        return "ListTypeData[name=" + name + "itemType=" + this.itemTypeName + "]";
    }

    public void setItemTypeName(String itemTypeName) {
        this.itemTypeName = itemTypeName;
    }

    public boolean check(Set parents) {
        // A list already in the chain counts as valid, which ends recursion through cycles.
        // Otherwise the item type must resolve and pass its check with the same chain.
        if (!parents.add(this)) {
            return true;
        }
        ITypeData type = resolveItemType();
        if (type == null || !type.check(parents)) {
            return false;
        }
        return true;
    }

    public String getItemTypeName() {
        return itemTypeName;
    }

    /**
     * @param parent
     *            the parent to set
     */
    public void setParent(NamedTypeData parent) {
        this.parent = parent;
    }

    /**
     * @see com.cydevia.platform.persistence.hivemind.translators.types.ITypeData#toType()
     */
    public IType toType() {
        if (this.parent == null) {
            throw new IllegalStateException("The parent attribute was not set, " + this.toString());
        }
        String id = this.parent.getName();
        // The parent name is the factory id. For example, 'stringList' is looked up first and is
        // created with the primitive 'string' item type only if absent.
        IListType listType = TypeFactory.getInstance().getListType(id);
        if (listType == null) {
            listType = TypeFactory.getInstance().getListType(id, resolveItemType().toType());
        }
        return (IType) listType;

    }
}
