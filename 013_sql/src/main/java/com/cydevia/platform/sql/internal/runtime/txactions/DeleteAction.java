/*
 * Deletes a batch of objects, named by URI, from the SQL database through DBDef, one at a time.
 * The URIs are first sorted with DBHelper.compare, using the platform's object resolver. Each URI
 * is recorded for toString and pushed on ThreadNDC while it is deleted. The URI list also feeds
 * the inherited hasAnyEffect check.
 */
package com.cydevia.platform.sql.internal.runtime.txactions;

import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.index.impl.DBHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delete some objects from the SQL DB.
 */
public class DeleteAction extends QueueableAction {
    private static final long serialVersionUID = -3822379991017527560L;
    @NotNull
    private final List<SubterraURI> uris;
    // Used for toString reporting about the current object
    @Nullable
    private transient SubterraURI current;

    public DeleteAction(@NotNull Collection<SubterraURI> uris) {
        // The copy lets run sort in place without reordering the caller's collection.
        this.uris = new ArrayList<>(uris);
    }

    @Override
    public Void run(@NotNull Connection conn) throws Exception {
        IObjectResolver objectResolver = PlatformContext.getPlatform().lookupService(IObjectResolver.class);
        uris.sort((u1, u2) -> DBHelper.compare(u1, u2, objectResolver));
        for (SubterraURI uri : uris) {
            current = uri;
            ThreadNDC.push("sql: " + uri);
            try {
                DBDef.INSTANCE.delete(conn, uri);
            } finally {
                ThreadNDC.pop();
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
        // Shows null before run starts or after deserialization, since the field is transient, and
        // afterwards the last URI handled.
        return "Deleting " + current;
    }
}
