/*
 * Flattens a value into index strings by a recursive walk that appends to one list. Collections
 * and maps are entered item by item. Each other value gives one string, chosen by the first
 * matching runtime class; the type argument is not read.
 */
package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.IIndexStringConvertor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The index strings of the plain value types: dates as fixed-width digits (so that string order
 * is time order and ranges work), rich text as its plain text, references as their URI, lists
 * and structures as the strings of their items.
 */
public class DefaultStringValuesConvertor implements IIndexStringConvertor
{
    /**
     * Dates without time: year, month, day.
     */
    public static final DateFormat DATE_ONLY_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd"));

    /**
     * Dates with time, down to the second.
     */
    public static final DateFormat DATE_TIME_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMddHHmmss"));

    /**
     * Time of day on the 24-hour clock, so every time gives six digits and string order matches
     * time order.
     */
    private static final DateFormat TIME_ONLY_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("HHmmss"));

    @Override
    @NotNull
    public String[] toIndexStrings(@Nullable Object value, @Nullable IType type)
    {
        List<String> result = new ArrayList<>();
        collect(value, result);
        return result.toArray(new String[0]);
    }

    private void collect(@Nullable Object value, @NotNull List<String> result)
    {
        // Null values, and null items inside lists or maps, add nothing, so a null value gives an
        // empty array.
        if (value == null)
        {
            return;
        }
        if (value instanceof Collection)
        {
            for (Object item : (Collection<?>) value)
            {
                collect(item, result);
            }
        }
        else if (value instanceof Map)
        {
            // Only the map's values are indexed; its keys are dropped.
            for (Object item : ((Map<?, ?>) value).values())
            {
                collect(item, result);
            }
        }
        else if (value instanceof Date)
        {
            // Gives 14 digits; milliseconds are dropped, so two times within the same second give
            // the same string.
            result.add(DATE_TIME_FORMAT.format((Date) value));
        }
        else if (value instanceof DateOnly)
        {
            result.add(DATE_ONLY_FORMAT.format(((DateOnly) value).getDate()));
        }
        else if (value instanceof TimeOnly)
        {
            result.add(TIME_ONLY_FORMAT.format(((TimeOnly) value).getDate()));
        }
        else if (value instanceof Text)
        {
            Text text = (Text) value;
            // HTML text is indexed as its plain-text conversion; other text is indexed as its
            // content unchanged.
            result.add(text.isHTML() ? text.convertToPlainText().getContent() : text.getContent());
        }
        else if (value instanceof Currency)
        {
            // toPlainString never uses exponent notation, so an amount of 1E+3 is indexed as
            // "1000".
            result.add(((Currency) value).getValue().toPlainString());
        }
        else if (value instanceof DurationTime)
        {
            // A duration is indexed only by the number getHours returns.
            result.add(String.valueOf(((DurationTime) value).getHours()));
        }
        else if (value instanceof ILocation)
        {
            result.add(((ILocation) value).serialize());
        }
        else
        {
            // Any other class, such as a string or a number, falls back to its toString.
            result.add(value.toString());
        }
    }
}
