package com.cydevia.subterra.index.ext;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads values of objects along feature paths such as "author.name": each step reads a key of an
 * object (following references through the accessor) or of a structure; lists give one value per
 * item.
 */
public final class DataObjectIndexUtils
{
    private DataObjectIndexUtils()
    {
    }

    /**
     * @param isCustom whether the first key is a custom field
     * @return the values at the end of the path, nulls left out
     */
    @NotNull
    public static Collection<Object> getFeatureValueAsObject(@NotNull IDataObject dao, @NotNull String featurePath, boolean isCustom,
            @Nullable IObjectAccessor accessor)
    {
        String[] steps = featurePath.split("\\.");
        List<Object> current = new ArrayList<>();
        add(isCustom ? dao.getCustomValue(steps[0]) : dao.getValue(steps[0]), current);
        for (int i = 1; i < steps.length; i++)
        {
            List<Object> next = new ArrayList<>();
            for (Object value : current)
            {
                if (value instanceof Map)
                {
                    add(((Map<?, ?>) value).get(steps[i]), next);
                }
                else if (value instanceof SubterraURI && accessor != null)
                {
                    IDataObject target = accessor.getObject((SubterraURI) value);
                    if (target != null)
                    {
                        Object v = target.getValue(steps[i]);
                        add(v != null ? v : target.getCustomValue(steps[i]), next);
                    }
                }
                else if (value instanceof IDataObject)
                {
                    add(((IDataObject) value).getValue(steps[i]), next);
                }
            }
            current = next;
        }
        return current;
    }

    private static void add(@Nullable Object value, @NotNull List<Object> values)
    {
        if (value instanceof Collection)
        {
            for (Object item : (Collection<?>) value)
            {
                add(item, values);
            }
        }
        else if (value != null)
        {
            values.add(value);
        }
    }
}
