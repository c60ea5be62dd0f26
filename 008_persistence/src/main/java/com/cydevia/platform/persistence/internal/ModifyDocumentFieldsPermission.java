/*
 * Defines the permission to modify a Module's fields, meaning its status and any custom field
 * defined for Module in the given context. PersistencePermission.fillParentPermissions calls
 * isRelevant for non-read actions and then adds this permission as a parent. The parent chain runs
 * from the instance-bound permission to the context-wide one, and from there to modify on the
 * prototype.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.PersistencePermissionHelper;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModifyDocumentFieldsPermission extends PersistencePermission {
   @NotNull
   private static ICustomFieldsService cfs = (ICustomFieldsService)PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
   @NotNull
   private static final Set<String> RELEVANT_KEYS = Collections.unmodifiableSet(new HashSet(Arrays.asList("status")));
   @NotNull
   public static final String ACTION_NAME = "modifyFields";
   @NotNull
   public static final String PERMISSION_NAME = "com.cydevia.persistence.object.Module.modifyFields";

   static boolean isRelevant(@NotNull String prototype, @Nullable String key, @Nullable IContextId contextId) {
      // A null key never qualifies and status always does; any other key qualifies only when a
      // context is given and cfs reports it as a Module custom field there. E.g. ("Module",
      // "status", null) is true but ("Module", "x", null) is false.
      return "Module".equals(prototype) && key != null && (RELEVANT_KEYS.contains(key) || contextId != null && cfs.isCustomFieldDefined(key, prototype, contextId, null));
   }

   public ModifyDocumentFieldsPermission(@Nullable IContextId contextId) {
      super("Module", null, "modifyFields", contextId);
   }

   public ModifyDocumentFieldsPermission(@NotNull IPObject pobject) {
      super(pobject, null, "modifyFields");
   }

   /**
    * Rebuilds the permission from its full name; PersistencePermissionFactory sends names ending
    * in modifyFields here.
    */
   ModifyDocumentFieldsPermission(@NotNull String name) {
      super(name);
   }

   /**
    * The instance-bound permission climbs to the context-wide one; the context-wide one climbs to
    * modify on its prototype.
    */
   protected void fillParentPermissions(@NotNull Collection<IPermission> parentsCol) {
      if (this.pobject != null) {
         parentsCol.add(new ModifyDocumentFieldsPermission(this.contextId));
      } else {
         parentsCol.add(new PersistencePermission(this.prototypeName, null, "modify", this.contextId));
      }

   }

   @NotNull
   public PermissionDeniedException denied(@Nullable String user, @Nullable IPermission originalPermission, @Nullable IContextId contextId) {
      // The localized prefix is followed by helper text about the original permission, or about
      // this one when none is given.
      String mess = Localization.getString("permission.denied.modifyDocumentFields") + " " + PersistencePermissionHelper.constructPDEMessage(user, originalPermission != null ? originalPermission : this, contextId, this);
      return new PermissionDeniedException(user, this, contextId, mess);
   }
}
