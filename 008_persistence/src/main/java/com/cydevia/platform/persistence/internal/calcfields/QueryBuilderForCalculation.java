/*
 * Builds one query string that matches work items in every project that accepts calculated fields,
 * with one clause per project joined by OR. Subclasses supply the project list and each project's
 * configured type prefixes.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.platform.persistence.internal.QueryHelper;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QueryBuilderForCalculation {

    @NotNull
    protected abstract Collection<String> findProjects() throws Exception;

    /**
     * Return NULL to reject the project.
     */
    @Nullable
    protected abstract Collection<String> getConfiguredPrefixes(@NotNull String projectId);

    @NotNull
    public String createWorkItemsQuery() throws Exception {
        StringBuilder query = new StringBuilder();
        Collection<String> projects = findProjects();
        for (String project : projects) {
            appendWorkItemsQueryForProject(query, project);
        }
        String result = query.toString();
        // Each project clause ends with " OR ", so the last one is trimmed. For example, project A
        // with no prefixes and project B with prefixes x and y, where escaping leaves them
        // unchanged, give (project.id:A) OR (project.id:B AND type:(x y)). No accepted projects
        // yields an empty string.
        if (result.endsWith(" OR ")) {
            result = result.substring(0, result.length() - " OR ".length());
        }
        return result;
    }

    private void appendWorkItemsQueryForProject(@NotNull StringBuilder query, @NotNull String projectId) {
        Collection<String> configuredPrefixes = getConfiguredPrefixes(projectId);
        // A null prefix collection skips the project entirely, while an empty one matches all of
        // its work items.
        if (configuredPrefixes == null) {
            return;
        }
        QueryHelper helper = new QueryHelper();
        query.append("(project.id:").append(helper.escapeQueryPart(projectId));
        if (configuredPrefixes.isEmpty()) { // any prefix
            query.append(") OR ");
            return;
        } else { // specified prefixes
            query.append(" AND type:(");
            boolean first = true;
            for (String prefix : configuredPrefixes) {
                if (first) {
                    first = false;
                } else {
                    query.append(' ');
                }
                query.append(helper.escapeQueryPart(prefix));
            }
            query.append(")) OR ");
        }
    }

}
