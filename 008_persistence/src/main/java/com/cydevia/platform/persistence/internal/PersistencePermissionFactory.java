/*
 * Turns a permission name into a permission object, choosing the class from the action suffix at
 * the end of the name. Suffixes are checked in a fixed order and the first match wins. Any other
 * name falls back to PersistencePermission, whose constructor parses it or rejects it.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.spi.security.IPermissionFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistencePermissionFactory implements IPermissionFactory {
   @Nullable
   private String description;

   public void setDescription(@Nullable String description) {
      this.description = description;
   }

   @NotNull
   public IPermission constructPermission(@NotNull String name) {
      if (name.endsWith("manageDocument")) {
         return new ManageDocumentPermission(name);
      } else if (name.endsWith("modifyContent")) {
         return new ModifyDocumentContentPermission(name);
      } else if (name.endsWith("modifyFields")) {
         return new ModifyDocumentFieldsPermission(name);
      } else if (name.endsWith("sign")) {
         return new SignDocumentPermission(name);
      } else {
         // Plain create, read, modify and delete names land here; PersistencePermission throws
         // IllegalArgumentException for names its helper does not recognise.
         return (IPermission)(name.endsWith("manageSignatures") ? new ManageSignaturesDocumentPermission(name) : new PersistencePermission(name));
      }
   }

   @Nullable
   public String getDescription() {
      return this.description;
   }
}
