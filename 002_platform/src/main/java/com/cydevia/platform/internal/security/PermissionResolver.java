/*
 * Decides whether a user with a given set of roles holds a permission in a context. A check first
 * looks in a per-transaction cache keyed by context, role set and permission name. On a miss it
 * walks from the context up through its parents. In each context it collects matching assignments,
 * climbing to parent permissions until some are found, and picks one by precedence: custom set,
 * then granted, then denied. The first context that yields an assignment decides, otherwise the
 * result is a denial, and a thread-local flag makes any check started during another check on the
 * same thread return a nested-checking grant.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.TransactionLocal;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.internal.IPrototypeInfoProvider;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.spi.security.IACLConfigProvider;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PermissionResolver {
    private static final boolean DEBUG = false;

    @NotNull
    private final SecurityService security;
    @NotNull
    private final IContextService ctxService;
    @NotNull
    private IPrototypeInfoProvider prototypeInfoProvider;
    /**
     * Set only while hasPermission runs on the current thread, and only its presence is tested,
     * not its value.
     */
    @NotNull
    private final ThreadLocal<Boolean> nestedChecking = new ThreadLocal<Boolean>();

    /**
     * Built once in the constructor; supplies the parsed assignments of each context to the
     * hierarchy walk and to getPermissionsForContext.
     */
    @NotNull
    private final AllContextsPermissionAssignments allAssignments;


    public PermissionResolver(@NotNull SecurityService security,
                              @NotNull IContextService ctxService,
                              @NotNull IACLConfigProvider aclConfigProvider,
                              @NotNull KnownContextsCache knownCache,
                              @NotNull IPrototypeInfoProvider prototypeInfoProvider)
    {
        this.security = security;
        this.ctxService = ctxService;
        this.prototypeInfoProvider = prototypeInfoProvider;
        this.allAssignments = new AllContextsPermissionAssignments(new ACLParser(security), aclConfigProvider, knownCache, ctxService);
    }

    /**
     * Public entry point: guards against re-entry on the same thread, then delegates to the cached
     * resolution.
     */
    @NotNull
    public PermissionAssignment hasPermission(@Nullable String userName,
                                              @NotNull SetOfRoles userRoles,
                                              @NotNull IPermission permission,
                                              @NotNull IContextId contextId)
    {
        if (nestedChecking.get() != null) {
            // nested permission check
            // never cache anything while this situation is in
            return PermissionAssignment.GRANTED_NESTED_CHECKING;
        }
        nestedChecking.set(true);
        try {
            return hasPermissionInternal(userName, userRoles, permission, contextId);
        } finally {
            // Removing rather than storing false matters, because the guard above tests for null,
            // so any stored value, even false, would make every later check on this thread count
            // as nested.
            nestedChecking.remove();
        }
    }

    /**
     * An exact cache hit on the permission name returns at once. Otherwise the permission may be
     * wrapped as a wildcard, the cache is tried under the wildcard name, and only then is the
     * context hierarchy walked. Missing inner maps for the context and role set are created on the
     * way, so ppMap is always present for the puts below.
     */
    @NotNull
    private PermissionAssignment hasPermissionInternal(@Nullable String userName,
                                                       @NotNull SetOfRoles userRoles,
                                                       @NotNull IPermission permission,
                                                       @NotNull IContextId ctxId)
    {
        // quick cache check
        Map<IContextId, Map<SetOfRoles, Map<String, PermissionAssignment>>> contextMap = this.cache.get();
        Map<SetOfRoles, Map<String, PermissionAssignment>> roleMap = contextMap.get(ctxId);
        if (roleMap == null) {
            contextMap.put(ctxId, roleMap = new HashMap<SetOfRoles, Map<String, PermissionAssignment>>());
        }
        Map<String, PermissionAssignment> ppMap = roleMap.get(userRoles);
        if (ppMap == null) {
            roleMap.put(userRoles, ppMap = new HashMap<String, PermissionAssignment>());
        }
        PermissionAssignment ass = ppMap.get(permission.getName());
        if (ass == null) {
            // Passed only to maybeWrap; this method does not read it afterwards.
            Map<String, PermissionAssignment> collectedResults = new HashMap<String, PermissionAssignment>();
            IPermission wildcard = WildcardPermission.maybeWrap(permission, collectedResults);
            String wildcardName = wildcard.getName();

            // While a work item template is being created, a check of a NEW instance permission
            // first drops every cached NEW instance entry for this context and role set, so such
            // checks are resolved afresh instead of reusing an earlier answer.
            if (WorkItemTemplateCreateContext.isIn() && isNewInstancePermission(permission.getName())) {
                removeAllNewInstanceFromCache(ppMap);
            }

            // check with wildcard name for the cache
            ass = ppMap.get(wildcardName);
            if (ass == null) {
                // not cached yet, resolve it through the context hierarchy
                ass = hasPermissionInternalImpl(userName, userRoles, wildcard, ctxId);
                // The result is cached under the wildcard name only when an object id can be
                // extracted from that name. Otherwise it is returned unstored unless
                // processCollectedResults or the modify-context branch below stores it.
                if (PersistencePermissionHelper.extractObjectIdFromName(wildcardName) != null) {
                    ppMap.put(wildcardName, ass);
                }
                if (wildcard instanceof WildcardPermission) {
                    WildcardPermission wp = (WildcardPermission) wildcard;
                    // An invalid wildcard's entry is dropped and the original permission is
                    // resolved instead; that second result is returned without being cached.
                    if (wp.isInvalid()) {
                        ppMap.remove(wildcardName);
                        // try again with original permission
                        ass = hasPermissionInternalImpl(userName, userRoles, permission, ctxId);
                    } else {
                        // Lets the wrapper write its collected results into this context's cache.
                        // Afterwards an entry under the original permission name, if one was
                        // written, takes precedence over the wildcard result.
                        wp.processCollectedResults(ppMap);
                        // In a work item template modify context, a NEW instance permission with a
                        // key other than type is cached under the wildcard name even when the
                        // object-id rule above did not store it.
                        if (WorkItemTemplateModifyContext.isIn() && isNewInstancePermissionToCache(permission.getName())) {
                            ppMap.put(wildcardName, ass);
                        }
                        PermissionAssignment orig = ppMap.get(permission.getName());
                        if (orig != null) {
                            ass = orig;
                        }
                    }
                }
            }
        }
        return ass;
    }

    /**
     * True only when the name has a key other than type and its instance part is NEW; a name with
     * key type and instance NEW gives false.
     */
    private boolean isNewInstancePermissionToCache(@NotNull String permissionName) {
        String permissionKeyName = PersistencePermissionHelper.extractKeyFromName(permissionName);
        if (permissionKeyName != null
                && !permissionKeyName.equals("type")
                && isNewInstancePermission(permissionName))
        {
            return true;
        }
        return false;
    }

    /**
     * Compares the extracted instance part case-sensitively with NEW; a name without an instance
     * part gives false.
     */
    private boolean isNewInstancePermission(@NotNull String permissionName) {
        String permissionInstanceName = PersistencePermissionHelper.extractInstanceFromName(permissionName);
        if (permissionInstanceName != null && permissionInstanceName.equals("NEW")) {
            return true;
        }
        return false;
    }

    /**
     * Collects matching keys first and removes them in a second pass, since removing from a
     * HashMap while iterating its key set would throw a ConcurrentModificationException.
     */
    private void removeAllNewInstanceFromCache(@NotNull Map<String, PermissionAssignment> permissionMap) {
        List<String> permissionsToRemove = new ArrayList<String>();
        for (String permissionName : permissionMap.keySet()) {
            if (isNewInstancePermission(permissionName))
                permissionsToRemove.add(permissionName);
        }
        for (String permissionName : permissionsToRemove) {
            permissionMap.remove(permissionName);
        }
    }

    /**
     * The first context whose assignments yield a non-null result decides, so a denial found on a
     * child context hides a grant on its parent. Contexts without assignments are skipped, and
     * reaching the top without a result gives DENIED_NO_SUITABLE_ASSIGNMENT.
     */
    @NotNull
    private PermissionAssignment hasPermissionInternalImpl(@Nullable String userName,
                                                           @NotNull SetOfRoles userRoles,
                                                           @NotNull IPermission permission,
                                                           @NotNull IContextId ctxId)
    {
        IContextId contextId = ctxId;
        while (contextId != null) {

            ContextPermissionAssignments cpAssignments = allAssignments.getAssignmentsForContext(contextId);
            if (cpAssignments != null) {
                PermissionAssignment ass = resolvePermissionAssignments(userName, userRoles, permission, cpAssignments);
                if (ass != null) {
                    return ass;
                }
            }
            contextId = getParentContext(contextId);
        }
        return PermissionAssignment.DENIED_NO_SUITABLE_ASSIGNMENT;
    }

    /**
     * The global context of a cluster x steps to the global context of default, whose own parent
     * then comes from the context service. Any named context goes straight to the context service,
     * and a null parent ends the walk.
     */
    @Nullable
    private IContextId getParentContext(@NotNull IContextId contextId) {
        if (contextId.getContextName() == null
                && contextId.getClusterName() != null
                && !"default".equals(contextId.getClusterName()))
        {
            // global context of a non-default cluster falls back to the default cluster
            return ContextId.getGlobalContextId("default");
        }
        return ctxService.getParentContextId(contextId);
    }

    /**
     * Returns null when no assignment matches in this context, which tells the caller to move on
     * to the parent context.
     */
    @Nullable
    private PermissionAssignment resolvePermissionAssignments(@Nullable String userName,
                                                              @NotNull SetOfRoles userRoles,
                                                              @NotNull IPermission permission,
                                                              @NotNull ContextPermissionAssignments cpAssignments)
    {
        List<PermissionAssignment> assignments = new ArrayList<PermissionAssignment>();
        // Copied into mutable collections because the fill step inserts parent permissions at the
        // front of the list and replaces map values with role sets extended by dynamic roles.
        fillPermissionAssignmentForUser(userName, new ArrayList<IPermission>(Collections.singletonList(permission)),
                new LinkedHashMap<IPermission, SetOfRoles>(Collections.<IPermission, SetOfRoles>singletonMap(permission, userRoles)),
                cpAssignments, assignments, permission);
        if (assignments.isEmpty()) {
            return null;
        }
        // evaluate assignments and return best in the context
        return evaluate(assignments, cpAssignments, permission, userName);
    }

    /**
     * Custom-set assignments rejected by canSkipCustomSetAssignment are ignored. The first
     * remaining one is kept, and later ones replace it only as canOverwriteCustomSetAssignment
     * allows. For plain granted and denied assignments the first of each in list order wins.
     * Returns null when nothing qualifies, for example when every entry is a skipped custom-set
     * assignment.
     */
    @Nullable
    PermissionAssignment evaluate(@NotNull List<PermissionAssignment> assignments,
                                  @NotNull ContextPermissionAssignments cpAssignments,
                                  @NotNull IPermission permission,
                                  @Nullable String userName)
    {
        PermissionAssignment grantedAssign = null;
        PermissionAssignment deniedAssign = null;
        PermissionAssignment customSetAssign = null;
        for (PermissionAssignment assignment: assignments) {
            String customSet = assignment.getCustomSet();
            if (customSet != null) {
                if ((!canSkipCustomSetAssignment(cpAssignments, assignment, permission, userName))
                    && (customSetAssign == null || canOverwriteCustomSetAssignment(assignment, customSetAssign)))
                {
                    customSetAssign = assignment;
                }
            } else if (assignment.isGranted() && grantedAssign == null) {
                grantedAssign = assignment;
            } else if (assignment.isDenied() && deniedAssign == null) {
                deniedAssign = assignment;
            }
        }
        if (customSetAssign != null) {
            // if both CS and Granted, CS
            return customSetAssign;
        }
        if (grantedAssign != null) {
            // both Granted and Denied, and no CS, then Granted
            return grantedAssign;
        }
        if (deniedAssign != null) {
            // there is Denied and no Granted nor CS, then Denied
            return deniedAssign;
        }
        return null;
    }

    /**
     * Only a granted assignment may replace a stored denied one, never the reverse. It does so
     * when the full names are equal or the comment-on-module pairing applies; two granted or two
     * denied assignments never replace each other, so the earlier one stays.
     */
    private boolean canOverwriteCustomSetAssignment(@NotNull PermissionAssignment currentAssignment, @NotNull PermissionAssignment customSetAssign) {
        if (currentAssignment.isGranted() && customSetAssign.isDenied()) {
            // overwrite if full names match
            if (customSetAssign.getFullName().equals(currentAssignment.getFullName())) {
                return true;
            }

            // overwrite also when comment createion is done with modify on Module
            if (isCompatibleCustomSetAssignment(currentAssignment, customSetAssign)) {
               return true;
            }
        }
        return false;
    }

    /**
     * Matches only a ModuleComment create assignment against a stored Module modify assignment,
     * and then only if both custom sets are present and equal after enrichment is removed and they
     * are unwrapped.
     */
    private static boolean isCompatibleCustomSetAssignment(@NotNull PermissionAssignment currentAssignment, @NotNull PermissionAssignment customSetAssign) {
        if (!currentAssignment.getPermission().getName().equals("com.cydevia.persistence.object.ModuleComment.create")) {
            return false;
        }

        if (!customSetAssign.getPermission().getName().equals("com.cydevia.persistence.object.Module.modify")) {
            return false;
        }
        String currentAssignmentCustomSet = extractCustomSet(currentAssignment.getCustomSet());
        if (currentAssignmentCustomSet == null) {
            return false;
        }

        String customSetAssignCustomSet = extractCustomSet(customSetAssign.getCustomSet());
        if (customSetAssignCustomSet == null)
            return false;

        if (!currentAssignmentCustomSet.equals(customSetAssignCustomSet))
            return false;

        return true;
    }

    /**
     * Strips enrichment before unwrapping, so custom sets that differ only in enrichment give the
     * same result; null stays null.
     */
    @Nullable
    private static String extractCustomSet(@Nullable String customSet) {
        if (customSet != null) {
            customSet = CustomSet.removeEnrichment(customSet);
            return CustomSet.unwrap(customSet);
        }
        return null;
    }

    /**
     * Both prototypes are first mapped to their containers. The context's custom sets defined for
     * the assignment's prototype are scanned in their defined order, each expanded for this user.
     * The assignment is kept as soon as one equals its own custom set while the checked permission
     * has the same prototype or the instance prototype. It is skipped as soon as the checked
     * permission turns out to lie in one of them. With no defined sets, or when none decides, it
     * is kept.
     */
    private boolean canSkipCustomSetAssignment(@NotNull ContextPermissionAssignments cpAssignments,
                                               @NotNull PermissionAssignment assignment,
                                               @NotNull IPermission permission,
                                               @Nullable String userName)
    {
        String proto = getContainerIfAny(PersistencePermissionHelper.extractPrototypeFromName(assignment.getPermission().getName()));
        String permProto = getContainerIfAny(PersistencePermissionHelper.extractPrototypeFromName(permission.getName()));
        if (proto == null) {
            // system Acl. only evaluate the permissions
            return false;
        }
        LinkedHashSet<String> contextCustomSets = cpAssignments.getDefinedCustomSets(proto);
        if (contextCustomSets != null) {
            String customSet = assignment.getCustomSet();
            for (String cs: contextCustomSets) {
                cs = PersistencePermissionHelper.expandUserQuery(cs, userName);
                if (sameCustomSet(cs, customSet)
                        && (proto.equals(permProto) || "instance".equals(permProto)))
                {
                    return false;
                }
                Boolean isInCustomSet = permission.isInCustomSet(cs);
                // A null answer is treated like false, so only an explicit TRUE skips the
                // assignment.
                if (isInCustomSet != null && Boolean.TRUE.equals(isInCustomSet)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * After enrichment is removed, the sets match when equal or when unwrapping either one makes
     * it equal to the other; two nulls match and a single null does not.
     */
    private boolean sameCustomSet(@Nullable String customSet1, @Nullable String customSet2) {
        if (customSet1 != null && customSet2 != null) {
            customSet1 = CustomSet.removeEnrichment(customSet1);
            customSet2 = CustomSet.removeEnrichment(customSet2);
            if (customSet1.equals(customSet2)
                    || CustomSet.unwrap(customSet1).equals(customSet2)
                    || customSet1.equals(CustomSet.unwrap(customSet2)))
            {
                return true;
            }
            return false;
        } else if (customSet1 == customSet2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A known prototype maps to its container, falling back to itself when it has none; a
     * prototype unknown to the provider is returned unchanged.
     */
    @Nullable
    private String getContainerIfAny(@Nullable String prototype) {
        if (prototype == null) {
            return null;
        }
        if (!prototypeInfoProvider.exists(prototype)) {
            return prototype;
        }
        String container = prototypeInfoProvider.getContainer(prototype);
        return container != null ? container : prototype;
    }

    /**
     * Fills assignments for the current permission level; if none match, it moves to the parent
     * permissions and recurses. It stops at the first level that yields anything or when no
     * parents remain. Each climb inserts parents at the front of parentToChildList, so the list
     * runs from parent down to the checked permission.
     */
    private void fillPermissionAssignmentForUser(@Nullable String userName,
                                                 @NotNull List<IPermission> parentToChildList,
                                                 @NotNull Map<IPermission, SetOfRoles> permissionRolesMap,
                                                 @NotNull ContextPermissionAssignments cpAssignment,
                                                 @NotNull List<PermissionAssignment> assignments,
                                                 @NotNull  IPermission perm)
    {
        for (Map.Entry<IPermission, SetOfRoles> e: permissionRolesMap.entrySet()) {
            IPermission permission = e.getKey();
            // add dynamic roles to user roles
            SetOfRoles roles = e.getValue().addAll(permission.getDynamicRoles(userName));
            e.setValue(roles);
            cpAssignment.fillPermissionAssignmentForRoles(userName, roles, parentToChildList, permission, assignments);
            if (permission instanceof WildcardPermission) {
                // notifiy assigned CS permissions about evaluating an assignment
                ((WildcardPermission) permission).evaluate(this, cpAssignment, perm, userName);
            }
        }
        // Stopping here means a match on a more specific permission hides any assignment made on
        // its parents in the same context.
        if (!assignments.isEmpty()) {
            return;
        }
        // no assignments found on this level, so go one level up to the parent permissions
        Map<IPermission, SetOfRoles> parentPermissionRolesMap = constructParentPermissions(permissionRolesMap, parentToChildList);
        if (parentPermissionRolesMap.isEmpty()) {
            return;
        }
        fillPermissionAssignmentForUser(userName, parentToChildList, parentPermissionRolesMap, cpAssignment, assignments, perm);
    }

    @NotNull
    private Map<IPermission, SetOfRoles> constructParentPermissions(@NotNull Map<IPermission, SetOfRoles> permissionRolesMap,
                                                                    @NotNull List<IPermission> parentToChildList)
    {
        // A LinkedHashMap keeps parents in discovery order, which is the order the next level is
        // evaluated in.
        Map<IPermission, SetOfRoles> result = new LinkedHashMap<IPermission, SetOfRoles>();
        for (Map.Entry<IPermission, SetOfRoles> e: permissionRolesMap.entrySet()) {
            IPermission permission = e.getKey();
            SetOfRoles baseParentRoles = e.getValue();
            for (IPermission parentPerm : security.getParentPermissions(permission)) {
                // A parent reached from several children combines the role sets of all those
                // children.
                result.put(parentPerm, baseParentRoles.addAll(result.get(parentPerm)));
                parentToChildList.add(0, parentPerm);
            }
        }
        return result;
    }

    // per-transaction cache: context -> roles -> permission name -> assignment
    @NotNull
    private final TransactionLocal<Map<IContextId, Map<SetOfRoles, Map<String, PermissionAssignment>>>> cache =
            new TransactionLocal<Map<IContextId, Map<SetOfRoles, Map<String, PermissionAssignment>>>>() {
                // Gives each transaction its own empty map on first access, so cached answers are
                // reused only within that transaction.
                @Override
                protected Map<IContextId, Map<SetOfRoles, Map<String, PermissionAssignment>>> initialValue() {
                    return new HashMap<IContextId, Map<SetOfRoles, Map<String, PermissionAssignment>>>();
                }
            };

    /**
     * Returns the raw assignments defined on exactly this context, or null; unlike hasPermission
     * it neither walks parents nor uses the cache.
     */
    @Nullable
    public ContextPermissionAssignments getPermissionsForContext(@NotNull IContextId contextId) {
        return allAssignments.getAssignmentsForContext(contextId);
    }
}
