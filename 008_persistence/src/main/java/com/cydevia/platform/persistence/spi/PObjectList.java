/*
 * List of persistent objects that holds the caller's list directly, so changes through either are
 * visible in the other. Resolve methods pass all entries, the first n or a range to the data
 * service, and the read-only flag blocks set, add and remove.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.pobjects.ProjectsAwareResolver;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class PObjectList extends AbstractList implements IPObjectList {

    private final IDataService dataSvc;

    @NotNull
    private final List<IPObject> pobjects;
    private final boolean readOnly;

    @NotNull
    public static IPObjectList getEmptyReadOnlyList(@NotNull IDataService dataService) {
        // Backed by the shared immutable empty list and flagged read-only.
        return new PObjectList(dataService, Collections.EMPTY_LIST, true);
    }

    public PObjectList(@Nullable IDataService dataSvc, @NotNull List pobjects) {
        this(dataSvc, pobjects, false);
    }

    public PObjectList(@Nullable IDataService dataSvc, @NotNull List pobjects, boolean readOnly) {
        this.dataSvc = dataSvc;
        this.pobjects = pobjects;
        this.readOnly = readOnly;
    }

    @Override
    public Object get(int index) {
        return pobjects.get(index);
    }

    @Override
    public int size() {
        return pobjects.size();
    }

    @Override
    public void resolveAll() {
        // The prototype name comes from the first element and stays null when the list is empty,
        // that element is null or it has no prototype; the resolver then runs the data-service
        // call.
        String proto = null;
        if (!isEmpty()) {
            final IPObject first = (IPObject) get(0);
            if (first != null) {
                final IPrototype p = first.getPrototype();
                if (p != null) {
                    proto = p.getName();
                }
            }
        }
        ProjectsAwareResolver.resolve(proto, new Runnable() {
            @Override
            public void run() {
                dataSvc.resolve(PObjectList.this);
            }
        });
    }

    @Override
    public void resolveFirst(int n) {
        // Example: n = 10 on a 4-element list resolves indices 0 to 3.
        dataSvc.resolve(new PObjectList(dataSvc, this.subList(0, Math.min(n, size()))));
    }

    @Override
    public void resolve(int first, int lenght) {
        // Resolves indices first up to first + lenght, exclusive; subList throws
        // IndexOutOfBoundsException when that passes the size.
        dataSvc.resolve(new PObjectList(dataSvc, this.subList(first, first + lenght)));
    }

    @Override
    public Object set(int index, Object element) {
        if (readOnly) {
            throw new UnsupportedOperationException("This is a read only list");
        }
        // Elements that are not IPObject fail with ClassCastException.
        return pobjects.set(index, (IPObject) element);
    }

    @Override
    public void add(int index, Object element) {
        if (readOnly) {
            throw new UnsupportedOperationException("This is a read only list");
        }
        pobjects.add(index, (IPObject) element);
    }

    @Override
    public Object remove(int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("This is a read only list");
        }
        return pobjects.remove(index);
    }

    @Override
    @NotNull
    public List<SubterraURI> getUrisList() {
        final List<SubterraURI> uris = new ArrayList<SubterraURI>();
        for (IPObject obj: pobjects) {
            uris.add(obj.getUri());
        }
        return uris;
    }

    @Override
    @Nullable
    public IDataService getDataService() {
        return dataSvc;
    }

    /**
     * Returns the backing list itself, so writes through it bypass the read-only check.
     */
    @NotNull
    public List<IPObject> internalGetPObjects() {
        return pobjects;
    }
}
