/*
 * Holds the index configuration built from contributions and answers the index queries of
 * IIndexLogicalConfig. setIndexes replaces all state, merging contributions that share a name; the
 * getters then only read the map and give empty or null answers for an unknown index. The
 * LinkedHashMaps keep index and field names in the order they were contributed.
 */
package com.cydevia.platform.persistence.internal.index;

import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexLogicalConfig;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The index configuration read from the "Indexes" contributions: per index whether it is filled as objects
 * change and the fields computed for it. An index named twice has the fields of both contributions.
 */
public class IndexLogicalConfig implements IIndexLogicalConfig
{
    @NotNull
    private final Map<String, Index> indexes = new LinkedHashMap<>();

    /**
     * @param contributions the {@link Index} contributions
     */
    public void setIndexes(@NotNull List<?> contributions)
    {
        // Clearing first makes each call a full replacement, not an addition to earlier
        // contributions.
        indexes.clear();
        for (Object o : contributions)
        {
            // Every element must be an Index; any other type fails with a ClassCastException.
            Index index = (Index) o;
            Index known = indexes.get(index.name);
            if (known == null)
            {
                indexes.put(index.name, index);
            }
            else
            {
                // The merged index is filled automatically only when every contribution allows it:
                // true &= false gives false, and a later true cannot turn it back on.
                known.autoFill &= index.autoFill;
                // A field name present in both contributions keeps the later contribution's Field.
                known.fields.putAll(index.fields);
            }
        }
    }

    @Override
    @NotNull
    public String[] getIndexNames()
    {
        // Names come out in the order they were first contributed.
        return indexes.keySet().toArray(new String[0]);
    }

    @Override
    public boolean isAutoFill(@NotNull String index)
    {
        Index i = indexes.get(index);
        return i != null && i.autoFill;
    }

    @Override
    @NotNull
    public Collection<String> getFieldNames(@NotNull String index)
    {
        Index i = indexes.get(index);
        // A copy of the key set, so callers cannot change the index's fields through the returned
        // list.
        return i == null ? Collections.<String> emptyList() : new ArrayList<>(i.fields.keySet());
    }

    @Override
    @Nullable
    public IFieldAttributes getFieldAttributes(@NotNull String index, @NotNull String field)
    {
        Index i = indexes.get(index);
        return i == null ? null : i.fields.get(field);
    }

    /**
     * One index of the configuration; filled as objects change unless said otherwise.
     */
    public static class Index
    {
        private String name;
        private boolean autoFill = true;
        @NotNull
        private final Map<String, Field> fields = new LinkedHashMap<>();

        public void setName(String name)
        {
            this.name = name;
        }

        public void setAutoFill(boolean autoFill)
        {
            this.autoFill = autoFill;
        }

        public void addField(Field field)
        {
            // A second field of the same name replaces the first but keeps the first one's
            // position in the map.
            fields.put(field.name, field);
        }
    }

    /**
     * A field computed for an index: by its function, or read along its feature path.
     */
    public static class Field implements IFieldAttributes
    {
        private String name;
        private String featureName;
        private IIndexingFunction indexingFunction;

        public void setName(String name)
        {
            this.name = name;
        }

        public void setFeatureName(String featureName)
        {
            this.featureName = featureName;
        }

        public void setIndexingFunction(IIndexingFunction indexingFunction)
        {
            this.indexingFunction = indexingFunction;
        }

        @Override
        @Nullable
        public String getFeatureName()
        {
            return featureName;
        }

        @Override
        @Nullable
        public IIndexingFunction getIndexingFunction()
        {
            return indexingFunction;
        }
    }
}
