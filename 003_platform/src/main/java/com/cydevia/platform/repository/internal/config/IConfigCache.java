package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.repository.config.IBaseConfigListener;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Cache storing configuration data by key, with tracking of the locations each key depends on.
 */
public interface IConfigCache {

    /** Base key of a cached configuration. */
    public abstract class BaseKey implements Comparable<BaseKey> {
        @NotNull
        final String configId;

        public BaseKey(String configId) {
            if (configId == null)
                throw new NullPointerException("Null configId is not allowed");
            this.configId = configId;
        }

        /**
         * Compares this object with the specified object for order. <br />
         * First compare configId: if they are not equal then result of String.compareTo for configId values is returned<br />
         * If configIds are equal then compare result is returned from result of String.compareTo for strings which are returned from
         * {@link #getCompareString}
         */
        public final int compareTo(BaseKey o) {
            int result = configId.compareTo(o.configId);
            if (result == 0) {
                return getCompareString().compareTo(o.getCompareString());
            }
            return result;
        }

        /**
         * Returns string for the key description. Returned value is used in compareTo
         * 
         * @return - the {@link String} representing of description for this key
         */
        @NotNull
        protected String getCompareString() {
            return "";
        }
    }

    /** Key of a context configuration. */
    public class Key extends BaseKey {

        final IContextId contextId;
        final String prefix;

        public Key(String configId, IContextId contextId, String prefix) {
            super(configId);
            this.contextId = contextId;
            this.prefix = prefix;
        }

        public int hashCode() {
            int hashCode = configId.hashCode();
            hashCode = hashCode * 11 + (contextId == null ? 0 : contextId.hashCode());
            hashCode = hashCode * 11 + (prefix == null ? 0 : prefix.hashCode());
            return hashCode;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key) obj;
            if (!configId.equals(other.configId)) {
                return false;
            }
            if (!(contextId == null && other.contextId == null ||
                  contextId != null && contextId.equals(other.contextId))) {
                return false;
            }
            if (!(prefix == null && other.prefix == null ||
                  prefix != null && prefix.equals(other.prefix))) {
                return false;
            }
            return true;
        }

        /**
         * Returns string for the key description. Return concatenation of contextId.getContextName() and prefix<br />
         * If contextId is null then prefix is returned<br />
         * if prefix is null then contextId.getContextName() is returned<br />
         * if both are null then empty string is returned<br />
         *
         * @return - the {@link String} representing of description for this key
         */
        @NotNull
        protected String getCompareString() {
            if (contextId != null) {
                String contextName = contextId.getContextName();
                if (contextName != null && prefix != null) {
                    return contextName + prefix;
                } else if (contextName != null) {
                    return contextName;
                }
            }
            if (prefix != null) {
                return prefix;
            }
            return "";
        }

        public String toString() {
            return "Key[" + configId +
                    ";" + prefix +
                    ";" + contextId + "]"; 
        }
    }

    /** Key of a user configuration. */
    public class UserKey extends BaseKey {

        final String userId;

        public UserKey(String configId, String userId) {
            super(configId);
            this.userId = userId;
        }

        public int hashCode() {
            return configId.hashCode() * 11 + (userId != null ? userId.hashCode() : 0);
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof UserKey)) {
                return false;
            }
            UserKey other = (UserKey) obj;
            if (!configId.equals(other.configId)) {
                return false;
            }
            if (userId != null ? !userId.equals(other.userId) : other.userId != null) {
                return false;
            }
            return true;
        }

        /**
         * Returns string for the key description. Consists only of userId<br />
         * if userId is null then empty string is returned<br />
         *
         * @return - the {@link String} representing of description for this key
         */
        @NotNull
        protected String getCompareString() {
            return userId != null ? userId : "";
        }

        public String toString() {
            return "UserKey[" + configId +
                    ";" + (userId != null ? userId : "<default>") + "]";
        }

    }

    IConfig get(BaseKey key);
    
    void put(BaseKey key, Collection locations, IConfig config);

    /**
     * Removes keys affected by the given location from the cache.
     * 
     * @param loc the {@link ILocation} whose keys should be removed from the cache.
     */
    void invalidateLocation(ILocation loc);

    void invalidateLocationFireListeners(ILocation location);

    /**
     * Adds listener to the key used to cache data.
     * 
     * @param key the key for which listener should be added.
     * @param listener the listener which will be added.
     */
    void addKeyListener(BaseKey key, IBaseConfigListener listener);

    /**
     * Removes listener from the key used to cache data.
     * 
     * @param key the key for which listener should be removed.
     * @param listener the listener which will be removed.
     */
    void removeKeyListener(BaseKey key, IBaseConfigListener listener);

    /**
     * Removes all entries from cache.
     */
    public void invalidateAll();

}
