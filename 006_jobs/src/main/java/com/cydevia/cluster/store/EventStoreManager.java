package com.cydevia.cluster.store;

import com.cydevia.cluster.ClusterService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Lets one node of the cluster claim each persistence event (by revision) for one use, so that the
 * event is handled once in the cluster. The claims are kept in map stores under the cluster's
 * location.
 */
public class EventStoreManager
{
    /**
     * What an event is claimed for; each use has its own claims.
     */
    public enum Usage
    {
        EVENT, NOTIFICATION
    }

    /**
     * Claims are needed only while the nodes see the same event, so older ones are dropped.
     */
    private static final long CLAIM_HOURS = 1;

    @NotNull
    private final ClusterService.Store store;

    @NotNull
    private final ILocation location;

    private EventStoreManager(@NotNull ClusterService.Store store, @NotNull ILocation location)
    {
        this.store = store;
        this.location = location;
    }

    /**
     * A manager over the claims kept under the given location of the store. Managers on the same
     * store and location share their claims.
     */
    @NotNull
    public static EventStoreManager getInstance(@NotNull ClusterService.Store store, @NotNull ILocation location)
    {
        return new EventStoreManager(store, location);
    }

    /**
     * Claims of revisions that came from an external repository, keyed by revision name.
     */
    @NotNull
    public ClusterMapStore<String> getExternalStore(@NotNull Usage usage)
    {
        return getStore(usage, "external");
    }

    /**
     * Claims the revision with the given content checksum for this use.
     *
     * @return true if this call made the claim, so the caller handles the event; false if it was
     *         claimed before
     */
    public boolean isLocallyProcessed(@NotNull String revision, @NotNull Usage usage, @NotNull String codeValue)
    {
        return getStore(usage, "revisions").tryPut(revision + ":" + codeValue, codeValue);
    }

    @NotNull
    private ClusterMapStore<String> getStore(@NotNull Usage usage, @NotNull String kind)
    {
        ClusterMapStore<String> claims = store.createMapStore(
                location.append("events/" + usage.name().toLowerCase(Locale.ROOT) + "/" + kind));
        claims.setAutoCleanupEntries(CLAIM_HOURS, CLAIM_HOURS, TimeUnit.HOURS);
        return claims;
    }
}
