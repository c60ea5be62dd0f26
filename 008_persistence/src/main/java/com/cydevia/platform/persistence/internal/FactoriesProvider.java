/*
 * Resolves which factory builds persistent objects, lists, structures, adapters and enumerations
 * for a given type, and falls back to one shared default of each kind when nothing is configured.
 * setConfiguration fills two registries from contributions: typed configs are merged per IType
 * into CompoundTypedInterfaceConfig entries, and enum configs are turned into factories keyed by
 * id. The get methods only read those registries under their locks, except getEnumeration. That
 * method also creates and registers a repository-backed factory for an unknown id, and it memoizes
 * each built enumeration per id and context. Type lookups made before setConfiguration has run get
 * the defaults.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.platform.persistence.model.IListFactory;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructureFactory;
import com.cydevia.platform.persistence.spi.DefaultListFactory;
import com.cydevia.platform.persistence.spi.DefaultPObjectFactory;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FactoriesProvider implements IFactoriesProvider
{
    private static final Logger log = Logger.getLogger(FactoriesProvider.class);

    /**
     * Repository config service handed to every EnumConfig.createFactory call, both in
     * setConfiguration and for enumeration factories created on demand in getEnumeration.
     */
    private IRepositoryConfigService rcs;
    /**
     * Maps an IType to the CompoundTypedInterfaceConfig that merges all contributions for that
     * type; read and written only while synchronized on this map.
     */
    private final Map typeFactories = new HashMap();
    /**
     * Enumeration factory per id; values are held as Object, and the listing methods filter them
     * by type (IEnumObjectFactory, ConstantEnumerationFactory). Guarded by synchronizing on the
     * map itself.
     */
    private final Map<String, Object> enumFactories = new HashMap();

    /**
     * Single default instances shared by every type that has no configured factory; the same
     * instance is returned on every fallback.
     */
    private final IAdapterFactory defaultAdapterFactory = new CompoundAdapterFactory();
    private final IPObjectFactory defaultPObjectFactory = new DefaultPObjectFactory();
    private final IListFactory defaultListFactory = new DefaultListFactory();
    private final IStructureFactory defaultStructureFactory = new DefaultStructureFactory();

    /**
     * Built enumerations keyed by constructKey; although the map is synchronized, getEnumeration
     * also locks it explicitly so the get, check and put run as one step and only one enumeration
     * is built per key.
     */
    private final Map cache = Collections.synchronizedMap(new HashMap());

    public FactoriesProvider(IRepositoryConfigService rcs)
    {
        this.rcs = rcs;
    }

    /**
     * May be called more than once, and each contribution is added on top of earlier ones rather
     * than replacing the registries. A contribution whose check() fails is logged and skipped, and
     * so is any object that is neither an ITypedInterfaceConfig nor an EnumConfig.
     */
    @SuppressWarnings("unchecked")
    public void setConfiguration(Collection typedInterfaces)
    {
        Iterator iter = typedInterfaces.iterator();
        while (iter.hasNext())
        {
            Object contrib = iter.next();
            if (contrib instanceof ITypedInterfaceConfig)
            {
                ITypedInterfaceConfig cfg = (ITypedInterfaceConfig) contrib;
                if (!cfg.check())
                {
                    log.error(new StringBuilder("Incorrect factory configuration. ").append(cfg).toString());
                    continue;
                }
                IType type = cfg.getType();
                CompoundTypedInterfaceConfig ctic;
                // Get-or-create under the lock, so two contributions for the same type end up in
                // one compound entry; the factory and adapters are applied afterwards, outside the
                // lock.
                synchronized (typeFactories)
                {
                    ctic = (CompoundTypedInterfaceConfig) typeFactories.get(type);
                    if (ctic == null)
                    {
                        ctic = new CompoundTypedInterfaceConfig(type);
                        typeFactories.put(type, ctic);
                    }
                }
                ctic.setFactory(cfg.getFactory());
                ctic.addAdapters(cfg.getAdapterFactories());
            }
            else if (contrib instanceof EnumConfig)
            {
                EnumConfig cfg = (EnumConfig) contrib;
                synchronized (enumFactories)
                {
                    // A later EnumConfig with the same id replaces the earlier factory, because
                    // Map.put overwrites the entry.
                    enumFactories.put(cfg.getId(), cfg.createFactory(rcs));
                }
            }
            else
            {
                log.error(new StringBuilder("Contribution of unknown type: ").append(contrib).toString());
            }
        }
    }

    private IPObjectFactory getDefaultPObjectFactory()
    {
        return defaultPObjectFactory;
    }

    private IListFactory getDefaultListFactory()
    {
        return defaultListFactory;
    }

    private IStructureFactory getDefaultStructureFactory()
    {
        return defaultStructureFactory;
    }

    private IAdapterFactory getDefaultAdapterFactory()
    {
        return defaultAdapterFactory;
    }

    /**
     * Looks the type up as the primitive type named by the prototype. If there is no entry, or the
     * entry holds no adapter factory, the shared CompoundAdapterFactory default is returned.
     */
    @Override
    public IAdapterFactory getAdapterFactory(IPrototype prototype)
    {
        IType type = TypeFactory.getInstance().getPrimitiveType(prototype.getName());

        IAdapterFactory factory = null;

        CompoundTypedInterfaceConfig ctic;
        synchronized (typeFactories)
        {
            ctic = (CompoundTypedInterfaceConfig) typeFactories.get(type);
        }
        if (ctic != null)
            factory = ctic.getAdapterFactory();

        return factory != null ? factory : getDefaultAdapterFactory();
    }

    @Override
    public IListFactory getListFactory(IListType type)
    {
        // getFactory returns null when the type has no entry, and that null selects the default
        // list factory.
        IListFactory factory = (IListFactory) getFactory(type);
        return factory != null ? factory : getDefaultListFactory();
    }

    @Override
    public IPObjectFactory getPObjectFactory(IPrototype prototype)
    {
        // A null prototype becomes a null key; HashMap accepts it, and with no entry stored under
        // null the default factory is returned.
        IType type = prototype != null ? TypeFactory.getInstance().getPrimitiveType(prototype.getName()) : null;
        IPObjectFactory factory = (IPObjectFactory) getFactory(type);

        return factory != null ? factory : getDefaultPObjectFactory();
    }

    @Override
    public IStructureFactory getStructureFactory(IStructType type)
    {
        IStructureFactory factory = (IStructureFactory) getFactory(type);

        return factory != null ? factory : getDefaultStructureFactory();
    }

    /**
     * Locks are taken in a fixed order: the cache lock first, then the enumFactories lock. Other
     * methods take only the enumFactories lock, so keep this order to avoid deadlock. The
     * factory's getEnumeration also runs while the cache lock is held, so concurrent callers wait
     * for each other.
     */
    @Override
    public IEnumeration getEnumeration(IEnumType type, IContextId contextId)
    {
        String enumerationId = type.getEnumerationId();
        // Example: id "severity" with no context gives the key "severity"; with a context the key
        // is "severity" followed by the context's normalized string, so each context gets its own
        // cached enumeration.
        String key = constructKey(enumerationId, contextId);
        IEnumeration enumeration;

        synchronized (cache)
        {
            enumeration = (IEnumeration) cache.get(key);
            if (enumeration == null)
            {
                IEnumFactory factory;
                synchronized (enumFactories)
                {
                    // The bracket suffix is stripped before the lookup, so "status[x]" and
                    // "status[y]" share the factory registered as "status", while each is still
                    // cached under its own key.
                    factory = getEnumFactory(getEnumerationFactoryId(enumerationId));
                    if (factory == null)
                    {
                        // When no factory is registered, one is built from an EnumConfig pointing
                        // at the repository file made of folder plus file name plus "-enum.xml",
                        // with control key "type". It is registered under the stripped id, so
                        // later ids with the same prefix reuse it.
                        EnumConfig ec = new EnumConfig();
                        ec.setId(enumerationId);
                        ec.setCfgFilePath(new StringBuilder(String.valueOf(RepoBasedEnumeration.getEnumerationFolder(enumerationId))).append(RepoBasedEnumeration.getEnumerationFileName(enumerationId)).append("-enum.xml").toString());
                        ec.setControlKey("type");

                        factory = ec.createFactory(rcs);

                        enumFactories.put(getEnumerationFactoryId(enumerationId), factory);

                        log.info(new StringBuilder("Factory for unknown enumId (").append(enumerationId).append(") created").toString());
                    }
                }
                // The full id, suffix included, is passed to the factory.
                enumeration = factory.getEnumeration(enumerationId, contextId);
                cache.put(key, enumeration);
            }
        }

        return enumeration;
    }

    /**
     * Drops everything from the first "[" on: "status[open]" becomes "status", and an id without
     * "[" is returned unchanged.
     */
    private String getEnumerationFactoryId(String enumerationId)
    {
        if (enumerationId.contains("[")) return enumerationId.substring(0, enumerationId.indexOf("["));

        return enumerationId;
    }

    private IEnumFactory getEnumFactory(String enumerationId)
    {
        // Removes only the first parenthesised group, using the shortest match: "a(b)c(d)" becomes
        // "ac(d)".
        enumerationId = enumerationId.replaceFirst("\\(.*?\\)", "");
        IEnumFactory factory;
        synchronized (enumFactories)
        {
            factory = (IEnumFactory) enumFactories.get(enumerationId);
        }

        return factory;
    }

    private String constructKey(String enumerationId, IContextId contextId)
    {
        assert (enumerationId != null);

        if (contextId == null)
            return enumerationId;
        else
            return new StringBuilder(String.valueOf(enumerationId)).append(contextId.toNormalizedString()).toString();
    }

    /**
     * Shared lookup for list, structure and object factories. It returns null when the type has no
     * entry or the entry has no factory, and each caller then falls back to its default.
     */
    private Object getFactory(IType type)
    {
        ITypedInterfaceConfig tic;
        synchronized (typeFactories)
        {
            tic = (ITypedInterfaceConfig) typeFactories.get(type);
        }
        return tic != null ? tic.getFactory() : null;
    }

    @Override
    public Map<String, IEnumObjectFactory> getEnumerationObjectFactories()
    {
        // A fresh map filled under the lock, so callers can iterate it while the registry changes.
        // Its order follows the HashMap iteration, not registration order.
        Map<String, IEnumObjectFactory> result = new LinkedHashMap();

        synchronized (enumFactories)
        {
            for (String enumId : enumFactories.keySet())
            {
                Object factory = enumFactories.get(enumId);
                if ((factory instanceof IEnumObjectFactory))
                {
                    result.put(enumId, (IEnumObjectFactory) factory);
                }
            }

            return result;
        }
    }

    @NotNull
    @Override
    public Set<String> getConstantEnumerationIds()
    {
        synchronized (enumFactories)
        {
            // The ids are sorted before being copied into a LinkedHashSet, so the returned set
            // iterates in ascending id order. It is empty when no constant factories are
            // registered.
            ArrayList<String> result = new ArrayList();
            for (Map.Entry<String, Object> entry : enumFactories.entrySet())
            {
                if ((entry.getValue() instanceof ConstantEnumerationFactory))
                    result.add(entry.getKey());
            }
            Collections.sort(result);
            return new LinkedHashSet(result);
        }
    }
}
