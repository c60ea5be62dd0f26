/*
 * Records objects as deleted in history. For each URI whose revision is above zero, it persists an
 * empty data object through DBDef.persist. The URIs are copied, sorted with DBHelper.compare and
 * handled in turn. The current URI is kept only for toString. The URI list also drives the
 * inherited hasAnyEffect check.
 */
package com.cydevia.platform.sql.internal.runtime.txactions;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.impl.DBHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mark persisted objects as deleted.
 */
public class MarkAsDeletedAction extends QueueableAction {
    private static final long serialVersionUID = -6006501166023185081L;
    @NotNull
    private final List<SubterraURI> uris;
    // Used for toString reporting about the current object
    @Nullable
    private transient SubterraURI current;

    public MarkAsDeletedAction(@NotNull Collection<SubterraURI> uris) {
        // Copied so that the sort in run leaves the caller's collection as it was.
        this.uris = new ArrayList<>(uris);
    }

    @Override
    public Void run(@NotNull Connection conn) throws Exception {
        IObjectResolver objectResolver = PlatformContext.getPlatform().lookupService(IObjectResolver.class);
        uris.sort((u1, u2) -> DBHelper.compare(u1, u2, objectResolver));
        for (SubterraURI uri : uris) {
            current = uri;
            // URIs whose revision from DBHelper.getRev is zero or less get no marker.
            if (DBHelper.getRev(objectResolver, uri) > 0) {
                // create a simple marker object without data and persist it as deleted
                IDataObject dao = new DataObject(uri, null);
                // In the parameter order PersistAction uses, this inserts, updates the views cache
                // and passes removedInHead false. The second flag, which PersistAction leaves
                // false, is true here.
                DBDef.INSTANCE.persist(conn, dao, true, true, true, false);
            }
        }
        return null;
    }

    @Override
    @NotNull
    protected Collection<SubterraURI> getIdsInvolved() {
        return uris;
    }

    @Override
    public String toString() {
        return "Marking as deleted in history " + current;
    }
}
