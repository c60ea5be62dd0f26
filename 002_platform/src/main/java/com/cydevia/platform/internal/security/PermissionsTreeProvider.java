/*
 * Builds the permission tree shown for editing roles: a nameless root with one group node per
 * area, each holding permission ids, some tied to dynamic roles such as author or assignee.
 * buildTree produces the fixed layout, where the global flag and two system properties decide
 * which groups and permissions appear. createCustomSetNode is then called on one of those groups
 * to add a CustomSet node. The first such call for a group moves the group's existing permissions
 * into an "others" child. The set node gets a copy of each persistence permission with the set's
 * query inserted, enriched through an association when the permission's prototype differs from the
 * set's. Group labels go through localization and fall back to the plain English id.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Help building permissions tree
 */
public class PermissionsTreeProvider {
  /**
   * Each dynamic role array is passed by reference to every node that uses it, so one instance is
   * shared across many nodes.
   */
  private static final String[] DYN_ROLE_SELF = new String[] { "self" };
  private static final String[] DYN_ROLE_LEAD = new String[] { "lead" };
  private static final String[] DYN_ROLE_AUTHOR_ASSIGNEE = new String[] { "author", "assignee" };
  private static final String[] DYN_ROLE_DOCUMENT_AUTHOR = new String[] { "document_author" };
  private static final String[] DYN_ROLE_DOCUMENT_COMMENT_AUTHOR = new String[] { "document_author", "comment_author" };
  private static final String[] DYN_ROLE_AUTHOR_COMMENT_AUTHOR = new String[] { "author", "comment_author" };
  private static final String[] DYN_ROLE_AUTHOR = new String[] { "author" };

  /**
   * These ids become node ids. Only the seven handled in getLocalizedValueOf are replaced by
   * localized labels; the rest, such as this one, stay as the English text.
   */
  private static final String ACOOUNTS_ROOT = "Accounts";
  private static final String PROJECTS_ROOT = "Projects";
  private static final String WORKITEMS_ROOT = "Work Items";
  private static final String WI_FIELDS_ROOT = "Fields";
  private static final String DOCS_ROOT = "Documents";
  private static final String WIKIS_ROOT = "Wiki Pages";
  private static final String PAGES_ROOT = "Rich Pages";
  private static final String TESTRUNS_ROOT = "Test Runs";
  private static final String PLANS_ROOT = "Plans";
  private static final String BASELINES_ROOT = "Baselines";
  private static final String REPORTS_ROOT = "Reports";
  private static final String BUILDS_ROOT = "Builds";
  private static final String ANNOUNCEMENTS_ROOT = "Announcements";
  private static final String SHORTCUTS_ROOT = "Shortcuts";
  private static final String ADMINISTRATION_ROOT = "Administration";

  /**
   * Resolved once, when the class loads, so a later change of locale does not change the prefix
   * used to build and find "others" nodes.
   */
  private static final String OTHERS_ROOT = Localization.getString("permissions.other");

  /**
   * Defaults to true. Any value other than "true", ignoring case, turns off the per-field Fields
   * group everywhere it is created.
   */
  private static final boolean PER_FIELD_PERMISSIONS_ENABLED = Boolean.valueOf(System.getProperty("com.cydevia.security.enablePerFieldSecurity", "true"));
  
  /**
   * Keys are [permission prototype, custom set prototype] pairs. List equality is element-wise, so
   * a fresh Arrays.asList lookup finds them. For example, a Comment permission placed under a
   * WorkItem custom set yields "workItem", which is then passed to CustomSet.enrich.
   */
  private static final Map<List<String>, String> PROTO_TO_PROTO_ASSOCS = new HashMap<List<String>, String>() {
    {
      put(Arrays.asList("Comment", "WorkItem"), "workItem");
      put(Arrays.asList("ModuleComment", "Module"), "module");
      put(Arrays.asList("TestRunComment", "TestRun"), "testRun");
    }
  };

  @NotNull
  public static PermsNode buildTree(boolean global) {
    // Every call builds a new tree, so callers never share nodes between trees.
    return buildCustomTree(global);
  }

  @NotNull
  private static PermsNode buildCustomTree(boolean global) {
    // The root has no parent and serves only as the container for the area groups.
    PermsNode root = PermsNode.createRootNode(null, "root");

    // Account-level permissions only make sense outside a project, so this group exists only in
    // the global tree.
    if (global) {
      // Accounts
      PermsNode accounts = PermsNode.createRootNode(root, ACOOUNTS_ROOT);
      PermsNode.createPermissionNode(accounts, "com.cydevia.security.login");
      // The fourth argument is the flag later read back through isDynamicRoleExclusive. It is true
      // for both self-only user permissions here and false everywhere else in the tree.
      PermsNode.createDynamicRolePermissionNode(accounts, "com.cydevia.persistence.object.User.modify", DYN_ROLE_SELF, true);
      PermsNode.createDynamicRolePermissionNode(accounts, "com.cydevia.persistence.object.User.key.time-splitAssignments.modify", DYN_ROLE_SELF, true);
    }

    // Projects
    PermsNode projects = PermsNode.createRootNode(root, PROJECTS_ROOT);
    PermsNode.createDynamicRolePermissionNode(projects, "com.cydevia.persistence.object.Project.read", DYN_ROLE_LEAD, false);
    // Creating projects is offered only globally, while read and delete appear in both the global
    // and the project tree.
    if (global) {
      PermsNode.createPermissionNode(projects, "com.cydevia.administration.project.create");
    }
    PermsNode.createPermissionNode(projects, "com.cydevia.persistence.object.Project.delete");

    // Work items
    PermsNode workitems = PermsNode.createRootNode(root, getLocalizedValueOf(WORKITEMS_ROOT), Localization.getString("permissions.work_items.description"));
    PermsNode.createDynamicRolePermissionNode(workitems, "com.cydevia.persistence.object.WorkItem.read", DYN_ROLE_AUTHOR_ASSIGNEE, false);
    PermsNode.createPermissionNode(workitems, "com.cydevia.persistence.object.WorkItem.create");
    PermsNode.createDynamicRolePermissionNode(workitems, "com.cydevia.persistence.object.WorkItem.modify", DYN_ROLE_AUTHOR_ASSIGNEE, false);
    PermsNode.createDynamicRolePermissionNode(workitems, "com.cydevia.persistence.object.WorkItem.delete", DYN_ROLE_AUTHOR_ASSIGNEE, false);
    PermsNode.createDynamicRolePermissionNode(workitems, "com.cydevia.persistence.object.Comment.create", DYN_ROLE_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(workitems, "com.cydevia.persistence.object.Comment.key.resolved.modify", DYN_ROLE_AUTHOR_COMMENT_AUTHOR, false);
    PermsNode.createPermissionNode(workitems, "com.cydevia.tracker.WorkItem.vote");
    PermsNode.createPermissionNode(workitems, "com.cydevia.tracker.WorkItem.watch");
    PermsNode.createPermissionNode(workitems, "com.cydevia.persistence.object.WorkItem.key.approvals.modify");
    PermsNode.createPermissionNode(workitems, "com.cydevia.tracker.WorkItem.approveDisapproveOthers");
    PermsNode.createPermissionNode(workitems, "com.cydevia.tracker.WorkItem.resetApprovals");
    // An empty placeholder group for per-field permissions. Its id is compared against the
    // localized Fields label when "others" and custom set nodes are built.
    if (PER_FIELD_PERMISSIONS_ENABLED) {
      PermsNode.createRootNode(workitems, getLocalizedValueOf(WI_FIELDS_ROOT), Localization.getString("permissions.work_items_fields.description"));
    }

    // Documents
    PermsNode docs = PermsNode.createRootNode(root, getLocalizedValueOf(DOCS_ROOT), Localization.getString("permissions.documents.description"));
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.Module.read", DYN_ROLE_DOCUMENT_AUTHOR, false);
    PermsNode.createPermissionNode(docs, "com.cydevia.persistence.object.Module.create");
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.Module.modifyFields", DYN_ROLE_DOCUMENT_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.Module.modifyContent", DYN_ROLE_DOCUMENT_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.Module.manageDocument", DYN_ROLE_DOCUMENT_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.Module.delete", DYN_ROLE_DOCUMENT_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.ModuleComment.create", DYN_ROLE_DOCUMENT_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.ModuleComment.key.resolved.modify", DYN_ROLE_DOCUMENT_COMMENT_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.Module.sign", DYN_ROLE_DOCUMENT_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(docs, "com.cydevia.persistence.object.Module.manageSignatures", DYN_ROLE_DOCUMENT_AUTHOR, false);

    // Rich Pages
    PermsNode richpages = PermsNode.createRootNode(root, getLocalizedValueOf(PAGES_ROOT), Localization.getString("permissions.richPages.description"));
    PermsNode.createDynamicRolePermissionNode(richpages, "com.cydevia.persistence.object.RichPage.read", DYN_ROLE_AUTHOR, false);
    PermsNode.createPermissionNode(richpages, "com.cydevia.persistence.object.RichPage.create");
    PermsNode.createDynamicRolePermissionNode(richpages, "com.cydevia.persistence.object.RichPage.modify", DYN_ROLE_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(richpages, "com.cydevia.persistence.object.RichPage.delete", DYN_ROLE_AUTHOR, false);

    // Wiki Pages
    PermsNode wikipages = PermsNode.createRootNode(root, getLocalizedValueOf(WIKIS_ROOT), Localization.getString("permissions.wiki_pages.description"));
    PermsNode.createPermissionNode(wikipages, "com.cydevia.persistence.object.WikiPage.read");
    PermsNode.createPermissionNode(wikipages, "com.cydevia.persistence.object.WikiPage.create");
    PermsNode.createPermissionNode(wikipages, "com.cydevia.persistence.object.WikiPage.modify");
    PermsNode.createPermissionNode(wikipages, "com.cydevia.persistence.object.WikiPage.delete");

    // Plans
    PermsNode plans = PermsNode.createRootNode(root, getLocalizedValueOf(PLANS_ROOT), Localization.getString("permissions.plans.description"));
    PermsNode.createPermissionNode(plans, "com.cydevia.persistence.object.Plan.read");
    PermsNode.createPermissionNode(plans, "com.cydevia.persistence.object.Plan.create");
    PermsNode.createPermissionNode(plans, "com.cydevia.persistence.object.Plan.modify");
    PermsNode.createPermissionNode(plans, "com.cydevia.persistence.object.Plan.delete");

    // Test Runs
    PermsNode testruns = PermsNode.createRootNode(root, getLocalizedValueOf(TESTRUNS_ROOT), Localization.getString("permissions.test_runs.description"));
    PermsNode.createPermissionNode(testruns, "com.cydevia.persistence.object.TestRun.read");
    PermsNode.createPermissionNode(testruns, "com.cydevia.persistence.object.TestRun.create");
    PermsNode.createPermissionNode(testruns, "com.cydevia.persistence.object.TestRun.modify");
    PermsNode.createPermissionNode(testruns, "com.cydevia.persistence.object.TestRun.delete");
    PermsNode.createPermissionNode(testruns, "com.cydevia.testing.TestRun.execute");
    PermsNode.createPermissionNode(testruns, "com.cydevia.testing.TestRun.defineParameters");
    PermsNode.createPermissionNode(testruns, "com.cydevia.testing.TestRun.addParameterToLibrary");
    PermsNode.createDynamicRolePermissionNode(testruns, "com.cydevia.persistence.object.TestRunComment.create", DYN_ROLE_AUTHOR, false);
    PermsNode.createDynamicRolePermissionNode(testruns, "com.cydevia.persistence.object.TestRunComment.key.resolved.modify", DYN_ROLE_AUTHOR_COMMENT_AUTHOR, false);

    // Baselines
    PermsNode baselines = PermsNode.createRootNode(root, BASELINES_ROOT);
    PermsNode.createPermissionNode(baselines, "com.cydevia.persistence.object.Baseline.read");
    PermsNode.createPermissionNode(baselines, "com.cydevia.persistence.object.Baseline.create");
    PermsNode.createPermissionNode(baselines, "com.cydevia.persistence.object.Baseline.modify");
    PermsNode.createPermissionNode(baselines, "com.cydevia.persistence.object.Baseline.delete");

    // Reports
    PermsNode reports = PermsNode.createRootNode(root, REPORTS_ROOT);
    PermsNode.createPermissionNode(reports, "com.cydevia.reports.read");
    PermsNode.createPermissionNode(reports, "com.cydevia.reports.update");
    PermsNode.createPermissionNode(reports, "com.cydevia.tracker.workreport.create");

    // Builds
    PermsNode builds = PermsNode.createRootNode(root, BUILDS_ROOT);
    PermsNode.createPermissionNode(builds, "com.cydevia.persistence.object.Build.read");
    PermsNode.createPermissionNode(builds, "com.cydevia.persistence.object.Build.create");
    PermsNode.createPermissionNode(builds, "com.cydevia.builds.download");

    // Announcements
    boolean announcementsEnabled = Boolean.getBoolean("com.cydevia.announcements.enabled");
    if (announcementsEnabled) {
      PermsNode announcements = PermsNode.createRootNode(root, ANNOUNCEMENTS_ROOT);
      PermsNode.createPermissionNode(announcements, "com.cydevia.announcements.add");
    }

    // Shortcuts
    PermsNode shortcuts = PermsNode.createRootNode(root, SHORTCUTS_ROOT);
    PermsNode.createPermissionNode(shortcuts, "com.cydevia.shortcuts.create");
    PermsNode.createPermissionNode(shortcuts, "com.cydevia.shortcuts.remove");

    // Administration
    PermsNode administration = PermsNode.createRootNode(root, ADMINISTRATION_ROOT);
    PermsNode.createPermissionNode(administration, "com.cydevia.administration.read");
    PermsNode.createPermissionNode(administration, "com.cydevia.administration.modify");
    PermsNode.createPermissionNode(administration, "com.cydevia.security.user.manage");
    PermsNode.createPermissionNode(administration, "com.cydevia.security.role.manage");

    // The groups keep their creation order under the root, which is the order written above.
    return root;
  }

  /**
   * Only static members are used, so no instances are created.
   */
  private PermissionsTreeProvider() {
  }

  /**
   * Decides from the first child alone. It uses the child's explicit prototype when present,
   * otherwise the prototype parsed from its id. A parent with no children never matches, which
   * makes createCustomSetNode return null.
   */
  private static boolean hasSamePrototype(@NotNull PermsNode pn, @NotNull CustomSet set) {
    if (!pn.getChildren().isEmpty()) {
      PermsNode child = pn.getChildren().get(0);
      if (child.getPrototype() != null) {
        return set.getPrototype().equals(child.getPrototype());
      } else {
        String anyId = child.getId();
        return set.getPrototype().equals(PersistencePermissionHelper.extractPrototypeFromName(anyId));
      }
    }
    return false;
  }

  @Nullable
  private static PermsNode getOthersNode(@NotNull PermsNode parent) {
    for (PermsNode node : parent.getChildren()) {
      // Matches on prefix and suffix because createOthersNode builds the id as the others prefix,
      // a space, and the parent's label. For groups that getLocalizedValueOf does not map, that
      // label equals the parent id.
      if (node.getId().startsWith(OTHERS_ROOT) && node.getId().endsWith(parent.getId())) {
        return node;
      }
    }
    return null;
  }

  @NotNull
  private static PermsNode createOthersNode(@NotNull PermsNode parent) {
    // The node is attached to parent before the loop below runs, so it is among the children
    // collected and must be skipped there.
    PermsNode others = PermsNode.createRootNode(parent, OTHERS_ROOT + " " + getLocalizedValueOf(parent.getId()));
    // The description is optional and is set only when a translation key exists, so the node may
    // have no description.
    if (Localization.keyExists("permissions.others.description")) {
      others.setDescription(Localization.getString("permissions.others.description", new String[] { getLocalizedValueOf(parent.getId()) }));
    }
    // Iterates a snapshot, so removing children from parent inside the loop does not affect the
    // iteration.
    List<PermsNode> children = new ArrayList<>();
    children.addAll(parent.getChildren());
    // move all existing permissions of the parent under the new "others" node
    for (PermsNode node : children) {
      // Skips the new others node by comparing id references, so that it alone stays under parent.
      if (node.getId() != others.getId()) {
        if (node.getId().equals(getLocalizedValueOf(WI_FIELDS_ROOT))) {
          // The Fields group is recreated empty under the others node rather than copied, keeping
          // its localized id and description.
          PermsNode.createRootNode(others, getLocalizedValueOf(WI_FIELDS_ROOT), Localization.getString("permissions.work_items_fields.description"));
        } else {
          PermsNode.createCopyPermissionNode(others, node);
        }
        // Each moved child is removed only after its copy exists. Afterwards the permissions live
        // only under the others node.
        parent.removeChild(node);
      }
    }
    return others;
  }

  @NotNull
  private static String getLocalizedValueOf(@NotNull String id) {
    String localizedValue = id;
    // Ids outside these seven cases keep their own text as the label.
    switch (id) {
      case WORKITEMS_ROOT:
        localizedValue = Localization.getString("permissions.work_items.label");
        break;
      case DOCS_ROOT:
        localizedValue = Localization.getString("permissions.documents.label");
        break;
      case WIKIS_ROOT:
        localizedValue = Localization.getString("permissions.wiki_pages.label");
        break;
      case PAGES_ROOT:
        localizedValue = Localization.getString("permissions.richPages.label");
        break;
      case TESTRUNS_ROOT:
        localizedValue = Localization.getString("permissions.test_runs.label");
        break;
      case PLANS_ROOT:
        localizedValue = Localization.getString("permissions.plans.label");
        break;
      case WI_FIELDS_ROOT:
        localizedValue = Localization.getString("permissions.work_items_fields.label");
        break;
    }

    // fall back to the id when no localization is available
    if (localizedValue.startsWith("permissions.")) {
      localizedValue = id;
    }
    return localizedValue;
  }

  /**
   * Returns null when the parent's first child does not share the set's prototype. Otherwise it
   * returns the new set node, built from the permissions under the parent's others node.
   */
  public static PermsNode createCustomSetNode(@NotNull PermsNode parent, @NotNull CustomSet customSet) {
    if (hasSamePrototype(parent, customSet)) {
      List<PermsNode> children = new ArrayList<>();
      // The others node is reused if a previous call created it, so the original permissions are
      // moved only once.
      PermsNode others = getOthersNode(parent);
      if (others == null) {
        others = createOthersNode(parent);
      }
      String othersId = others.getId();
      // Copies only the others node's children. Permissions added to other custom set nodes are
      // never copied into a new one.
      children.addAll(others.getChildren());

      // The set node is created before any permission is examined, so it exists even when the loop
      // below throws.
      PermsNode customSetNode = new CustomSetNode(parent, customSet);
      for (PermsNode node : children) {
        String perm = node.getId();
        // Only persistence permissions are copied. Other ids, such as group nodes, fall through to
        // the Fields check below or are dropped.
        if (!othersId.equals(perm) && PersistencePermissionHelper.isPersistencePermission(perm)) {
          String proto = PersistencePermissionHelper.extractPrototypeFromName(perm);
          String customProto = customSet.getPrototype();
          String query = customSet.getQuery();
          // When the permission's prototype differs from the set's, the query must be rewritten to
          // reach the set's objects through the association. For example, proto "Comment" with
          // customProto "WorkItem" looks up "workItem" and calls CustomSet.enrich("workItem",
          // query).
          if (!customProto.equals(proto)) {
            String assoc = PROTO_TO_PROTO_ASSOCS.get(Arrays.asList(proto, customProto));
            if (assoc == null) {
              // A prototype pair missing from PROTO_TO_PROTO_ASSOCS stops the whole call with this
              // exception instead of skipping the one permission.
              throw new IllegalStateException("Association from " + proto + " to " + customProto + " is not configured");
            } else {
              query = CustomSet.enrich(assoc, query);
            }
          }
          // The new id embeds the query, so each set node holds its own permission ids. Dynamic
          // roles and the exclusive flag are carried over from the original node.
          String newPermission = PersistencePermissionHelper.insertCustomSet(perm, query);
          PermsNode.createDynamicRolePermissionNode(customSetNode, newPermission, node.getDynamicRoles(), node.isDynamicRoleExclusive());
        } else if (perm.equals(getLocalizedValueOf(WI_FIELDS_ROOT)) && PER_FIELD_PERMISSIONS_ENABLED) {
          PermsNode.createRootNode(customSetNode, getLocalizedValueOf(WI_FIELDS_ROOT), Localization.getString("permissions.work_items_fields.description"));
        }
      }
      return customSetNode;
    }

    return null;
  }
}
