package com.cydevia.platform.persistence.hivemind.translators;

import com.cydevia.platform.persistence.hivemind.translators.types.ITypeData;

import org.apache.hivemind.schema.Translator;

public interface ITypeTranslator extends Translator {

    /**
     * Suffixes tried by resolveType on ids not found by name. For example, "FooList" is a list
     * with item type "Foo".
     */
    public static final String LIST_POSTFIX = "List";

    public static final String REF_POSTFIX = "Ref";

    public static final String ENUM_POSTFIX = "Enum";

    public static final String PROTOTYPE_POSTFIX = "Proto";

    /**
     * Resolve type by id.
     * 
     * @param typeId
     *            id of the type. It can be a dinamic identifier ending with one of the postfixes.
     * @return the type data or null if type cannot be resolved.
     */
    ITypeData resolveType(String typeId);
}
