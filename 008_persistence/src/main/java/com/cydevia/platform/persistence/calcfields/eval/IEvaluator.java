/*
 * Contract for one calculated-field operation: which fields of the item and of its children it
 * reads, and how a result is computed from them.
 */
package com.cydevia.platform.persistence.calcfields.eval;

import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.Set;

public interface IEvaluator {
    boolean needsChildren();
    Object evaluate(IDataObject dao, Collection<IDataObject> children);
    Set<String> getFields();
    Set<String> getChildFields();
}
