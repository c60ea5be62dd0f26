/*
 * Holds one change to a persistent object: its current unversioned instance, optional resolved
 * instances from before and after the change, and revision metadata supplying the author. The
 * factories load versioned instances through the object's data service and read metadata via the
 * context and repository services. The second factory also evicts the after instance's URI from
 * the data object cache. forget releases whichever instances are present.
 */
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
 * @category notifications
 */
public class ChangeInfo
{
    public final String author;
    public final IPObject current;
    public final IPObject before;
    public final IPObject after;
    public final IRevisionMetaData revMeta;

    /**
     * Reuses an existing change's metadata for another object; revisions that do not resolve give
     * null rather than an exception.
     */
    static public ChangeInfo create(ChangeInfo change, IPObject obj, String beforeRev, String afterRev)
    {
        return new ChangeInfo(obj, change.revMeta,
            getResolvedObjectOrNull(obj, beforeRev),
            getResolvedObjectOrNull(obj, afterRev));
    }

    /**
     * The before flag loads previousRevision and the after flag loads revision, while metadata
     * always comes from revision, so before=true with after=false keeps only the older state.
     */
    static public ChangeInfo create(IPObject obj, String revision, String previousRevision, boolean before, boolean after)
    {
        return new ChangeInfo(obj,
            getRevMeta(obj, revision),
            before ? getRevisionObject(obj, previousRevision, false) : null,
            (after ? getRevisionObject(obj, revision, true) : null));
    }

    public static IPObject getResolvedObjectOrNull(IPObject object, String revision)
    {
        if (object == null)
            return null;
        IPObject verObj = object.getDataSvc().getVersionedInstance(object.getObjectId(), revision);
        // An unresolvable instance is reported as null, so callers need only a null check.
        if (verObj.isUnresolvable())
            return null;
        return verObj;
    }

    private static IRevisionMetaData getRevMeta(IPObject object, String revision)
    {
        // Without a revision, metadata can only be built when the object is itself a Revision,
        // from its name, author and creation time.
        if (revision == null) {
            if (object.getPrototype().getName().equals("Revision")) {
                IRevision rev = (IRevision)object;
                return new RevisionMetaData(rev.getName(), rev.getStringAuthor(), "", rev.getCreated());
            }
            return null;
        }
        IContextService cs = PlatformContext.getPlatform().lookupService(IContextService.class);
        IContextId contextId = object.getContextId();
        IContext context = cs.getContextforId(contextId);
        ILocation loc = context.getLocation();
        // A context with no location yields no metadata; otherwise the location is pinned to the
        // revision and read through a read-only connection.
        if (loc == null)
            return null;
        loc = loc.setRevision(revision);
        IRepositoryService rs = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        IRevisionMetaData revMeta = rs.getReadOnlyConnection(loc).getRevisionMetaData(loc, false);
        return revMeta;
    }
    
    private static IPObject getRevisionObject(IPObject obj, String revision, boolean uncache) {
        IPObject result = obj.getDataSvc().getVersionedInstance(obj.getObjectId(), revision);
        // Eviction precedes the resolvability check, so the URI is dropped from the cache even
        // when null is returned.
        if(uncache)
        	uncacheRevisionObject(result);
		if (result.isUnresolvable())
			return null;
		return result;
	}

	private static void uncacheRevisionObject(IPObject obj) {
		IDataObjectCache cache = PlatformContext.getPlatform().lookupService(IDataObjectCache.class);
		cache.invalidateUri(obj.getUri());
	}

    /**
     * Takes the author directly: revMeta stays null, current is kept as given, and before and
     * after are not checked for resolution.
     */
    public ChangeInfo(@NotNull IPObject current, @NotNull String author,
        @Nullable IPObject before, @Nullable IPObject after)
    {
        this.current = current;
        this.author = author;
        this.before = before;
        this.after = after;
        this.revMeta = null;
    }

    private ChangeInfo(IPObject obj, IRevisionMetaData revMeta, IPObject before, IPObject after)
    {
        // Use the current (unversioned) instance of the object
        obj = obj.getDataSvc().getVersionedInstance(obj.getObjectId(), null);
        this.current = obj;
        this.revMeta = revMeta;
        this.author = revMeta != null ? revMeta.getAuthor() : null;
        if (before != null && !before.isResolved())
            throw new IllegalArgumentException("The before object must be resolved");
        if (after != null && !after.isResolved())
            throw new IllegalArgumentException("The after object must be resolved");
        this.before = before;
        this.after = after;
    }

    public void forget()
    {
        if (current != null) {
            current.forget();
        }
        if (before != null) {
            before.forget();
        }
        if (after != null) {
            after.forget();
        }
    }
    
    @Override
    public String toString() {
        return "ChangeInfo[\n"
            + "  author: " + author + "\n"
            + "  current: " + current + "\n"
            + "  before: " + before + "\n"
            + "  after: " + after + "]";
    }
}
