package com.cydevia.platform.sql.internal.runtime.txactions;

import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.platform.sql.internal.def.TableDef;
import com.cydevia.platform.sql.internal.runtime.ITxAction;
import com.cydevia.subterra.base.SubterraURI;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of an ITxAction that can be queued.
 */
public abstract class QueueableAction implements ITxAction<Void>, Serializable {
    private static final long serialVersionUID = 4232262124177570467L;

    /**
     * Returns true if there is any chance that the action may do something. False positives are possible.
     *
     * @return true if there is any chance that the action may do something
     */
    public boolean hasAnyEffect() {
        // Out-parameter required by getObjectIdAndTable. Its content is never read here.
        TableDef[] tdRef = new TableDef[1];
        boolean hasAnyEffect = false;
        Iterator<SubterraURI> i = getIdsInvolved().iterator();
        // Stops at the first id that resolves to a non-null result. With the default empty ids the
        // answer is false, so a subclass must override one of these methods to report an effect.
        while (i.hasNext() && !hasAnyEffect) {
            hasAnyEffect |= DBDef.INSTANCE.getObjectIdAndTable(i.next(), tdRef) != null;
        }
        return hasAnyEffect;
    }

    /**
     * Return a collection with IDs of all objects involved in the action. Empty if unknown.
     *
     * @return a collection with IDs of all objects involved in the action. Empty if unknown.
     */
    @NotNull
    protected Collection<SubterraURI> getIdsInvolved() {
        return Collections.<SubterraURI>emptyList();
    }
}
