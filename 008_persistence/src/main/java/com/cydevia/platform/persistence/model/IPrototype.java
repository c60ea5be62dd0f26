package com.cydevia.platform.persistence.model;

import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a kind of persistent object: its keys with their types and flags, its annotations and
 * its supertypes, whose keys and annotations it inherits.
 */
public interface IPrototype extends IPObject
{
    /**
     * @return the name of the prototype
     */
    String getName();

    /**
     * @return the localized label of the prototype, or its name
     */
    @NotNull
    String getLabel();

    /**
     * @return the direct supertypes
     */
    Collection<IPrototype> getSupertypes();

    /**
     * @return the names of all keys, own and inherited
     */
    Collection<String> getKeyNames();

    /**
     * @return the names of the keys this prototype defines itself
     */
    Collection<String> getNonInheritedKeyNames();

    /**
     * @return true if this prototype or a supertype defines the key
     */
    boolean isKeyDefined(String key);

    /**
     * @return the type of the key, or of a path such as "keys.LIST.name"; null if not defined
     */
    IType getKeyType(String key);

    boolean isKeyReadOnly(String key);

    boolean isKeyRequired(String key);

    /**
     * @return false if values of the key must not be cached
     */
    boolean canKeyBeCached(String key);

    /**
     * @return the prototype in the hierarchy that defines the key itself
     */
    IPrototype getPrototypeDefiningKey(String key);

    /**
     * @return true if objects of this prototype may hold custom fields
     */
    boolean allowsCustomFields();

    /**
     * @return true if every object of this prototype is read only
     */
    boolean isEachInstanceReadOnly();

    /**
     * @return true if objects of this prototype are versioned
     */
    boolean isVersioned();

    /**
     * @return the names of all annotations, own and inherited
     */
    Collection<String> getAnnotationKeys();

    /**
     * @return all values of the annotation, those of the supertypes first
     */
    Collection<String> getAnnotationValues(String key);

    /**
     * @return the first value of the annotation, or null
     */
    String getAnnotationValue(String key);
}
