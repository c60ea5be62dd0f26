package com.cydevia.platform.persistence.hivemind.translators.types;

import com.cydevia.platform.persistence.hivemind.translators.ITypeTranslator;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Set;

/**
 * Types parsed from configuration, turned into persistent types once the whole graph has been
 * checked.
 */
public interface ITypeData {

    /**
     * Set type translator. This translator must be used to resolve all inner types during translation.
     */
    void setTypeTranslator(ITypeTranslator translator);

    /**
     * Check the inegrity of types with this root and all inner types.
     * 
     * @param parents
     *            list of all above typed in the type dependency tree
     * @return true if this type is ok, false otherwise
     */
    boolean check(Set/* <TypeData> */parents);

    /**
     * Create persistent type instance.
     */
    IType toType();
}
