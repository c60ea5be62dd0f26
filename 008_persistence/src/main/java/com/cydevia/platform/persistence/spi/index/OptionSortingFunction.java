/*
 * Builds sort keys for enumeration-valued features: each option becomes its six-digit sequence
 * number, an underscore and the option text, so string order follows the enumeration's order.
 * getIndexingData looks up the enumeration by prototype name, feature name and the object's
 * context id through the two services, which must be set before the first call.
 * getSimpleIndexingData wraps each option and builds its key.
 */
package com.cydevia.platform.persistence.spi.index;

import com.cydevia.core.util.types.ThreadSafeNumberFormatWrapper;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.internal.SortingFunctionContext;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

public class OptionSortingFunction implements IIndexingFunction
{
    // Format for ordinal number
    @NotNull private static final NumberFormat NUMBER_FORMAT = new ThreadSafeNumberFormatWrapper(new DecimalFormat("000000"));

    private IDataService dataService;
    private IPrototypeService prototypeService;

    public OptionSortingFunction()
    {
    }

    public void setDataService(final IDataService dataService)
    {
        this.dataService = dataService;
    }

    public void setPrototypeService(final IPrototypeService prototypeService)
    {
        this.prototypeService = prototypeService;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject data, @NotNull final String feature, @NotNull final IFieldAttributes attributes)
    {

        // As with dates, a feature name from the attributes overrides the feature argument.
        final String featureName = attributes.getFeatureName() != null ? attributes.getFeatureName() : feature;
        final Object value = data.getValue(featureName);

        IObjectId objectId = dataService.getObjectIdForSubterraURI(data.getId());

        IPrototype prototype = prototypeService.getPrototype(data.getPrototype());
        IEnumeration enumeration = dataService.getEnumerationForKey(prototype.getName(), featureName, objectId.getContextId());

        // A multi-valued feature yields one key per option, sorted so the terms come out in
        // enumeration order.
        if (value instanceof Collection<?>)
        { // Multi-Enum
            Collection<String> simpleValues = (Collection<String>)value;
            List<String> toSort = new ArrayList<String>(simpleValues.size());
            for (String option : simpleValues)
            {
                toSort.add(getSimpleIndexingData(option, enumeration, data));
            }
            Collections.sort(toSort);
            return toSort.toArray(new String[toSort.size()]);
        }
        else
        { // Simple enum
            // Any non-collection value is treated as a single option string.
            String option = (String)value;
            return new String[] {
                getSimpleIndexingData(option, enumeration, data)
            };
        }

    }

    @SneakyThrows
    public static String getSimpleIndexingData(String option, IEnumeration enumeration, IDataObject data)
    {
        final IEnumOption enumOption;
        // The context is open only around wrapOption and closed by try-with-resources;
        // @SneakyThrows lets checked exceptions from it pass without being declared.
        try (final SortingFunctionContext sortingConfig = new SortingFunctionContext())
        {
            // Try to obtain dependencies for control-controlled enumeration
            Object controlValue = null;
            // For enumerations whose options depend on another feature, that feature's value is
            // read from the same object and passed to wrapOption; otherwise null is passed.
            String controlKey = enumeration.getControlKey();
            if (controlKey != null)
            {
                controlValue = data.getValue(controlKey);
            }
            enumOption = enumeration.wrapOption(option, controlValue);
        }
        // Ordinal number is empty for phantom options
        String ordinalNumber = "";
        if (!enumOption.isPhantom())
        {
            int sequenceNumber = enumOption.getSequenceNumber();
            ordinalNumber = NUMBER_FORMAT.format(sequenceNumber);
        }
        return ordinalNumber + "_" + option;
    }

}
