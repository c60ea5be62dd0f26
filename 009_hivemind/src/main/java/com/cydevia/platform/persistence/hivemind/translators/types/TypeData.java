/*
 * Base for type descriptions; holds the translator that subclasses use to resolve inner type
 * names.
 */
package com.cydevia.platform.persistence.hivemind.translators.types;

import com.cydevia.platform.persistence.hivemind.translators.ITypeTranslator;

public abstract class TypeData implements ITypeData {

    ITypeTranslator translator;

    public void setTypeTranslator(ITypeTranslator translator) {
        this.translator = translator;
    }

}
