/*
 * Writes a batch of data objects to the SQL database through DBDef.persist, with the insert,
 * views-cache and removed-in-head flags fixed per action. Every read and removal on the object
 * list locks it. So run and getIdsInvolved work on copies from getDaos, while
 * removeDaosContainedIn may shrink the list. run sorts its copy by object ID with DBHelper.compare
 * and persists each object in turn. When an SQLException occurs, it logs the object that failed
 * before rethrowing.
 */
package com.cydevia.platform.sql.internal.runtime.txactions;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.impl.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persist some DAOs to an SQL DB.
 */
public class PersistAction extends QueueableAction {
    private static final long serialVersionUID = -625466559778252378L;

    /**
     * The lock on this list guards each access in this class; subclasses see it directly as well.
     */
    @NotNull
    protected final Collection<IDataObject> daos;
    private final boolean insert;
    private final boolean updateViewsCache;
    private final boolean removedInHead;

    // Used for toString reporting about the current object
    @Nullable
    private transient SubterraURI current;

    /**
     * Creates a PersistAction that persists the daos.
     *
     * @param daos daos to persist
     */
    public PersistAction(@NotNull Collection<IDataObject> daos, boolean insert, boolean updateViewsCache,
                         boolean removedInHead) {
        this.daos = new ArrayList<>(daos);
        this.insert = insert;
        this.updateViewsCache = updateViewsCache;
        this.removedInHead = removedInHead;
    }

    public void removeDaosContainedIn(Collection<PersistAction> otherActions) {
        // Collects the IDs held by the other actions first. Each of their lists is locked only
        // while it is copied, not while this list's lock is held.
        Set<SubterraURI> otherIds = new HashSet<>();
        for (PersistAction other : otherActions) {
            for (IDataObject otherDao : other.getDaos()) {
                otherIds.add(otherDao.getId());
            }
        }
        synchronized (daos) {
            Iterator<IDataObject> i = daos.iterator();
            while (i.hasNext()) {
                // Matching is by ID only. If this action holds A and B and another holds B, only A
                // is left. If this action is itself among otherActions, it ends up empty.
                if (otherIds.contains(i.next().getId())) {
                    i.remove();
                }
            }
        }
    }

    private List<IDataObject> getDaos() {
        synchronized (daos) {
            // Returns a copy, so callers can sort or iterate it while the original is changed.
            return new ArrayList<>(daos);
        }
    }

    @Override
    public Void run(@NotNull Connection conn) throws Exception {
        List<IDataObject> currentDaos = getDaos();
        IObjectResolver objectResolver = PlatformContext.getPlatform().lookupService(IObjectResolver.class);
        // Sorting the copy leaves the shared list in its original order.
        currentDaos.sort((o1, o2) -> DBHelper.compare(o1.getId(), o2.getId(), objectResolver));
        for (IDataObject dao : currentDaos) {
            current = dao.getId();
            try {
                DBDef.INSTANCE.persist(conn, dao, insert, false, updateViewsCache, removedInHead);
            } catch (SQLException e) {
                Logger.getLogger(PersistAction.class).error("An error occured while persisting " +
                                                            "object: " + current);
                throw e;
            }
        }
        return null;
    }

    @Override
    @NotNull
    protected Collection<SubterraURI> getIdsInvolved() {
        Collection<IDataObject> tmp = getDaos();
        Collection<SubterraURI> result = new ArrayList<>(tmp.size());
        for (IDataObject dao : tmp) {
            result.add(dao.getId());
        }
        return result;
    }

    @Override
    public String toString() {
        // Before run, and after deserialization since the field is transient, this prints null.
        return "Persisting " + current;
    }
}
