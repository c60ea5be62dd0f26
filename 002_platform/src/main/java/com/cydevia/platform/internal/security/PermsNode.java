/*
 * Builds a tree of permission nodes in which each node's constructor links it into its parent's
 * child list and derives its display label and description from localization keys based on the
 * lower-cased id. Labels come from "permissions.<key>.label" or fall back to the id. Descriptions
 * come from "permissions.<key>.description" or from action-specific templates filled with the
 * parent's or grandparent's label. Because a description reads ancestor labels, parents must be
 * constructed before their children. Static factories choose between assignable permissions,
 * grouping nodes, copies of other nodes and nodes carrying dynamic roles, and toString renders the
 * subtree as indented ids.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.i18n.Localization;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A permission holder node that can represent a regular
 * permission such as <code>com.cydevia.admin.management</code>
 * or a container of other nodes. A container would contain
 * permissions that are disjoined in the UI but belong to one
 * functional group such as management permission group.
 */
public class PermsNode {

    /**
     * Localization keys are built as PREFIX + key + LABEL or DESCRIPTION, so id "Work Item" looks
     * up "permissions.work_item.label".
     */
    public static final String PREFIX = "permissions.";
    public static final String LABEL = ".label";
    public static final String DESCRIPTION = ".description";

    /**
     * Suffixes matched against the end of the key when generating a description; ACTION_MODIFY
     * also forms the template key "permissions.object.modify.description".
     */
    protected static final String ACTION_READ = "read";
    protected static final String ACTION_MODIFY = "modify";

    /**
     * Null for a top node. It is assigned before constructLabel and constructDescription run in
     * the constructor, because both read it.
     */
    private final PermsNode parent;
    /**
     * Filled only by the constructors of child nodes and re-sorted on every addition so
     * CustomSetNode children come first; getChildren exposes this live list.
     */
    @NotNull
    private final List<PermsNode> children = new ArrayList<PermsNode>();

    @NotNull
    protected final String id;

    @NotNull
    protected String label;

    @NotNull
    protected String description;

    /**
     * True for an assignable permission, false for a node that only groups children;
     * createRootNode passes false, the other factories true.
     */
    private final boolean permission;

    /**
     * dynamicRoles can be only configured by platform, therefore we do not provide any setter for it
     */
    private final String[] dynamicRoles;

    /**
     * Raw flag as passed in; isDynamicRoleExclusive reports it only when dynamic roles are
     * non-empty.
     */
    private final boolean isDynamicRoleExclusive;

    /**
     * Copies the id, dynamic roles and raw exclusivity flag of another node under a new parent.
     * Label and description are recomputed for the new parent, and the source's children are not
     * copied.
     */
    private PermsNode(@Nullable PermsNode parent, @NotNull PermsNode node, boolean isPermission) {
        this(parent, node.getId(), isPermission, node.getDynamicRoles(), node.isDynamicRoleExclusive);
    }

    /**
     * Plain node with no dynamic roles; the true exclusivity flag has no effect, because
     * isDynamicRoleExclusive also requires roles.
     */
    public PermsNode(@Nullable PermsNode parent, @NotNull String id, boolean permission) {
        this(parent, id, permission, StringUtils.EMPTY_STRING_ARRAY, true);
    }

    public PermsNode(@Nullable PermsNode parent, @NotNull String id, @NotNull String description, boolean permission) {
        // The description derived by the delegated constructor is overwritten here with the given
        // text, while the label is still derived.
        this(parent, id, permission, StringUtils.EMPTY_STRING_ARRAY, true);
        this.description = description;
    }

    protected PermsNode(@Nullable PermsNode parent, @NotNull String id, boolean permission, @Nullable String[] dynamicRoles, boolean isDynamicRoleExclusive) {
        this.parent = parent;
        if (parent != null) {
            // The node joins its parent's children before its own fields are set. Collections.sort
            // is stable, so apart from moving CustomSetNode entries ahead, siblings keep their
            // creation order.
            parent.children.add(this);
            // custom set nodes are ordered before other nodes
            Collections.sort(parent.children, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    PermsNode n1 = (PermsNode) o1;
                    PermsNode n2 = (PermsNode) o2;

                    if (n1 instanceof CustomSetNode && !(n2 instanceof CustomSetNode)) {
                        return -1;
                    }
                    if (!(n1 instanceof CustomSetNode) && n2 instanceof CustomSetNode) {
                        return 1;
                    }
                    return 0;
                }
            });
        }

        this.id = id;
        // Spaces become underscores and the id is lower-cased, e.g. "Work Item" gives key
        // "work_item".
        String key = id.toLowerCase().replace(' ', '_');

        // constructDescription reads only the labels of the parent and grandparent, which were set
        // when those nodes were built.
        this.label = constructLabel(key);
        // A translation for the raw key wins. Otherwise constructDescription retries after
        // stripping a parenthesised part and then falls back to the templates.
        this.description = Localization.keyExists(PREFIX + key + DESCRIPTION) ? Localization.getString(PREFIX + key + DESCRIPTION)
                : constructDescription(key);
        this.permission = permission;
        this.dynamicRoles = dynamicRoles;
        this.isDynamicRoleExclusive = isDynamicRoleExclusive;
    }

    /**
     * The template is chosen by the first matching suffix of the key and filled with pLabel.
     * pLabel is the parent's label, or the grandparent's label when a grandparent exists whose
     * label is not "root". Example: key "x.key.status.modify" under a parent labelled "Work Item",
     * whose own parent is labelled "root", uses the modify template with "Work Item" twice.
     */
    private String constructDescription(@NotNull String key) {
        //Suppose that parent node label is already set
        if (parent != null) {
            String pLabel = parent.getLabel();
            if (parent.getParent() != null) {
                String rootLabel = ObjectUtils.notNull(parent.getParent()).getLabel();
                if (!"root".equals(rootLabel)) {
                    pLabel = rootLabel;
                }
            }

            if (key.contains("(")) {
                //Remove Custom Set metadata for translation keys
                key = PersistencePermissionHelper.removeCustomSetFromName(key);
            }
            // Suffix checks run top to bottom and the first match wins. Therefore "comment.create"
            // precedes "create", and "key.resolved.modify" and "approvals.modify" precede
            // "modify", since each longer suffix also ends with the shorter one.
            if (Localization.keyExists(PREFIX + key + DESCRIPTION)) {
                //Check whether translation exists for permission name.
                return Localization.getString(PREFIX + key + DESCRIPTION);
            } else if (key.endsWith(ACTION_READ)) {
                //Generate descriptions for typical actions in code.
                return Localization.getString("permissions.object.read.description", pLabel);
            } else if (key.endsWith("comment.create")) {
                if (key.contains("module")) {
                    return Localization.getString("permissions.object.commentModules.description", pLabel);
                } else {
                    return Localization.getString("permissions.object.comment.description", pLabel);
                }
            } else if (key.endsWith("create")) {
                if (key.contains("module")) {
                    return Localization.getString("permissions.object.createModule.description", pLabel, pLabel);
                } else if (key.contains("shortcut") || key.contains("workreport") || key.contains("build")) {
                    return Localization.getString("permissions.object.createShort.description", pLabel, pLabel);
                } else {
                    return Localization.getString("permissions.object.create.description", pLabel, pLabel);
                }
            } else if (key.endsWith("key.resolved.modify")) {
                return Localization.getString("permissions.object.resolveComments.description", pLabel);
            } else if (key.endsWith("approvals.modify")) {
                return Localization.getString("permissions.object.approve.description", pLabel);
            } else if (key.endsWith(ACTION_MODIFY)) {
                return Localization.getString("permissions.object."+ACTION_MODIFY+".description", pLabel, pLabel);
            } else if (key.endsWith("delete")) {
                return Localization.getString("permissions.object.delete.description", pLabel);
            } else if (key.endsWith("vote")) {
                return Localization.getString("permissions.object.vote.description", pLabel);
            } else if (key.endsWith("watch")) {
                return Localization.getString("permissions.object.watch.description", pLabel);
            } else if (key.endsWith("approvedisapproveothers")) {
                return Localization.getString("permissions.object.approveDisapproveOthers.description", pLabel);
            } else if (key.endsWith("resetapprovals")) {
                // The templates from here on take no label argument.
                return Localization.getString("permissions.object.resetApprovals.description");
            } else if (key.endsWith("execute")) {
                return Localization.getString("permissions.object.executeTestRun.description");
            } else if (key.endsWith("reports.update")) {
                return Localization.getString("permissions.object.updateReports.description");
            } else if (key.endsWith("builds.download")) {
                return Localization.getString("permissions.object.downloadBuilds.description");
            } else if (key.endsWith("shortcuts.remove")) {
                return Localization.getString("permissions.object.removeShortcuts.description");
            } else if (key.endsWith("user.manage")) {
                return Localization.getString("permissions.object.manageUsers.description");
            } else if (key.endsWith("role.manage")) {
                return Localization.getString("permissions.object.manageRoles.description");
            } else if (key.endsWith("modifyfields")) {
                return Localization.getString("permissions.object.modifyFields.description");
            } else if (key.endsWith("modifycontent")) {
                return Localization.getString("permissions.object.modifyContent.description");
            } else if (key.endsWith("managedocument")) {
                return Localization.getString("permissions.object.manageModule.description");
            }
        }
        // Reached when there is no parent or when no suffix matches, so the description is the id
        // in its original case.
        return id;
    }

    @NotNull
    public static PermsNode createPermissionNode(@NotNull PermsNode parent, @NotNull String id) {
        return new PermsNode(parent, id, true);
    }

    /**
     * Here a root only means a non-permission grouping node; it may still have a parent.
     */
    @NotNull
    public static PermsNode createRootNode(@Nullable PermsNode parent, @NotNull String id) {
        return new PermsNode(parent, id, false);
    }

    @NotNull
    public static PermsNode createRootNode(@Nullable PermsNode parent, @NotNull String id, @NotNull String description) {
        return new PermsNode(parent, id, description, false);
    }

    @NotNull
    public static PermsNode createCopyPermissionNode(@NotNull PermsNode parent, @NotNull PermsNode copy) {
        return new PermsNode(parent, copy, true);
    }

    /**
     * The only public factory that attaches dynamic roles; a null or empty array makes
     * isDynamicRoleExclusive return false.
     */
    @NotNull
    public static PermsNode createDynamicRolePermissionNode(@NotNull PermsNode parent, @NotNull String id,
                                                            @Nullable String[] dynamicRoles, boolean isDynamicRoleExclusive) {
        return new PermsNode(parent, id, true, dynamicRoles, isDynamicRoleExclusive);
    }

    /**
     * Tries the full key first. For children of a CustomSetNode it then tries the key with its
     * parenthesised part removed, and otherwise falls back to the id. Example:
     * "workitem(type:task).read" is retried as "workitem.read".
     */
    @NotNull
    private String constructLabel(@NotNull String key) {
        if (Localization.keyExists(PREFIX + key + LABEL)) {
            return Localization.getString(PREFIX + key + LABEL);
        } else if (parent != null && parent instanceof CustomSetNode) {
            String newKey = removeQuery(key);
            return Localization.keyExists(PREFIX + newKey + LABEL) ? Localization.getString(PREFIX + newKey + LABEL) : id;
        } else {
            return id;
        }
    }

    /**
     * Removes the span from the first "(" through the last ")" inclusive. String.replace drops
     * every occurrence of that span, and a key lacking either bracket is returned unchanged.
     */
    @NotNull
    private String removeQuery(@NotNull String key) {
        int idxPrefix = key.indexOf("(") - 1;
        int idxSuffix = key.lastIndexOf(")") + 1;
        if (idxPrefix > -2 && idxSuffix > 0) {
            String query = key.substring(idxPrefix + "(".length(), idxSuffix);
            return key.replace(query, "");
        }
        return key;
    }

    /**
     * Returns true for every node of this class; getPrototype and getQuery likewise return null
     * here.
     */
    public boolean isStaticNode() {
        return true;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    public void setDescription(@NotNull String description) {
        this.description = description;
    }

    public boolean isPermission() {
        return permission;
    }
    
    /**
     * Returns the stored array itself, which is null when null was passed to
     * createDynamicRolePermissionNode.
     */
    @Nullable
    public String[] getDynamicRoles() {
        return dynamicRoles;
    }
    
    /**
     * True only when roles are non-null, non-empty and the flag was set; e.g. roles {"x"} with
     * flag true gives true, while an empty array gives false.
     */
    public boolean isDynamicRoleExclusive() {
        if(dynamicRoles != null && dynamicRoles.length > 0 && isDynamicRoleExclusive) {
            return true;
        }
        return false;
    }

    @Nullable
    public PermsNode getParent() {
        return parent;
    }

    @NotNull
    public List<PermsNode> getChildren() {
        // Returns the live list, so changes made by callers affect the tree directly.
        return children;
    }

    /**
     * Renders this subtree depth-first with one id per line, each level indented four more spaces;
     * e.g. node "a" with child "b" gives "a" and then a line "    b". An IOException is rethrown
     * unchecked, and sw is read only after the finally block has passed bw to
     * StreamUtils.safeClose.
     */
    public String toString() {
        StringWriter sw = new StringWriter();
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(sw);
            toString(bw, 0, false);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            StreamUtils.safeClose(bw);
        }
        return sw.toString();
    }

    /**
     * newline is false only for the starting node, so the output has no leading line break.
     */
    private void toString(BufferedWriter bw, int indent, boolean newline) throws IOException {
        if (newline) {
            bw.newLine();
        }
        char[] ch = new char[indent];
        Arrays.fill(ch, ' ');
        bw.write(ch);
        bw.write(id);
        for (int i = 0, s = children.size(); i < s; i++) {
            PermsNode node = children.get(i);
            node.toString(bw, indent + 4, true);
        }
    }

    /**
     * Removes the first equal entry from this node's list only; the child's final parent field
     * still points here.
     */
    public void removeChild(@NotNull PermsNode child) {
        children.remove(child);
    }

    @Nullable
    public String getPrototype() {
        return null;
    }

    @Nullable
    public String getQuery() {
        return null;
    }

}
