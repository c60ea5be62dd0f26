/*
 * Bridges ACL configuration listeners onto the repository configuration service for the
 * "security:acls" configuration. Each listener is wrapped in a cached ConfigListenerWrapper. On
 * every change, the wrapper reads the current configuration for the changed context and hands its
 * DOM Document to the listener. Adding a listener registers the wrapper and then fires it once, so
 * the listener gets the current configuration straight away. Removal unregisters a wrapper that
 * equals the registered one.
 */
package com.cydevia.platform.repository.internal.security;

import com.cydevia.platform.repository.config.IConfigListener;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.spi.security.IACLConfigProvider;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;

public class ACLConfigProvider implements IACLConfigProvider {

    private static final String CONFIG_ID = "security:acls";

    final IRepositoryConfigService rcs;

    public ACLConfigProvider(final IRepositoryConfigService rcs) {
        // Every wrapper callback reads through rcs, so a null service is rejected here instead of
        // failing later on the first configuration change.
        if (rcs == null) {
            throw new IllegalArgumentException("rcs is null");
        }
        this.rcs = rcs;
    }

    /**
     * Maps each ACL listener to its wrapper, so repeated adds of the same listener, even for other
     * contexts, reuse one wrapper object.
     */
    private Map wrapperMap = new WeakHashMap();
    private final class ConfigListenerWrapper implements IConfigListener {
        private final IACLConfigProvider.IACLConfigListener l;

        public ConfigListenerWrapper(final IACLConfigProvider.IACLConfigListener l) {
            this.l = l;
        }
        public void configurationChanged(final String configId, final String prefix, final IContextId context) {
            final Document config = (Document) rcs.getReadConfiguration(configId, context).getData();
            this.l.configurationChanged(context, config);
        }
        public int hashCode() {
            return l.hashCode();
        }
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof ConfigListenerWrapper) {
                final ConfigListenerWrapper other = (ConfigListenerWrapper) obj;
                return this.l.equals(other.l);
            } else {
                return false;
            }
        }
    }

    private ConfigListenerWrapper getWrapper(final IACLConfigProvider.IACLConfigListener l) {
        ConfigListenerWrapper wrapper = (ConfigListenerWrapper)wrapperMap.get(l);
        if (wrapper == null) {
            wrapper = new ConfigListenerWrapper(l);
            wrapperMap.put(l, wrapper);
        }
        return wrapper;
    }

    public void addACLConfigListener(final IACLConfigProvider.IACLConfigListener l, final IContextId contextId) {
        final ConfigListenerWrapper wrapper = getWrapper(l);
        this.rcs.addConfigurationListener(CONFIG_ID, null, contextId, wrapper);
        // Fires the wrapper right after registering, so the listener receives the configuration as
        // it is now without waiting for a change.
        wrapper.configurationChanged(CONFIG_ID, null, contextId);
    }

    public void removeACLConfigListener(final IACLConfigProvider.IACLConfigListener l, final IContextId contextId) {
        // Drops the cached wrapper. A fresh wrapper still matches the registered one through
        // equals.
        ConfigListenerWrapper wrapper = (ConfigListenerWrapper) wrapperMap.remove(l);
        if (wrapper == null) {
            wrapper = new ConfigListenerWrapper(l);
        }
        this.rcs.removeConfigurationListener(CONFIG_ID, null, contextId, wrapper);
    }
}
