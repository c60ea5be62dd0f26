/*
 * Marks a HiveMind schema translator type and adds no methods.
 */
package com.cydevia.platform.persistence.hivemind.translators;

import org.apache.hivemind.schema.Translator;

public interface IPrototypeTranslator extends Translator {

}
