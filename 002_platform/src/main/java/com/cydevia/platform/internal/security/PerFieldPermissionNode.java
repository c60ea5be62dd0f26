/*
 * Models a read or modify permission for one work item field as a child permission node. The
 * ending of the id, "read" or "modify", selects the localized label and description and decides
 * which parent permission ids the node reports. A custom set extracted from the id is inserted
 * into the work item prefix of those parent ids. The node also holds a map of can-modify flags,
 * one per role.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PerFieldPermissionNode extends PermsNode {
    @NotNull
    private final String fieldName;
    @Nullable
    private final String customSetQuery;

    @NotNull
    private final Map<String, Boolean> canModifyPermByRoleMap = new HashMap<String, Boolean>();

    public PerFieldPermissionNode(@NotNull PermsNode parent, @NotNull String id, @NotNull String fieldName, boolean permission) {
        super(parent, id, permission, new String[]{"author", "assignee"}, false);
        this.fieldName = fieldName;
        customSetQuery = PersistencePermissionHelper.extractCustomSetFromName(id);

        createLabel();
        createDescription();
    }

    private void createLabel() {
        // If an id ends in neither "read" nor "modify", this class sets no label or description,
        // and getParentPermissionIds returns an empty list.
        if (id.endsWith("read")) {
            label = Localization.getString("permissions.work_items_fields.read.label", new String[]{fieldName});
        } else if (id.endsWith("modify")) {
            label = Localization.getString("permissions.work_items_fields.modify.label", new String[]{fieldName});
        }

    }

    private void createDescription() {
        if (id.endsWith("read")) {
            description = Localization.getString("permissions.work_items_fields.read.description", new String[]{fieldName});
        } else if (id.endsWith("modify")) {
            description = Localization.getString("permissions.work_items_fields.modify.description", new String[]{fieldName});
        }
    }

    @NotNull
    public List<String> getParentPermissionIds() {
        List<String> parentPermissionIds = new ArrayList<String>();

        String prefix = "com.cydevia.persistence.object.WorkItem";
        // With no custom set, a read node's parent is
        // "com.cydevia.persistence.object.WorkItem.read".
        prefix += StringUtils.getEmptyIfNull(customSetQuery);

        if (id.endsWith("read")) {
            parentPermissionIds.add(prefix + ".read");
        } else if (id.endsWith("modify")) {
            // A modify node has two parents, its own field's read permission and the work item
            // modify permission; for example, id "x.modify" with no custom set gives "x.read" and
            // "com.cydevia.persistence.object.WorkItem.modify".
            parentPermissionIds.add(getReadPermissionId());
            parentPermissionIds.add(prefix + ".modify");
        }

        return parentPermissionIds;
    }

    @NotNull
    private String getReadPermissionId() {
        // This cuts at the last occurrence of "modify", the action, so "a.modifyX.modify" becomes
        // "a.modifyX.read".
        int actionIndex = id.lastIndexOf("modify");
        return id.substring(0, actionIndex) + "read";
    }

    /**
     * A second call for the same role overwrites the earlier flag.
     */
    public void addRoleCanModifyPerm(@NotNull String role, boolean canModify) {
        getCanModifyPermByRoleMap().put(role, canModify);
    }

    @NotNull
    public Map<String, Boolean> getCanModifyPermByRoleMap() {
        // Returns the live map, so changes made by callers are seen by this node.
        return canModifyPermByRoleMap;
    }
}
