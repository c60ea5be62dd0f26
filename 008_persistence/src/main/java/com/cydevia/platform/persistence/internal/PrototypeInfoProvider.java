/*
 * Answers whether a prototype exists and which container annotation it carries, by looking names
 * up in the injected prototype service.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.internal.IPrototypeInfoProvider;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.model.IPrototype;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrototypeInfoProvider implements IPrototypeInfoProvider {

    /**
     * Must be set through setPrototypeService before exists or getContainer is called; until then
     * both throw NullPointerException.
     */
    private IPrototypeService prototypeService;

    public void setPrototypeService(@NotNull IPrototypeService prototypeService) {
        this.prototypeService = prototypeService;
    }

    /**
     * True exactly when the service returns a non-null prototype for the name.
     */
    public boolean exists(@NotNull String prototypeName) {
        if (prototypeService.getPrototype(prototypeName) != null) {
            return true;
        }
        return false;
    }

    @Nullable
    public String getContainer(@NotNull String prototypeName) {
        IPrototype prototype = prototypeService.getPrototype(prototypeName);
        // An unknown name is an error here, whereas exists simply returns false.
        if (prototype == null) {
            throw new IllegalArgumentException("prototypeName does not exist: " + prototypeName);
        }

        return prototype.getAnnotationValue("com.cydevia.platform.persistence.container");
    }

}
