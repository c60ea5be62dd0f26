package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;
import com.cydevia.platform.persistence.spi.IDynamicRolesProviderRegistry;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.security.PermissionDeniedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see IDynamicRolesProviderRegistry
 */
public class DynamicRolesProviderRegistry implements IDynamicRolesProviderRegistry {

    private static final Logger log = Logger.getLogger(DynamicRolesProviderRegistry.class);

    /**
     * Null until init() first runs; afterwards maps each prototype to the providers registered for
     * it or for a supertype, in registration order.
     */
    private Map<IPrototype, Set<IDynamicRolesProvider>> providersMap = null;
    /**
     * Set only after providersMap has been completely filled.
     */
    private volatile boolean providersMapReady = false;
    @NotNull
    private Object providersMapInitMutex = new Object();
    /**
     * Set while this thread computes roles, so a provider that calls back into getDynamicRoles
     * gets an empty set instead of recursing.
     */
    @NotNull
    private ThreadLocal<Boolean> cyclePrevention = new ThreadLocal<Boolean>();

    private IPrototypeService prototypeService;
    private List<ProviderConfig> providerConfigs;

    @NotNull
    public Collection<String> getDynamicRoles(@Nullable String userName, @NotNull IPObject pobject) {
        // A null user has no dynamic roles; returning here also skips building the providers map.
        if (userName == null) {
            return Collections.emptySet();
        }

        // init providers map if not already initialized
        init();

        // Exact lookup is enough because init() already registered each provider under every
        // subtype.
        Set<IDynamicRolesProvider> providers = providersMap.get(pobject.getPrototype());
        if ((providers == null) || providers.isEmpty()) {
            return Collections.emptySet();
        }

        // prevent cycles
        if (cyclePrevention.get() != null) {
            // A nested call on the same thread returns an empty set and caches nothing for that
            // object.
            return Collections.emptySet();
        }

        // use cached value if exists
        Collection<String> cachedRoles = ((PObject) pobject).getCachedDynamicRoles(userName);
        // Roles are cached per user name on the object itself; the cast requires every object
        // passed in to be a PObject.
        if (cachedRoles != null) {
            return cachedRoles;
        }

        // mark the fact that we are already retrieving dynamic roles for some pobject
        // and use a LinkedHashSet so that ordering is preserved
        cyclePrevention.set(true);
        try {
            Set<String> roles = new LinkedHashSet<String>();
            for (IDynamicRolesProvider provider : providers) {
                try {
                    provider.fillDynamicRoles(roles, userName, pobject);
                } catch (PermissionDeniedException e) {
                    // this would mean a bug in persistence or repository service, the SPI provider should not care
                    // of permissions, just needs to read the model. If there is a problem with read permission to a model
                    // element than there is no problem to compute dynamic roles for pobject as the user is not able to 
                    // read pobject anyway and therefore provider implementation can safely skip this exception 
                    // and not add (some) roles to returned collection
                    // TODO what to log here?
                } catch (UnresolvableObjectException e) {
                    // unresolvable model elements are skipped as well, the provider just does not add (some) roles
                    // TODO what to log here?
                } catch (Exception e) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Error occurred during fetching of dynamic roles for " + userName + " on " + pobject, e);
                    }
                }
            }
            // The result is cached even when some providers failed and added nothing, so later
            // calls do not retry them.
            Collection<String> ret = Collections.unmodifiableCollection(roles);
            // cache result for further use
            ((PObject) pobject).setCachedDynamicRoles(userName, ret);
            return ret;
        } finally {
            // Cleared in finally so an exception cannot leave the flag set, which would make every
            // later call on this thread return no roles.
            cyclePrevention.remove();
        }
    }

    /**
     * Builds the map once under the mutex; setProviderConfigs must have been called before the
     * first lookup.
     */
    private void init() {
        if (providersMapReady) {
            return;
        }
        synchronized (providersMapInitMutex) {
            if (!providersMapReady) {
                providersMap = new LinkedHashMap<IPrototype, Set<IDynamicRolesProvider>>();
                for (ProviderConfig config : providerConfigs) {
                    addProvider(config.getPrototype(), config.getService());
                }
                providersMapReady = true;
            }
        }
    }

    @NotNull
    private IPrototypeService getPrototypeService() {
        if (prototypeService == null) {
            prototypeService = (IPrototypeService) PlatformContext.getPlatform().lookupService(IPrototypeService.class);
        }
        return prototypeService;
    }

    /**
     * Resolves the name and registers the provider for that prototype and, through recursion, for
     * all of its subtypes.
     */
    private void addProvider(@NotNull String prototypeName, @NotNull IDynamicRolesProvider provider) {
        IPrototype prototype = getPrototypeService().getPrototype(prototypeName);
        // add provider to all subtypes of prototypeName

        addProvider(prototype, provider);
    }

    @NotNull
    private Collection<IPrototype> getSubtypes(@Nullable IPrototype prototype) {
        Collection<IPrototype> ret = new ArrayList<IPrototype>();
        Collection<String> prototypeNames = getPrototypeService().getPrototypeNames();
        for (String possibleSubtypeName : prototypeNames) {
            IPrototype possibleSubtype = getPrototypeService().getPrototype(possibleSubtypeName);
            // A subtype is any prototype listing this one among its supertypes; each call scans
            // all prototype names.
            if (possibleSubtype.getSupertypes().contains(prototype)) {
                ret.add(possibleSubtype);
            }
        }
        return ret;
    }

    private void addProvider(@Nullable IPrototype prototype, @NotNull IDynamicRolesProvider provider) {
        Set<IDynamicRolesProvider> providers = providersMap.get(prototype);
        if (providers == null) {
            providers = new LinkedHashSet<IDynamicRolesProvider>();
            providersMap.put(prototype, providers);
        }
        // The set ignores repeats, so a provider reached by several paths still runs once per
        // prototype.
        providers.add(provider);
        for (IPrototype subPrototype : getSubtypes(prototype)) {
            addProvider(subPrototype, provider);
        }
    }

    public void setProviderConfigs(@NotNull List<ProviderConfig> providerConfigs) {
        this.providerConfigs = providerConfigs;
    }

    /**
     * One configured pairing of a prototype name with the provider registered for it and its
     * subtypes.
     */
    public static final class ProviderConfig {
        private String prototype;
        private IDynamicRolesProvider service;

        @NotNull
        public String getPrototype() {
            return prototype;
        }

        public void setPrototype(@NotNull String prototype) {
            this.prototype = prototype;
        }

        @NotNull
        public IDynamicRolesProvider getService() {
            return service;
        }

        public void setService(@NotNull IDynamicRolesProvider service) {
            this.service = service;
        }
    }

}
