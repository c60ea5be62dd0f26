package com.cydevia.platform.persistence.notifications;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.service.repository.RevisionMetaData;
import com.cydevia.platform.persistence.internal.cache.IDataObjectCache;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores data between 2 PObject versions and metadata.
 */
public class ChangeInfo {
    // metadata
    /**
     * The author from the revision metadata
     */
    public final String author;

    /**
     * Already resolved current object
     */
    public final IPObject current;
    /**
     * Already resolved previous object version or {@code null} if the previous version does not exist.
     */
    public final IPObject before;
    /**
     * Already resolved next object version or {@code null} if the next version does not exist.
     */
    public final IPObject after;

    // Metadata object.
    public final IRevisionMetaData revMeta;

    // transactionInfo-less static factory method
    public static ChangeInfo create(ChangeInfo change, IPObject object, String before, String after) {
        // Reuses only the revision metadata of the given change; before and after are looked up
        // afresh for the given object and become null where it does not exist in that revision.
        // Note the order here is before, then after.
        return new ChangeInfo(object, change.revMeta,
                getResolvedObjectOrNull(object, before),
                getResolvedObjectOrNull(object, after));
    }

    /**
     * Argument order differs from the other factory: afterRev comes before beforeRev. The metadata
     * is taken from afterRev, and only the after object is dropped from the data object cache.
     */
    public static ChangeInfo create(IPObject object, String afterRev, String beforeRev, boolean resolveBefore, boolean resolveAfter) {
        return new ChangeInfo(object,
                getRevMeta(object, afterRev),
                resolveBefore ? getRevisionObject(object, beforeRev, false) : null,
                resolveAfter ? getRevisionObject(object, afterRev, true) : null);
    }

    /**
     * Returns null for a null object, or when the object cannot be resolved in that revision. Does
     * not touch the cache.
     */
    public static IPObject getResolvedObjectOrNull(IPObject object, String rev) {
        if (object == null) {
            return null;
        }

        IPObject verObj = (IPObject) object.getDataSvc().getVersionedInstance(object.getObjectId(), rev);

        if (verObj.isUnresolvable()) {
            return null;
        }
        return verObj;
    }

    private static IRevisionMetaData getRevMeta(IPObject object, String rev) {
        // Without a revision, only a Revision object can supply metadata, built from its own name,
        // author and creation date with an empty string as the third argument; any other object
        // gets null metadata and thus a null author.
        if (rev == null) {
            if (object.getPrototype().getName().equals("Revision")) {
                IRevision rev1 = (IRevision) object;
                return new RevisionMetaData(rev1.getName(), rev1.getStringAuthor(), "", rev1.getCreated());
            } else {
                return null;
            }
        }

        IContextService cs = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);

        // the context location gets the revision appended
        IContextId contextId = object.getContextId();
        IContext context = cs.getContextforId(contextId);
        ILocation loc = context.getLocation();
        // A context without a location yields no metadata, so the change has no author.
        if (loc == null) {
            return null;
        }

        // Pins the context location to the requested revision before asking the repository for its
        // metadata.
        loc = loc.setRevision(rev);

        IRepositoryService rs = ((IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class));
        IRevisionMetaData revMeta = rs.getReadOnlyConnection(loc).getRevisionMetaData(loc, false);
        return revMeta;
    }

    /**
     * Get the object via its id and revision.
     *
     * @param object object to get the version for
     * @param rev specifies a repository revision
     * @param uncache Should the object be uncached?
     * @return the object or {@code null} if the object doesn't exist in the specifies revision
     */
    private static IPObject getRevisionObject(IPObject object, String rev, boolean uncache) {
        IPObject result = (IPObject) object.getDataSvc().getVersionedInstance(object.getObjectId(), rev);
        // Uncaching happens before the resolvability check, so the cache entry is dropped even
        // when null is returned.
        if (uncache) {
            uncacheRevisionObject(result);
        }
        if (result.isUnresolvable()) {
            return null;
        }
        return result;
    }

    // drops the object's URI from the data object cache
    private static void uncacheRevisionObject(IPObject object) {
        IDataObjectCache cache = (IDataObjectCache) PlatformContext.getPlatform().lookupService(IDataObjectCache.class);
        cache.invalidateUri(object.getUri());
    }

    /**
     * Creates a change info without revision metadata.
     *
     * @param current current object
     * @param author author of the change
     * @param before object before the changes
     * @param after current object or the next revision
     */
    public ChangeInfo(
            @NotNull IPObject current,
            @NotNull String author,
            @Nullable IPObject before,
            @Nullable IPObject after) {
        // revMeta is always null here; the author comes from the caller instead of the revision
        // metadata.
        this.current = current;
        this.author = author;
        this.before = before;
        this.after = after;
        this.revMeta = null;
    }

    private ChangeInfo(IPObject object, IRevisionMetaData revMeta, IPObject before, IPObject after) {
        // The current object is always re-fetched with a null revision, whatever revision the
        // passed object had.
        object = (IPObject) object.getDataSvc().getVersionedInstance(object.getObjectId(), null);
        this.current = object;
        this.revMeta = revMeta;
        // author is null whenever no metadata is known.
        this.author = revMeta != null ? revMeta.getAuthor() : null;
        // Fails fast so that consumers can read before and after without resolving them again.
        if (before != null && !before.isResolved()) {
            throw new IllegalArgumentException("The before object must be resolved");
        }
        if (after != null && !after.isResolved()) {
            throw new IllegalArgumentException("The after object must be resolved");
        }
        this.before = before;
        this.after = after;
    }

    public void forget() {
        if (current != null) {
            current.forget();
        }
        // before and after are null where that version does not exist.
        if (before != null) {
            before.forget();
        }
        if (after != null) {
            after.forget();
        }
    }

    @Override
    public String toString() {
        // revMeta is not included in this output.
        return new StringBuilder()
                .append("ChangeInfo[\n")
                .append("  author").append(": ").append(this.author).append("\n")
                .append("  current").append(": ").append(this.current).append("\n")
                .append("  before").append(": ").append(this.before).append("\n")
                .append("  after").append(": ").append(this.after).append("]")
                .toString();
    }
}
