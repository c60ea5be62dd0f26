/*
 * Storage contract for calculated field values: creating the storage root, reading and writing
 * each object's field map, clearing one or all contexts, checking integrity and dumping contents.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.Map;
import java.util.Set;

public interface ICalculatedFieldsStorage {

    boolean isCreated();

    boolean create();

    void clearStorage(IContextId contextId);

    void clearStorage();

    Map<String, Object> getCalculatedFields(IObjectId objectId);

    Set<String> getCalculatedFieldNames(IObjectId objectId);

    void writeCalculatedFields(IObjectId objectId, Map<String, Object> values);

    boolean check();

    void dump();
}
