/*
 * Base for enumerations whose options come from objects of type T in a context. Subclasses supply
 * the object list, lookup by option id, the id of an object and the conversion to an option.
 * wrapOption turns an id into an option. It falls back to a phantom option when the object is
 * missing or is an unresolvable IPObject, and inside a sorting-function context it returns a
 * phantom without any lookup. getAvailableOptions converts each non-null, resolvable object and
 * keeps the caller's current value in the list even when no object matches it. Persistent objects
 * are forgotten once converted.
 */
package com.cydevia.platform.persistence.internal.spi;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.internal.SortingFunctionContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumeration;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class InternalObjectEnumeration<T> extends AbstractObjectEnumeration {
    @NotNull
    protected IContextId context;
    @NotNull
    private Class<T> clazz;

    public InternalObjectEnumeration(@Nullable String enumId, @NotNull IContextId context, @NotNull Class<T> clazz) {
        super(enumId);
        this.context = context;
        this.clazz = clazz;
    }

    @Override
    public IEnumOption wrapOption(String optionId, Object controlValue) {
        // During sorting only a phantom option is built from the ids, and getObject is not called.
        if (SortingFunctionContext.isIn())
            return createPhantomOption(getEnumId(), optionId);
        else
            return wrapOption(optionId);
    }

    @Override
    public IEnumOption wrapOption(String optionId, IPObject pobject) {
        // The given pobject is ignored, and the option is looked up by id alone.
        return wrapOption(optionId);
    }

    @Override
    public List getAvailableOptions(Object controlValue) {
        // With no current value, the list holds only the converted objects.
        return getAvailableOptions(controlValue, null);
    }

    @Override
    public List getAvailableOptions(Object controlValue, IEnumOption currentValue) {
        List<IEnumOption> options = new ArrayList<>();
        List<T> objects = getObjects();

        boolean currentPresent = false;
        for (T object : objects) {
            if (object == null)
                continue;

            // The current value counts as present only when a resolvable object has its id. A
            // match on an unresolvable object still leads to the current value being appended.
            if (currentValue != null && getObjectId(object).equals(currentValue.getId())
                    && !(object instanceof IPObject && ((IPObject) object).isUnresolvable())) {
                currentPresent = true;
            }

            if (object instanceof IPObject) {
                IPObject pObject = (IPObject) object;
                if (!pObject.isUnresolvable()) {
                    options.add(convert(object));
                    // forget is called only after convert, so conversion still sees the loaded
                    // object.
                    pObject.forget();
                }
            }
            else {
                options.add(convert(object));
            }

        }
        // The current value is appended last. For example, objects X and Y with current Z give [X,
        // Y, Z].
        if (!currentPresent && currentValue != null)
            options.add(currentValue);

        return options;
    }

    @Override
    public IEnumOption wrapOption(String optionId) {
        // A null id is rejected before any lookup.
        if (optionId == null)
            throw new IllegalArgumentException();

        T object = getObject(optionId);

        if (object == null) {
            return createPhantomOption(getEnumId(), optionId);
        }
        if (object instanceof IPObject) {
            IPObject pObject = (IPObject) object;

            if (pObject.isUnresolvable())
                return createPhantomOption(getEnumId(), optionId);

            IEnumOption converted = convert(object);
            pObject.forget();
            return converted;
        }
        else {
            return convert(object);
        }
    }

    @Override
    @NotNull
    public IEnumOption wrapObject(@NotNull IPObject object) {
        // The unchecked cast is guarded by this runtime check against clazz, and any other class
        // throws.
        if (clazz.isAssignableFrom(object.getClass())) {
            return convert((T) object);
        }
        throw new IllegalArgumentException();
    }

    @NotNull
    protected abstract List<T> getObjects();

    @Nullable
    protected abstract T getObject(@NotNull String optionId);

    @NotNull
    protected abstract String getObjectId(@NotNull T object);

    @NotNull
    protected abstract IEnumOption convert(@NotNull T object);
}
