/*
 * Holds the permission rules of one context as a map from role name to permission to a list of
 * grant or deny assignments. The parser fills it through put and setDefinedCustomSets. Afterwards
 * addOldModifyPermission and fixCommentRights add derived rules. Lookups then collect matching
 * assignments for a set of roles, filtering those bound to a custom set against the objects being
 * checked. Most methods synchronize on the instance; fillPermissionAssignmentForRoles, filter and
 * fixCommentRights do not.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.Permission;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextPermissionAssignments {
    /**
     * Actions that together imply OLD_MODIFY_ACTION in addOldModifyPermission.
     */
    @NotNull
    public final static Set<String> NEW_MODIFY_ACTIONS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList(new String[] { "modifyFields", "modifyContent", "manageDocument" })));

    @NotNull
    public static String OLD_MODIFY_ACTION = "modify";

    /**
     * Role name, then permission, then assignments in insertion order; duplicates are kept.
     */
    @NotNull
    private final Map<String, Map<IPermission, List<PermissionAssignment>>> assignmentsMap = new HashMap<String, Map<IPermission, List<PermissionAssignment>>>();

    /**
     * Custom set queries per prototype, as handed over by the parser.
     */
    @NotNull
    private final Map<String, LinkedHashSet<String>> definedCustomSets = new HashMap<String, LinkedHashSet<String>>();

    /**
     * Appends to assignments the matches for currentPermission across all roles, skipping roles
     * without rules. For a WildcardPermission nothing is appended to the list: each stored
     * permission whose name matches gets its filtered assignments attached to the wildcard itself,
     * and only non-empty results are attached.
     */
    public void fillPermissionAssignmentForRoles(@Nullable String userName, @NotNull SetOfRoles roles, @NotNull List<IPermission> parentToChildList,
            @NotNull IPermission currentPermission, @NotNull List<PermissionAssignment> assignments) {
        for (String role : roles) {
            List<PermissionAssignment> ass = null;

            Map<IPermission, List<PermissionAssignment>> map = assignmentsMap.get(role);
            if (map != null) {
                if (currentPermission instanceof WildcardPermission) {
                    WildcardPermission wp = (WildcardPermission) currentPermission;
                    for (Map.Entry<IPermission, List<PermissionAssignment>> e : map.entrySet()) {
                        IPermission other = e.getKey();
                        if (wp.matches(other.getName())) {
                            List<PermissionAssignment> temp = new ArrayList<PermissionAssignment>();
                            filter(userName, e.getValue(), parentToChildList, temp);
                            if (!temp.isEmpty()) {
                                wp.addKeyAssignments(other, temp);
                            }
                        }
                    }
                    // Skips the exact-match step below for wildcard lookups.
                    continue;
                } else {
                    ass = map.get(currentPermission);
                }
            }

            if (ass != null) {
                filter(userName, ass, parentToChildList, assignments);
            }
        }
    }

    /**
     * Assignments without a custom set pass unchanged. For one with a set, the user query is
     * expanded with userName and checked against each permission in the chain. The first
     * permission reported inside the set, or undecidable (null) when the rule is a grant, adds the
     * assignment once and stops the loop, so an undecidable deny is dropped.
     */
    private void filter(@Nullable String userName, @NotNull List<PermissionAssignment> ass, @NotNull List<IPermission> parentToChildList,
            @NotNull List<PermissionAssignment> assignments) {
        for (PermissionAssignment pa : ass) {

            String customSet = pa.getCustomSet();
            if (customSet == null) {
                assignments.add(pa);
            } else {
                // for example, when checking module document, then custom sets of both modules and sub document objects are the part of chain
                for (IPermission original : parentToChildList) {
                    String cs = PersistencePermissionHelper.expandUserQuery(ObjectUtils.notNull(customSet), userName);
                    Boolean isInCustomSet = original.isInCustomSet(cs);
                    if (Boolean.TRUE.equals(isInCustomSet) || (isInCustomSet == null && pa.isGranted())) {
                        // When expansion changed the set, a copy carries the expanded set and the
                        // stored assignment is left untouched.
                        if (!cs.equals(customSet)) {
                            assignments.add(new PermissionAssignment(pa.getPermission(), cs, pa.isGranted()));
                        } else {
                            assignments.add(pa);
                        }
                        break;
                    }

                }
            }
        }
    }

    /**
     * Creates the inner map and list on first use; an identical assignment added twice is
     * appended, not merged.
     */
    public synchronized void put(@NotNull String roleName, @NotNull PermissionAssignment assignment) {
        Map<IPermission, List<PermissionAssignment>> map = assignmentsMap.get(roleName);
        if (map == null) {
            assignmentsMap.put(roleName, map = new HashMap<IPermission, List<PermissionAssignment>>());
        }

        IPermission permission = assignment.getPermission();
        List<PermissionAssignment> assignments = map.get(permission);
        if (assignments == null) {
            map.put(permission, assignments = new ArrayList<PermissionAssignment>());
        }
        assignments.add(assignment);
    }

    /**
     * Returns a new flat list over all permissions of the role, empty for an unknown role, so
     * callers get a snapshot rather than the stored lists.
     */
    @NotNull
    public synchronized List<PermissionAssignment> getAssignmentForRole(@NotNull String roleId) {
        List<PermissionAssignment> assignments = new ArrayList<PermissionAssignment>();
        Map<IPermission, List<PermissionAssignment>> map = assignmentsMap.get(roleId);
        if (map != null) {
            for (List<PermissionAssignment> listOfAsses : map.values()) {
                assignments.addAll(listOfAsses);
            }
            return assignments;
        }
        return assignments;
    }

    /**
     * Adds an old-style modify assignment where a role holds all three new modify actions for the
     * same name, custom set and grant state. The key joins the name without its action, the custom
     * set and the polarity. For example, granted X.modifyFields and X.modifyContent give the key
     * X._granted counts of 1 and 2, and a granted X.manageDocument then adds a granted X.modify.
     * The count is per key, not per action, so any three matching assignments trigger it.
     */
    public synchronized void addOldModifyPermission() {
        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        for (String role : assignmentsMap.keySet()) {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            for (PermissionAssignment assignment : getAssignmentForRole(role)) {
                String permName = assignment.getPermission().getName();
                String action = PersistencePermissionHelper.extractActionFromName(permName);
                if (NEW_MODIFY_ACTIONS.contains(action)) {
                    String customSet = assignment.getCustomSet();
                    String prefix = permName.replace(action, "");
                    String key = ((customSet != null) ? (prefix + customSet) : prefix) + (assignment.isGranted() ? "_granted" : "_denied");
                    Integer counter = map.get(key);

                    if (counter == null) {
                        map.put(key, 1);
                    } else if (counter == 2) {
                        String oldModify = prefix + OLD_MODIFY_ACTION;
                        IPermission permisison = securityService.constructPermission(oldModify);
                        // The role already has an inner map, so put changes only that map and not
                        // the key set being iterated. The inner loop runs over a copy from
                        // getAssignmentForRole. Removing the key makes a further trio start a new
                        // count.
                        put(role, new PermissionAssignment(permisison, customSet, assignment.isGranted()));
                        map.remove(key);
                    } else {
                        map.put(key, counter + 1);
                    }
                }
            }
        }
    }

    /**
     * Merges into the existing map; a prototype present in both is replaced by the new query set.
     */
    public synchronized void setDefinedCustomSets(Map<String, LinkedHashSet<String>> customSets) {
        definedCustomSets.putAll(customSets);
    }

    @Nullable
    public synchronized LinkedHashSet<String> getDefinedCustomSets(@NotNull String proto) {
        return definedCustomSets.get(proto);
    }

    public synchronized boolean isEmpty() {
        return assignmentsMap.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return assignmentsMap.toString();
    }

    /**
     * Runs only for contexts in the default cluster that have a context name.
     */
    public void fixCommentRights(@NotNull IContextId contextId) {
        if (!contextId.getClusterName().equals("default")) {
            return;
        }
        if (contextId.getContextName() == null) {
            return;
        }
        // This will extend the rights of assignments to comments. If
        // roles contains assignment with Module.modifyContent,
        // automatically adds ModuleComment.create with same rights.
        IPermission modifyContentPermission = new Permission("com.cydevia.persistence.object.Module.modifyContent");
        IPermission createCommentContentPermission = new Permission("com.cydevia.persistence.object.ModuleComment.create");
        for (String role : assignmentsMap.keySet()) {
            Map<IPermission, List<PermissionAssignment>> map = assignmentsMap.get(role);
            // Roles that already have an explicit comment create rule keep it unchanged.
            if (map != null && map.containsKey(modifyContentPermission) && !map.containsKey(createCommentContentPermission)) {
                List<PermissionAssignment> appendPermission = new ArrayList<PermissionAssignment>();
                for (PermissionAssignment permission : map.get(modifyContentPermission)) {
                    String customSet = permission.getCustomSet();
                    // Grants are copied with their custom set. A deny is copied only when
                    // restricted to a custom set, so an unconditional deny on modifyContent does
                    // not forbid creating comments.
                    if (permission.isGranted() || (permission.isDenied() && customSet != null)) {
                        appendPermission.add(new PermissionAssignment(createCommentContentPermission, customSet, permission.isGranted()));
                    }
                }
                if (!appendPermission.isEmpty()) {
                    map.put(createCommentContentPermission, appendPermission);
                }
            }
        }
    }
}
