/*
 * Typed model list whose items are persistent objects, adding the IPObjectList resolve and URI
 * methods on top of ModelTypedList. Each resolve method hands the data service either this list
 * itself or a PObjectList over a sub-range.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IListType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Behaves like a list of model pobjects.
 * It wraps lists of PObjects to have resolve methods available.
 */

public class PObjectTypedList extends ModelTypedList implements IPObjectList {

    /**
     * Its own copy of the service taken from the owning object, used by every resolve method.
     */
    private final IDataService dataSvc;

    public PObjectTypedList(IPObject pobject, IListType prototype, boolean readOnly, List data) {
        super(pobject, prototype, readOnly, data);
        this.dataSvc = pobject.getDataSvc();
    }

    @Override
    public void resolve(int first, int lenght) {
        dataSvc.resolve(new PObjectList(dataSvc, this.subList(first, first + lenght)));
    }

    @Override
    public void resolveAll() {
        // Passes this list straight to the service, without the prototype-aware resolver that
        // PObjectList uses.
        dataSvc.resolve(this);
    }

    @Override
    public void resolveFirst(int n) {
        // Example: n = 10 on a 4-item list resolves items 0 to 3.
        dataSvc.resolve(new PObjectList(dataSvc, this.subList(0, Math.min(n, size()))));
    }

    @Override
    public List<SubterraURI> getUrisList() {
        final List<SubterraURI> uris = new ArrayList<SubterraURI>();
        // Each item from this list's iterator is cast to IPObject before its URI is taken.
        for (final Iterator iter = iterator(); iter.hasNext();) {
            final IPObject obj = (IPObject) iter.next();
            uris.add(obj.getUri());
        }
        return uris;
    }

    @Override
    public IDataService getDataService() {
        return dataSvc;
    }
}
