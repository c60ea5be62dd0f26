/*
 * Turns a configuration string into a prototype by passing it unchanged to the injected prototype
 * service; the module, property type and location are ignored.
 */
package com.cydevia.platform.persistence.hivemind.translators;

import com.cydevia.platform.persistence.IPrototypeService;

import org.apache.hivemind.Location;
import org.apache.hivemind.internal.Module;

public class PrototypeTranslator implements IPrototypeTranslator {

    private IPrototypeService prototypeService;

    @SuppressWarnings("unchecked")
    public Object translate(Module contributingModule, Class propertyType, String inputValue, Location location) {
        return prototypeService.getPrototype(inputValue);
    }

    @SuppressWarnings("unused")
    public void setPrototypeService(IPrototypeService prototypeService) {
        // Must be called before translate.
        this.prototypeService = prototypeService;
    }
}
