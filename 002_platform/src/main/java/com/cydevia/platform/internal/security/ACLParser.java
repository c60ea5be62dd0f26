/*
 * Turns an ACL XML document into a ContextPermissionAssignments object. parse first collects every
 * customset element into a map shared by all instances and hands the queries, grouped by
 * prototype, to the assignments. It then walks the root's children: nested permission elements
 * build a dotted name prefix, and grant or deny children of a named role become
 * PermissionAssignment entries built through the security service. Custom-set references in
 * permission names are resolved against that shared map, so replaceCustomSetInName and the role
 * handling see the sets of the most recent parse call.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ACLParser {
    @NotNull
    private final static Logger log = Logger.getLogger(ACLParser.class);

    @NotNull
    public final static String ELM_PERMISSION = "permission"; //$NON-NLS-1$
    @NotNull
    public final static String ELM_ROLE = "role"; //$NON-NLS-1$
    @NotNull
    public final static String ELM_GRANT = "grant"; //$NON-NLS-1$
    @NotNull
    public final static String ELM_DENY = "deny"; //$NON-NLS-1$

    @NotNull
    public final static String ATTR_NAME = "name"; //$NON-NLS-1$
    @NotNull
    public final static String ATTR_PERMISSION = "permission"; //$NON-NLS-1$

    @NotNull
    public final static String ATTR_TITLE = "title"; //$NON-NLS-1$
    @NotNull
    public final static String ELM_QUERY = "query"; //$NON-NLS-1$
    @NotNull
    public final static String ATTR_ID = "id"; //$NON-NLS-1$

    @NotNull
    private static Map<String, CustomSet> customSetsMap = new HashMap<String, CustomSet>();

    @NotNull
    private final ISecurityService ss;

    public ACLParser(@NotNull ISecurityService ss) {
        this.ss = ss;
    }

    /**
     * The assignments object is filled in place and nothing is cleared first, so new entries add
     * to whatever it already holds.
     */
    public void parse(@NotNull Document document, @NotNull ContextPermissionAssignments assignments) {
        // Must run before the element walk, because role handling resolves custom-set ids and @
        // references through this map.
        customSetsMap = parsePermissionsCustomSets(document);
        assignments.setDefinedCustomSets(getDefinedCustomSets());

        Element rootElm = document.getDocumentElement();

        List elems = DOMHelper.getContainedElements(rootElm);

        for (Iterator iter = elems.iterator(); iter.hasNext();) {
            Element elem = (Element) iter.next();
            parseElement(elem, assignments, ""); //$NON-NLS-1$
        }
    }

    /**
     * Groups custom set queries by prototype. After a parse the source map is a LinkedHashMap, so
     * queries keep document order, and the set drops a repeated query under the same prototype.
     */
    @NotNull
    private Map<String, LinkedHashSet<String>> getDefinedCustomSets() {
        Map<String, LinkedHashSet<String>> definedCustomSets = new HashMap<String, LinkedHashSet<String>>();
        for (String key : customSetsMap.keySet()) {
            CustomSet cs = customSetsMap.get(key);
            LinkedHashSet<String> protoCustomSets = definedCustomSets.get(cs.getPrototype());
            if (protoCustomSets == null) {
                protoCustomSets = new LinkedHashSet<String>();
                definedCustomSets.put(cs.getPrototype(), protoCustomSets);
            }
            protoCustomSets.add(cs.getQuery());
        }
        return definedCustomSets;
    }

    /**
     * Reads the custom permission sets from the given document.
     * 
     * @param document
     *            document with customset
     * @return Map containing all customsets
     */
    @NotNull
    public Map<String, CustomSet> parsePermissionsCustomSets(@Nullable Document document) {
        Map<String, CustomSet> customSetsMap = new LinkedHashMap<String, CustomSet>();
        if (document != null) {
            // getElementsByTagName searches the whole document, so customset elements are found at
            // any depth, in document order; a repeated id keeps the later set.
            NodeList nodes = document.getElementsByTagName(CustomSet.CUSTOM_SET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Both the id and the title attribute are required: getNamedItem returns null when
                // one is missing, so dereferencing it throws and aborts the parse.
                String id = node.getAttributes().getNamedItem(ATTR_ID).getNodeValue();
                String title = node.getAttributes().getNamedItem(ATTR_TITLE).getNodeValue();
                String query = node.getTextContent();
                CustomSet ds = new CustomSet(id, title, query);
                customSetsMap.put(id, ds);
            }
            return customSetsMap;
        } else {
            return customSetsMap;
        }
    }

    /**
     * Dispatches on tag name. Permission elements recurse with a longer prefix, role elements
     * produce assignments, and any other tag is skipped without a log entry.
     */
    private void parseElement(@NotNull Element element, @NotNull ContextPermissionAssignments assignments, @NotNull String prefix) {
        String tagName = element.getTagName();

        String name = DOMHelper.getAttributeValue(element, ATTR_NAME);
        if (name != null) {
            name = name.trim();
            // A blank or whitespace-only name counts as absent, so a permission element with
            // name=" " adds nothing to the prefix.
            if (name.length() == 0) {
                name = null;
            }
        }

        if (ELM_PERMISSION.equals(tagName)) {
            handleTagNameIsPermission(element, assignments, prefix, name);
        } else if (ELM_ROLE.equals(tagName)) {
            if (name == null) {
                log.error("Role element without name atribure, ignoring. " + element); //$NON-NLS-1$
                return;
            }
            handleTagNameIsRole(element, assignments, prefix, name);
        }

    }

    /**
     * Each child of the role is read as a grant or deny rule whose permission attribute is
     * relative to the enclosing prefix.
     */
    private void handleTagNameIsRole(@NotNull Element element, @NotNull ContextPermissionAssignments assignments, @NotNull String prefix,
            @NotNull String name) {
        List grantElms = DOMHelper.getContainedElements(element);

        for (Iterator iter = grantElms.iterator(); iter.hasNext();) {
            Element grantElm = (Element) iter.next();

            String elmName = grantElm.getTagName();
            String permName = grantElm.getAttribute(ATTR_PERMISSION).trim();

            // Joins the attribute to the prefix: with prefix "a.b", "read" becomes "a.b.read",
            // while a value starting with a parenthesis such as "(x)" is appended directly as
            // "a.b(x)".
            if (permName.length() > 0) {
                if (prefix.length() > 0) {
                    if (permName.startsWith("(")) { //$NON-NLS-1$
                        permName = prefix + permName;
                    } else {
                        permName = prefix + "." + permName; //$NON-NLS-1$
                    }
                }
            } else {
                // A missing or empty permission attribute (getAttribute returns an empty string)
                // makes the rule apply to the prefix itself, as with a bare grant inside a named
                // permission element.
                permName = prefix;
            }

            permName = replaceCustomSetInName(permName);

            String customSet = PersistencePermissionHelper.extractCustomSetFromName(permName);

            IPermission permission;
            try {
                if (customSet != null) {
                    // The custom set is stored separately in the assignment, so it is cut out of
                    // the name before the security service parses it.
                    permName = permName.replace(customSet, ""); //$NON-NLS-1$
                    // replace @ to value queries (comments)
                    if (customSet.contains("@")) { //$NON-NLS-1$
                        customSet = replaceCommentCustomSet(customSet);
                    }
                }
                permission = ss.constructPermission(permName);

            } catch (Exception e) {
                log.error("Unknown permission name: " + permName + "; ignoring."); //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }

            // Children with other tag names still go through permission construction above but
            // store nothing.
            if (ELM_GRANT.equals(elmName)) {
                assignments.put(name, new PermissionAssignment(permission, customSet, true));
            } else if (ELM_DENY.equals(elmName)) {
                assignments.put(name, new PermissionAssignment(permission, customSet, false));
            }
        }
    }

    @NotNull
    private String replaceCommentCustomSet(@NotNull String customSet) {
        String commentSet = extractCommentSet(customSet);
        String query = customSetsMap.get(commentSet).getQuery();
        customSet = customSet.replace(commentSet, query);
        customSet = customSet.replace("(@", "");
        customSet = customSet.substring(0, customSet.length() - 1);
        return customSet;
    }

    @NotNull
    private String extractCommentSet(@NotNull String customSet) {
        int indexOfMark = customSet.indexOf("@");
        return customSet.substring(indexOfMark + 1).replaceAll("[)]", "");
    }

    /**
     * A named permission element extends the prefix with a dot, or starts it at the top level; an
     * unnamed one passes its prefix to its children unchanged.
     */
    private void handleTagNameIsPermission(@NotNull Element element, @NotNull ContextPermissionAssignments assignments, @NotNull String prefix,
            @Nullable String name) {
        String newPrefix;
        if (name == null) {
            newPrefix = prefix;
        } else {
            if (prefix.length() > 0) {
                newPrefix = prefix + "." + name; //$NON-NLS-1$
            } else {
                newPrefix = name;
            }
        }

        List subElements = DOMHelper.getContainedElements(element);

        for (Iterator iter = subElements.iterator(); iter.hasNext();) {
            Element subElm = (Element) iter.next();
            parseElement(subElm, assignments, newPrefix);
        }
    }

    /**
     * When the custom set found in the name is an id in the shared map, the name is rewritten to
     * that set's value, which carries its own prototype and query (CustomSet derives both from
     * it); otherwise the name is returned as is.
     */
    @NotNull
    public static String replaceCustomSetInName(@NotNull String name) {
        String id = PersistencePermissionHelper.extractCustomSetFromName(name);
        if (id != null) {
            CustomSet customSet = customSetsMap.get(id);
            if (customSet != null) {
                // Text before the id is dropped, so the set's value supplies the full name instead
                // of the surrounding prefix.
                name = name.substring(name.indexOf(id));
                name = name.replace(id, customSet.getValue());
            }
        }
        return name;
    }
}
