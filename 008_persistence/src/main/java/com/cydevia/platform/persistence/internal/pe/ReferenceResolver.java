/*
 * Builds a delegating reference resolver that adds one extra resolver, keyed by the prototype name
 * "TimePoint". On serialization, that resolver strips the context id from an object id. On
 * deserialization, it walks from the referral context up through its parent contexts. At each step
 * it sets that context on the id and asks the object accessor for the object at the matching URI,
 * keeping the first context where one exists.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.subterra.persistence.reference.impl.AbstractReferenceResolver;
import com.cydevia.subterra.persistence.reference.impl.DelegatingReferenceResolver;

import java.util.Collections;
import java.util.Map;

/**
 * Delegating reference resolver with an extra resolver for time points, which are looked up
 * in the referral context and then in its parent contexts.
 */
public class ReferenceResolver extends DelegatingReferenceResolver {

  public ReferenceResolver(IPersistenceEngine engine, IObjectAccessor objectAccessor) {
    super(engine, constructExtraResolvers(engine, objectAccessor));
  }

  /**
   * Returns a one-entry immutable map, so "TimePoint" is the only prototype name given a custom
   * resolver here.
   */
  private static Map<String, ? extends IReferenceResolver> constructExtraResolvers(IPersistenceEngine engine, IObjectAccessor objectAccessor) {
    return Collections.singletonMap("TimePoint", new TimePointReferenceResolver(engine, "TimePoint", objectAccessor));
  }


  private static class TimePointReferenceResolver extends AbstractReferenceResolver {

    private final IObjectAccessor objectAccessor;

    public TimePointReferenceResolver(IPersistenceEngine engine, String protoName, IObjectAccessor objectAccessor) {
      super(engine, protoName);
      this.objectAccessor = objectAccessor;
    }

    /**
     * For example, with referral context C whose parent is P, the id is tried with C and then with
     * P. The walk stops when getParentContextId returns null.
     */
    @Override
    protected IObjectId modifyObjectIdAfterDeserialization(IObjectId deserializedObjId, IContextId referralContextId) {
      IContextManager contextManager = getEngine().getContextManager();
      IObjectResolver objectResolver = getEngine().getObjectResolver();
      IContextId current = referralContextId;
      while(current != null) {
        deserializedObjId = deserializedObjId.setContextId(current);
        SubterraURI timePointURI = objectResolver.getSubterraURIForObjectId(deserializedObjId);
        IDataObject timePoint = objectAccessor.getObject(timePointURI);
        if(timePoint != null) {
          return deserializedObjId;
        }
        current = contextManager.getParentContextId(current);
      }
      // Reached only when no context in the chain holds the object, so the id gets the referral
      // context back instead of the last ancestor tried.
      return deserializedObjId.setContextId(referralContextId);
    }

    /**
     * Stored references carry no context, which is why deserialization has to rebuild one by
     * searching the context chain.
     */
    @Override
    protected IObjectId modifyObjectIdForSerialization(IObjectId objId, IContextId contextId) {
      return objId.removeContextId();
    }

  }

}
