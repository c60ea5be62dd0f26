package com.cydevia.subterra.index.ext;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexLogicalConfig;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the index document of an object for an index: its field strings by field name. Every key
 * and custom field of the object gives a field of the same name; the fields the configuration
 * names for the index are added, computed by their indexing function or read along their feature
 * path.
 */
public abstract class AbstractDocumentCreator
{
    private static final Logger log = Logger.getLogger(AbstractDocumentCreator.class);

    @NotNull
    private final IIndexLogicalConfig config;
    @NotNull
    private final IIndexStringConvertor convertor;
    @NotNull
    private final IObjectAccessor accessor;

    protected AbstractDocumentCreator(@NotNull IIndexLogicalConfig config, @NotNull IIndexStringConvertor convertor,
            @NotNull IObjectAccessor accessor)
    {
        this.config = config;
        this.convertor = convertor;
        this.accessor = accessor;
    }

    @NotNull
    public IIndexLogicalConfig getConfig()
    {
        return config;
    }

    /**
     * @return the indexes the object is put into as it changes
     */
    public abstract String[] getIndicesForObject(SubterraURI uri);

    /**
     * @return the type of the custom field of the object in the index
     */
    @NotNull
    protected abstract IType getCustomFieldType(@NotNull String customName, @NotNull String index, @NotNull IDataObject dao);

    /**
     * @return the field strings of the object in the index by field name
     */
    @NotNull
    public Map<String, List<String>> createDocument(@NotNull IDataObject dao, @NotNull String index)
    {
        Map<String, List<String>> document = new LinkedHashMap<>();
        for (String key : dao.getKeySet())
        {
            if (!dao.getCustomKeySet().contains(key))
            {
                put(document, key, convertor.toIndexStrings(dao.getValue(key), null));
            }
        }
        for (String key : dao.getCustomKeySet())
        {
            IType type = null;
            try
            {
                type = getCustomFieldType(key, index, dao);
            }
            catch (RuntimeException e)
            {
                log.debug("No type of custom field " + key + " in " + index, e);
            }
            put(document, key, convertor.toIndexStrings(dao.getCustomValue(key), type));
        }
        for (String field : config.getFieldNames(index))
        {
            IFieldAttributes attributes = config.getFieldAttributes(index, field);
            if (attributes == null)
            {
                continue;
            }
            IIndexingFunction function = attributes.getIndexingFunction();
            try
            {
                if (function != null)
                {
                    document.put(field, new ArrayList<>(Arrays.asList(function.getIndexingData(dao, field, attributes))));
                }
                else
                {
                    String feature = attributes.getFeatureName() != null ? attributes.getFeatureName() : field;
                    boolean custom = dao.getCustomKeySet().contains(feature.split("\\.")[0]);
                    document.put(field, new ArrayList<>(Arrays.asList(convertor.toIndexStrings(
                            DataObjectIndexUtils.getFeatureValueAsObject(dao, feature, custom, accessor), null))));
                }
            }
            catch (RuntimeException e)
            {
                log.warn("Cannot compute field " + field + " of " + dao.getId() + " in " + index, e);
            }
        }
        return document;
    }

    private static void put(@NotNull Map<String, List<String>> document, @NotNull String field, @NotNull String[] values)
    {
        if (values.length > 0)
        {
            List<String> list = document.get(field);
            if (list == null)
            {
                document.put(field, list = new ArrayList<>());
            }
            Collections.addAll(list, values);
        }
    }
}
