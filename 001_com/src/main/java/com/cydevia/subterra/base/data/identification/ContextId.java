package com.cydevia.subterra.base.data.identification;

import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable value implementation of {@link IContextId}, compared by cluster and context name.
 */
public final class ContextId implements IContextId
{
    private static final long serialVersionUID = 1L;

    private static final char SEPARATOR = '/';

    private static final ContextId ROOT = new ContextId(null, null);

    @Nullable
    private final String clusterName;

    @Nullable
    private final String contextName;

    private ContextId(@Nullable String clusterName, @Nullable String contextName)
    {
        this.clusterName = clusterName;
        this.contextName = contextName;
    }

    /**
     * The root context: no cluster and no context name.
     */
    @NotNull
    public static IContextId getGlobalContextId()
    {
        return ROOT;
    }

    /**
     * The global context of the cluster, which has no context name.
     */
    @NotNull
    public static IContextId getGlobalContextId(@Nullable String clusterName)
    {
        return getContextIdFromClusterAndContext(clusterName, null);
    }

    @NotNull
    public static IContextId getContextIdFromClusterAndContext(@Nullable String clusterName, @Nullable String contextName)
    {
        clusterName = emptyToNull(clusterName);
        contextName = emptyToNull(contextName);
        if (clusterName == null && contextName == null)
        {
            return ROOT;
        }
        return new ContextId(clusterName, contextName);
    }

    /**
     * Reads the form written by {@link #toNormalizedString()}. Leading and trailing slashes may be
     * left out, so "default" and "default/p" are read as well; null, "" and "/" give the root.
     */
    @NotNull
    public static IContextId getContextIdFromString(@Nullable String str)
    {
        if (str == null)
        {
            return ROOT;
        }
        int from = 0;
        int to = str.length();
        if (to > from && str.charAt(from) == SEPARATOR)
        {
            from++;
        }
        if (to > from && str.charAt(to - 1) == SEPARATOR)
        {
            to--;
        }
        String inner = str.substring(from, to);
        int i = inner.indexOf(SEPARATOR);
        if (i < 0)
        {
            return getGlobalContextId(inner);
        }
        return getContextIdFromClusterAndContext(inner.substring(0, i), inner.substring(i + 1));
    }

    @Nullable
    private static String emptyToNull(@Nullable String s)
    {
        return (s == null || s.length() == 0) ? null : s;
    }

    @Override
    @Nullable
    public String getClusterName()
    {
        return clusterName;
    }

    @Override
    @Nullable
    public String getContextName()
    {
        return contextName;
    }

    /**
     * A missing cluster with a context name is written as an empty segment: "//context/".
     */
    @Override
    @NotNull
    public String toNormalizedString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(SEPARATOR);
        if (clusterName != null || contextName != null)
        {
            if (clusterName != null)
            {
                sb.append(clusterName);
            }
            sb.append(SEPARATOR);
            if (contextName != null)
            {
                sb.append(contextName).append(SEPARATOR);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ContextId))
        {
            return false;
        }
        ContextId other = (ContextId) obj;
        return ObjectUtils.equalsWithNull(clusterName, other.clusterName) && ObjectUtils.equalsWithNull(contextName, other.contextName);
    }

    @Override
    public int hashCode()
    {
        return 31 * (clusterName == null ? 0 : clusterName.hashCode()) + (contextName == null ? 0 : contextName.hashCode());
    }

    @Override
    public String toString()
    {
        return toNormalizedString();
    }

    /**
     * Keeps the root a single instance after deserialization.
     */
    private Object readResolve()
    {
        return (clusterName == null && contextName == null) ? ROOT : this;
    }
}
