package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container object for list of {@link EnumerationMapping} objects.
 * 
 * 
 */
@XStreamAlias("mappings")
public class EnumerationMappings {

    /**
     * Mapping elements appear directly under the mappings element.
     */
    @XStreamImplicit
    @NotNull
    private List<EnumerationMapping> mappings = new ArrayList<EnumerationMapping>();

    private static final String CONFIG_ID = "com.cydevia.enumeration.mappings.config";

    public EnumerationMappings() {
        super();
    }

    /**
     * Merge this enumeration mappings with provided another one. Key used for merge is mapping id and skipped
     * {@link EnumerationMapping} will be not merged and mappings from other (given) enumeration mapping will be used as
     * current value
     * 
     * @param other
     *            other enumeration mappings container (whose mappings are valid in context)
     * @return this (merged) enumeration mappings container
     */
    public EnumerationMappings merge(@NotNull EnumerationMappings other) {
        // Keyed by id: a mapping in other replaces the one with the same id but keeps its
        // position, and new ids are appended. E.g. this [a, b] merged with other [b2, c], where b2
        // has id b, gives [a, b2, c].
        Map<String, EnumerationMapping> currentMappingsMap = new LinkedHashMap<String, EnumerationMapping>();

        for (EnumerationMapping mapping : mappings) {
            currentMappingsMap.put(mapping.getId(), mapping);
        }

        for (EnumerationMapping mapping : other.mappings) {
            currentMappingsMap.put(mapping.getId(), mapping);
        }

        // The list is replaced, so a list obtained earlier from getMappings does not see the
        // merge.
        mappings = new ArrayList<EnumerationMapping>(currentMappingsMap.values());

        return this;
    }

    @NotNull
    public List<EnumerationMapping> getMappings() {
        // Returns the live list; callers can modify it directly.
        return mappings;
    }

    @Nullable
    public EnumerationMapping getMapping(@NotNull String mappingId) {
        for (EnumerationMapping mapping : mappings) {
            if (mappingId.equals(mapping.getId())) {
                return mapping;
            }
        }
        return null;
    }

    public void addMapping(@NotNull EnumerationMapping mapping) {
        // Ids must be unique; the check is a linear scan.
        if (getMapping(mapping.getId()) != null) {
            throw new IllegalArgumentException(String.format("Enumeration Mapping with id %s already exists", mapping
                    .getId()));
        }
        mappings.add(mapping);
    }
    
    public void deleteMapping(@NotNull EnumerationMapping mapping) {
        // EnumerationMapping does not override equals, so only this exact instance is removed.
        mappings.remove(mapping);
    }

    /**
     * Get a read only config
     * @param contextId
     * @param cfgService
     * @return
     */
    @Nullable
    public static EnumerationMappings getConfiguration(@Nullable IContextId contextId,
            @Nullable IRepositoryConfigService cfgService) {
        // A missing context or service gives null instead of an exception.
        if ((contextId == null) || (cfgService == null)) {
            return null;
        }
        IConfig genericConfig = (IConfig)cfgService.getReadConfiguration(CONFIG_ID, contextId);
        if (genericConfig == null) {
            return null;
        }
        // Assumes the data stored under CONFIG_ID is an EnumerationMappings instance.
        return (EnumerationMappings) genericConfig.getData();
    }

    /**
     * Get configuration in edit state - the actual content is handled
     * by the enumeration mappings.
     * 
     * @param contextId
     * @param cfgService
     * @return
     */
    @Nullable 
    public static EnumerationMappings getConfigurationForUpdate(@Nullable IContextId contextId, @Nullable IRepositoryConfigService cfgService) {
        if ((contextId != null) && (cfgService != null)) {
            return (EnumerationMappings)cfgService.getConfigurationForUpdate(CONFIG_ID, contextId);
        }
        return null;
    }

    public static void persist(@Nullable IContextId contextId, @Nullable IRepositoryConfigService cfgService,
            EnumerationMappings config) {
        if ((contextId != null) && (cfgService != null)) {
            cfgService.saveConfiguration(CONFIG_ID, contextId, config);
        }
    }

    /**
     * Perform a sanity check on all enumeration mappings - remove incomplete ones
     */
    public void validate() {
        // Removal goes through the iterator so the list can be changed while it is walked.
        Iterator<EnumerationMapping> iterator = mappings.iterator();
        while (iterator.hasNext()) {
            EnumerationMapping mapping = iterator.next();
            if (!mapping.isValid()) {
                //remove invalid mapping
                iterator.remove();
            }
        }
    }
}
