/*
 * Turns a date-valued feature of a data object into one index term in fixed-width yyyyMMddHHmmss
 * form, so that comparing terms as strings follows chronological order; any other value yields no
 * terms.
 */
package com.cydevia.platform.persistence.spi.index;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DateSortingFunction implements IIndexingFunction {
	
    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMddHHmmss"));

    public DateSortingFunction() {
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject data,
            @NotNull String feature, @NotNull IFieldAttributes attributes) {
        // The feature name set in the attributes takes precedence over the feature argument.
        final String featureName = attributes.getFeatureName() != null ? attributes.getFeatureName() : feature;
        final Object value = data.getValue(featureName);
        if (value instanceof Date) {
            return new String[] {
                DATE_FORMAT.format((Date)value)
            };
        }
        // An absent (null) or non-Date value produces an empty array rather than null.
        return new String[] {};
    }

}
