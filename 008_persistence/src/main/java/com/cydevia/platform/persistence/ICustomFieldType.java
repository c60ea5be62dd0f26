package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes one custom field type offered for a prototype. Only the name is guaranteed non-null;
 * the id, type and prototype may each be null.
 */
public interface ICustomFieldType
{
    /**
     * The id of this type, may be null if name was used to create the type.
     * @return the type id
     * @see ICustomFieldsService#getCustomFieldTypesFor(String)
     */
    @Nullable
    public String getTypeId();
    
    /**
     * Resolved data type for this custom field type. It is nullable like the id, so callers must
     * check it before use.
     */
    @Nullable
    public IType getType();
    
    /**
     * A prototype for the type. No instance modifications must be made from this
     * prototype, it should be regarded as immutable.
     * @return the prototype
     */
    @Nullable
    public String getPrototype();
    
    /**
     * The name of the custom type, for instance: "Commit Information".
     * @return the name
     */
    @NotNull
    public String getName();
}
