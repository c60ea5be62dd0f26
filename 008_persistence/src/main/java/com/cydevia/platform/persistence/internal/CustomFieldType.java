/*
 * Field-type descriptor with final fields that pairs a name with an optional type id; the type is
 * resolved once at construction through the TypeMaper singleton, and identity rests on the name
 * alone.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.ICustomFieldType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.TypeMaper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldType implements ICustomFieldType {
    @NotNull private final String name;
    @Nullable private final String typeId;
    @Nullable private final IType type;
    
    public CustomFieldType(@NotNull String name, @Nullable String typeId) {
        this.name = name;
        this.typeId = typeId;
        // Without a type id no lookup is made and the type stays null.
        if (typeId != null) {
            this.type = TypeMaper.getInstance().getType(typeId);
        } else {
            this.type = null;
        }
    }
    
    @Override
    @NotNull public String getName() {
        return this.name;
    }

    @Override
    @Nullable public IType getType() {
        return this.type;
    }

    @Override
    @Nullable public String getPrototype() {
        return null;
    }

    @Override
    @Nullable public String getTypeId() {
        return this.typeId;
    }

    /**
     * Equality and hash code use only the name, so two instances with the same name but different
     * type ids are equal and collide in sets.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if(object instanceof CustomFieldType && ((CustomFieldType)object).name.equals(this.name)) {
            return true;
        }
        return false;
    }
}
