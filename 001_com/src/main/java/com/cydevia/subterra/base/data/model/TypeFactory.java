package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.model.internal.EnumType;
import com.cydevia.subterra.base.data.model.internal.ListType;
import com.cydevia.subterra.base.data.model.internal.PrimitiveType;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;
import com.cydevia.subterra.base.data.model.internal.StructType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands out the canonical instance of each type: asking twice for the same type id gives the same
 * object. List and struct types are registered under their id by the first request that defines
 * them; later definitions of an existing id get the registered type.
 */
public final class TypeFactory
{
    private static final TypeFactory INSTANCE = new TypeFactory();

    private final Map<String, IPrimitiveType> primitives = new HashMap<>();
    private final Map<String, IReferenceType> references = new HashMap<>();
    private final Map<String, IEnumType> enums = new HashMap<>();
    private final Map<String, IListType> lists = new HashMap<>();
    private final Map<String, IStructType> structs = new HashMap<>();

    private TypeFactory()
    {
    }

    @NotNull
    public static TypeFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * The primitive type named by the class name.
     */
    @NotNull
    public IPrimitiveType getPrimitiveType(@NotNull Class<?> clazz)
    {
        return getPrimitiveType(clazz.getName());
    }

    @NotNull
    public IPrimitiveType getPrimitiveType(@NotNull String typeName)
    {
        return getPrimitiveType(typeName, null);
    }

    @NotNull
    public synchronized IPrimitiveType getPrimitiveType(@NotNull String typeName, @Nullable String subtype)
    {
        String id = subtype == null ? typeName : typeName + '/' + subtype;
        return primitives.computeIfAbsent(id, key -> new PrimitiveType(typeName, subtype));
    }

    @NotNull
    public synchronized IReferenceType getReferenceType(@NotNull String prototype)
    {
        return references.computeIfAbsent(prototype, ReferenceType::new);
    }

    @NotNull
    public synchronized IEnumType getEnumType(@NotNull String enumerationId)
    {
        return enums.computeIfAbsent(enumerationId, EnumType::new);
    }

    /**
     * The registered list type, or null when no list type of this id was defined yet.
     */
    @Nullable
    public synchronized IListType getListType(@NotNull String listTypeId)
    {
        return lists.get(listTypeId);
    }

    /**
     * The registered list type of this id; the first call defines it with the given item type.
     */
    @NotNull
    public synchronized IListType getListType(@NotNull String listTypeId, @NotNull IType itemType)
    {
        return lists.computeIfAbsent(listTypeId, id -> new ListType(id, itemType));
    }

    /**
     * The registered struct type, or null when no struct type of this id was defined yet.
     */
    @Nullable
    public synchronized IStructType getStructType(@NotNull String structTypeId)
    {
        return structs.get(structTypeId);
    }

    @NotNull
    public IStructType getStructType(@NotNull String structTypeId, @NotNull Map<String, IType> keys)
    {
        return getStructType(structTypeId, keys, null);
    }

    /**
     * The registered struct type of this id; the first call defines it with the given key map,
     * which the type keeps (not a copy), and serializer.
     */
    @NotNull
    public synchronized IStructType getStructType(@NotNull String structTypeId, @NotNull Map<String, IType> keys,
            @Nullable IStructValueSerializer serializer)
    {
        return structs.computeIfAbsent(structTypeId, id -> new StructType(id, keys, serializer));
    }

    /**
     * True for the primitive type of java.lang.Boolean, whatever its subtype.
     */
    public boolean isBoolean(@Nullable IType type)
    {
        return type instanceof IPrimitiveType && Boolean.class.getName().equals(((IPrimitiveType) type).getTypeName());
    }
}
