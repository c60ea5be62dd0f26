/*
 * Shows one custom permission set as a dynamic node of the permissions tree, taking its id and
 * label from the CustomSet and caching its prototype and unwrapped query.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;

public class CustomSetNode extends PermsNode {

    @NotNull
    private CustomSet customSet;

    @NotNull
    private String prototype;

    @NotNull
    private String query;

    public CustomSetNode(@NotNull PermsNode parent, @NotNull CustomSet cs) {
        super(parent, cs.getValue(), false);
        customSet = cs;

        prototype = cs.getPrototype();
        // Outer parentheses are stripped only while they enclose the whole query: "((q))" becomes
        // "q", while "(a)(b)" stays as it is.
        query = cs.getUnwrappedQuery();
    }

    @Override
    @NotNull
    public String getId() {
        return customSet.getId();
    }

    @Override
    @NotNull
    public String getLabel() {
        return customSet.getTitle();
    }

    @Override
    @NotNull
    public String getDescription() {
        // Both description placeholders get the parent's label, or the set's own title when there
        // is no parent.
        PermsNode parent = getParent();
        String label = (parent != null) ? parent.getLabel() : getLabel();
        return Localization.getString("permissions.customSet.default.description", new String[] { label, label });
    }

    @Override
    public boolean isStaticNode() {
        return false;
    }

    @Override
    @NotNull
    public String getPrototype() {
        return prototype;
    }

    @Override
    @NotNull
    public String getQuery() {
        return query;
    }

}
