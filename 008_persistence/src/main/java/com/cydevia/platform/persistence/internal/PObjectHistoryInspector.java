/*
 * Links object ids at a given revision to current objects. getObjectId resolves a Subterra URI
 * through the data service and pins a revision on its local id. isHistoricalId loads the object at
 * such an id, maps its stored location to the current location with DocumentStorage, and compares
 * the result with the current object's location. Both locations come from the object's "location"
 * value.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.DocumentStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PObjectHistoryInspector {
   @NotNull
   private static final String KEY_LOCATION = "location";
   @NotNull
   private IDataService dataService;

   public PObjectHistoryInspector(@NotNull IDataService dataService) {
      this.dataService = dataService;
   }

   @NotNull
   public IObjectId getObjectId(@NotNull SubterraURI uri, @Nullable String revision) {
      IObjectId id = this.dataService.getObjectIdForSubterraURI(uri);
      // The setters are used for their return values; the result is the resolved id carrying the
      // given revision, which may be null.
      return id.setLocalId(id.getLocalId().setRevision(revision));
   }

   /**
    * Throws IllegalArgumentException unless the id has a revision and the object has none. Returns
    * false when the object at the historical id cannot be resolved.
    */
   public boolean isHistoricalId(@NotNull IObjectId id, @NotNull IPObject object) {
      if (id.getLocalId().getRevision() == null) {
         throw new IllegalArgumentException("id does not have revision");
      } else if (object.getRevision() != null) {
         throw new IllegalArgumentException("object has revision");
      } else {
         IPObject otherObject = this.dataService.getInstance(id);
         if (otherObject.isUnresolvable()) {
            return false;
         } else {
            // The historical location is converted to its current form first, so the comparison is
            // made between current locations, not against the location recorded at that revision.
            ILocation currentOtherLocation = DocumentStorage.getCurrentLocation(this.getLocation(otherObject));
            return currentOtherLocation.equals(this.getLocation(object));
         }
      }
   }

   @NotNull
   private ILocation getLocation(@NotNull IPObject object) {
      ILocation location = (ILocation)object.getValue("location");
      // Objects passed here are expected to carry a location; the non-null check is delegated to
      // ObjectUtils.notNull.
      return (ILocation)ObjectUtils.notNull(location);
   }
}
