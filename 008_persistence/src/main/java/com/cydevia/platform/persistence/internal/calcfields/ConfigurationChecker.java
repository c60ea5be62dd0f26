/*
 * Answers whether a context has calculated-fields configuration. It asks CalculatedFieldsConfig
 * only the first time for each context and caches the answer in a plain HashMap with no locking or
 * eviction, so this instance never sees later configuration changes for a context it has already
 * checked.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ConfigurationChecker {

    @NotNull
    private final IRepositoryConfigService cfgService;
    @NotNull
    private final Map<IContextId, Boolean> cache = new HashMap<IContextId, Boolean>();

    public ConfigurationChecker(@NotNull IRepositoryConfigService cfgService) {
        this.cfgService = cfgService;
    }

    public boolean hasConfiguration(@NotNull IContextId contextId) {
        Boolean defined = cache.get(contextId);
        if (defined == null) {
            defined = CalculatedFieldsConfig.hasConfiguration(contextId, cfgService);
            cache.put(contextId, defined);
        }
        return Boolean.TRUE.equals(defined);
    }
}
