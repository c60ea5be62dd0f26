/*
 * Keeps an in-memory tree of contexts that mirrors the repositories' folder structure, and answers
 * queries about context ids, parents, paths and the context that holds a location. The tree is
 * built once by initializeService: the root gets one child per repository, and each folder below
 * gets a context only when the nature provider gives it a valid nature, or when it holds such a
 * context, which makes it a project group. Context ids come from the provider's project ids, which
 * are cached in two maps, or otherwise are derived from the folder path. After start-up a
 * file-changes listener adds and removes subtrees, and listeners registered on a context or any
 * ancestor are told of each created or removed context. Tree changes run under the service lock,
 * but listener calls are made after the lock is released.
 */
package com.cydevia.platform.repository.internal.context;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextNatureProvider;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.startup.StartupMonitor;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RepositoryContextService implements IContextService {

    private static final Logger log = Logger
            .getLogger(RepositoryContextService.class);

    /**
     * Replaces "/" in the names of group context ids and also marks them. A name that starts with
     * it is a group path, and any other name is a project id; for example, location /a/b gives the
     * name "--a--b".
     */
    private static final String COMPONENT_DELIM_ESC = "--";

    /**
     * Shared by every RichContext and lookup that must recognise the root; the root context has no
     * location.
     */
    final static IContextId ROOT_ID = ContextId.getGlobalContextId();

    private IRepositoryService rs;
    private IContextNatureProvider natureProvider;

    /**
     * Stays null until initializeService builds the tree, so lookups must not run before that
     * call.
     */
    private RichContext root = null;

    /**
     * Created in the constructor but registered with the repository service only after the initial
     * tree is loaded, so changes made before that are not seen.
     */
    private FileChangesListener fileListener;

    /**
     * Only the first element of provider is used as the nature provider. The provider is handed
     * this service back, so the two refer to each other.
     */
    public RepositoryContextService(IRepositoryService rs, List provider) {
        this.fileListener = new FileChangesListener();
        this.rs = rs;
        this.natureProvider = (IContextNatureProvider) provider.get(0);
        this.natureProvider.setContextService(this);
    }

    public void initializeService() {

        // the root context has no location
        location2contextId.put(null, ROOT_ID);
        // This mirrors the null-location mapping above. Lookups still treat the root by id,
        // because a get that returns null is taken to mean "no mapping".
        contextId2location.put(ROOT_ID, null);

        MeasureTime mt = new MeasureTime();
        log.info("Context recognition started");

        StartupMonitor.logPhaseStart("Context recognition");

        this.root = new RichContext(ROOT_ID);
        // Loads the whole tree in one pass, reading each repository's sub-locations recursively
        // through loadTree.
        this.root.loadTree();

        log.info("Context recognition finished" + mt);
        log.info("Context tree: \n" + root.toString());

        StartupMonitor.logPhaseEnd("Context recognition");

        // Registered last, so events only arrive once root is set.
        this.rs.addFileChangesListener(this.fileListener);
    }

    public IContextId getRootContextId() {
        return ContextId.getGlobalContextId();
    }

    public synchronized boolean contextExists(@NotNull IContextId id) {
        // No exception is thrown for unknown ids, unlike getContextforId; an id with no cluster
        // that is not the root also yields false.
        RichContext ctx = this.getRichContextForId(id);
        if (ctx != null)
            return true;

        return false;

    }

    public synchronized IContext getContextforId(IContextId id) {
        if (id == null)
            throw new IllegalArgumentException("id must not be null");
        RichContext rich = this.getRichContextForId(id);
        if (rich == null)
            throw new IllegalArgumentException("No such context exists: " + id);
        // Returns a Context snapshot with the fields copied at call time, so a later nature change
        // on the tree node is not reflected in it.
        return new Context(rich);
    }

    public synchronized List getAllSubcontextIds(IContextId parent) {
        RichContext rich = this.getRichContextForId(parent);
        if (rich == null)
            throw new IllegalArgumentException("No such context exists: "
                    + parent);

        // The order is the direct children first and then each child's descendants, as produced by
        // getSubcontextIds.
        return rich.getSubcontextIds(new ArrayList(), true);
    }

    public synchronized List getDirectSubcontextIds(IContextId parent) {
        RichContext rich = this.getRichContextForId(parent);
        if (rich == null)
            throw new IllegalArgumentException("No such context exists: "
                    + parent);

        return rich.getSubcontextIds(new ArrayList(), false);
    }

    /**
     * Throws IllegalArgumentException for an unknown id through getContextforId, and returns null
     * for the root because it has no location.
     */
    public synchronized IContextId getParentContextId(IContextId subContext) {
        IContext ctx = this.getParentContext(subContext);
        return ctx == null ? null : ctx.getId();
    }

    public synchronized List getContextPath(IContextId id) {
        if (id == null)
            throw new NullPointerException("Id can't be null.");

        // The list is filled from the nearest parent outwards with addFirst, so it ends up ordered
        // from the outermost ancestor down to the direct parent, and the context itself is left
        // out; the root gives an empty list.
        LinkedList path = new LinkedList();

        RichContext parent;
        while ((parent = this.getParentContext(id)) != null) {
            path.addFirst(new Context(parent));
            // Climbing continues from the parent's id until getParentContext returns null, which
            // happens at a context without a location.
            id = parent.getId();
        }

        return path;
    }

    /**
     * With includeContent true this returns the deepest context on the location's path; with false
     * it returns only an exact match, or null.
     */
    public synchronized IContext getLocationContext(ILocation loc,
            boolean includeContent) {
        RichContext rc = getLocationRichContext(loc, includeContent);
        return rc == null ? null : new Context(rc);
    }

    public Collection<ILocation> getHistoricalLocations(String projectId) {
        return natureProvider.getHistoricalLocations(projectId);
    }

    private RichContext getRichContextForId(IContextId id) {
        // The root is handled by id first, because its location is null and the location-based
        // walk would be ambiguous.
        if (ROOT_ID.equals(id))
            return this.root;

        ILocation loc = this.getLocationFromContextId(id);
        if (loc == null)
            return null;
        return getLocationRichContext(loc, false);
    }

    /**
     * countContent = false - the returned context will be exact
     * 
     * countContent = true - will be returned last found context for input
     * location.
     * 
     */
    private RichContext getLocationRichContext(ILocation loc,
            boolean countContent) {
        if (loc == null)
            return this.root;

        if (loc.getRepositoryName() == null || loc.isRelative())
            throw new IllegalArgumentException(
                    "Location must be absolute, with the repository name, not "
                            + loc);

        // Repository contexts are keyed in root.childrenByName by repository name, so this finds
        // the first level without any path walking.
        RichContext repoCtx = (RichContext) this.root.childrenByName.get(loc
                .getRepositoryName());
        if (repoCtx == null)
            return countContent ? this.root : null;
        else
            return repoCtx.getLocationContext(0, loc.getComponents(),
                    countContent);
    }

    private Map location2contextId = new HashMap();
    private Map contextId2location = new HashMap();

    /**
     * Called after a removal so that cached project ids for the removed subtree are dropped and
     * can be recomputed if the locations reappear.
     */
    private void removeTheLocation2ContextMappings(ILocation removedLoc) {
        Iterator iter = location2contextId.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            ILocation loc = (ILocation) entry.getKey();
            if (loc != null && loc.hasRootLocation(removedLoc)) {
                iter.remove();
                IContextId ctxId = (IContextId) entry.getValue();
                // The reverse entry is dropped only when it still points at this location, so a
                // context id that now maps to another location keeps that mapping.
                if (loc.equals(contextId2location.get(ctxId)))
                    contextId2location.remove(ctxId);
            }
        }
    }

    /**
     * Project ids come from the nature provider and are cached both ways. Group ids are derived
     * from the path each time and are not cached, so getLocationFromContextId can rebuild them
     * from the id alone.
     */
    private IContextId getContextIdFromLocation(ILocation l) {
        IContextId result = (IContextId) location2contextId.get(l);
        if (result == null) {
            String projectId = natureProvider.getProjectIdForLocation(l);
            if (projectId != null) {
                result = getProjectContextIdProjectId(l.getRepositoryName(),
                        projectId);
                location2contextId.put(l, result);
                contextId2location.put(result, l);
            } else
                result = getGroupContextIdFromLocation(l);
        }

        return result;
    }

    /**
     * Example: the path "/a/b/" gives from=1 and to=5, which is trimmed to "a/b", escaped to
     * "a--b" and prefixed to "--a--b". The path "/" gives from=1 and to=0, which yields the
     * repository-level global id.
     */
    public static IContextId getGroupContextIdFromLocation(ILocation l) {
        if (l == null)
            return ContextId.getGlobalContextId();

        String path = l.getLocationPath();
        int from = path.startsWith("/") ? 1 : 0;
        int to = path.endsWith("/") ? path.length() - 1 : path.length();
        if (from > to)
            return ContextId.getGlobalContextId(l.getRepositoryName());

        path = path.substring(from, to);
        path = path.replaceAll("/", COMPONENT_DELIM_ESC);
        path = COMPONENT_DELIM_ESC + path;

        return ContextId.getContextIdFromClusterAndContext(
                l.getRepositoryName(), path);
    }

    /**
     * This is the inverse of getGroupContextIdFromLocation: "--a--b" becomes "/a/b", and a null
     * context name gives the repository root "/". An id without a cluster name has no location.
     */
    public static ILocation getLocationFromGroupContextId(IContextId id) {
        String repoName = id.getClusterName();
        if (repoName == null)
            return null;

        String cname = id.getContextName();
        String repoPath = cname == null ? "/" : cname.replaceAll(
                COMPONENT_DELIM_ESC, "/");
        if (!repoPath.startsWith("/"))
            repoPath = "/" + repoPath;
        return Location.getLocationWithRepository(repoName, repoPath);
    }

    private ILocation getLocationFromContextId(IContextId id) {
        // Cached project mappings are checked first, because a project id cannot be turned back
        // into a path.
        ILocation loc = (ILocation) contextId2location.get(id);
        if (loc != null)
            return loc;

        if (ROOT_ID.equals(id))
            return null;

        return getLocationFromGroupContextId(id);
    }

    /**
     * The project id is used as the context name unchanged, so it is told apart from group names
     * only by lacking the "--" prefix.
     */
    public static IContextId getProjectContextIdProjectId(String repository,
            String projectId) {
        return ContextId.getContextIdFromClusterAndContext(repository,
                projectId);
    }

    /**
     * Returns null for the root, for repository-level ids whose context name is null, and for
     * group ids.
     */
    public static String getProjectIdFromContextId(IContextId ctxId) {
        if (ctxId == null)
            throw new IllegalArgumentException("ctxId must not be null");
        String ctxName = ctxId.getContextName();
        if (ctxName == null || ctxName.startsWith(COMPONENT_DELIM_ESC))
            return null;
        return ctxName;
    }

    private RichContext getParentContext(IContextId subContext) {
        // Throws IllegalArgumentException if subContext is unknown, which is how
        // getParentContextId and getContextPath react to bad ids.
        IContext context = getContextforId(subContext);
        ILocation location = context.getLocation();
        if (location == null)
            return null;

        ILocation parentLocation = location.getParentLocation();
        // A location with no parent is under the root. Otherwise only an exact context at the
        // parent location counts, and none gives null.
        RichContext richContext = parentLocation == null ? this.root
                : getLocationRichContext(parentLocation, false);
        return richContext;
    }

    /**
     * An immutable value view of a context that is handed to callers. Equality and hash use only
     * the id, so it compares equal to any IContext with the same id, RichContext included.
     */
    private static class Context implements IContext {

        private final IContextId id;
        private final String name;
        private final ContextNature nature;
        private final ILocation location;

        public Context(IContextId id, String name, ContextNature nature,
                ILocation location) {
            this.id = id;
            this.name = name;
            this.nature = nature;
            this.location = location;
        }

        public Context(RichContext ctx) {
            this.id = ctx.id;
            this.name = ctx.name;
            this.nature = ctx.nature;
            this.location = ctx.location;
        }

        public IContextId getId() {
            return this.id;
        }

        public String getName() {
            return name;
        }

        public ContextNature getNature() {
            return nature;
        }

        public ILocation getLocation() {
            return location;
        }

        public String toString() {
            return "Context[" + "name= " + name + ", nature= " + nature
                    + ", location = " + location + ", id: " + id + "]";
        }

        public int hashCode() {
            return id.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj == this)
                return true;

            if (obj instanceof IContext) {
                IContext other = (IContext) obj;
                return id.equals(other.getId());
            }

            return false;
        }

    }

    /**
     * A node of the live tree. It holds its children in two insertion-ordered maps, one by id and
     * one by last path component, a back link to its parent, and the listeners registered directly
     * on it. It is only changed under the service lock.
     */
    private class RichContext implements IContext {

        private final IContextId id;
        private final ILocation location;
        private ContextNature nature;
        private final String name;

        /**
         * Both maps must be updated together, as insertChild and removeChild do, because lookups
         * by path use childrenByName while iteration and events use childrenById.
         */
        private final Map childrenById = new LinkedHashMap();
        private final Map childrenByName = new LinkedHashMap();

        private RichContext parent = null;

        private final Set listeners = new HashSet();

        public RichContext(IContextId id) {
            this.id = id;

            // There are three kinds of node: the root; a repository, recognised by an id without a
            // context name, which takes its root location and REPOSITORY_NATURE; and a folder,
            // whose location comes from the id and whose nature the provider decides, possibly
            // null.
            if (ROOT_ID.equals(id)) {
                this.name = "ROOT_CTX_NAME";
                this.location = null;
                this.nature = ContextNature.ROOT_NATURE;
            } else if (id.getContextName() == null) {
                this.name = id.getClusterName(); // repository name
                IRepositoryInfo repo = rs.getRepository(name);
                this.location = repo.getRootLocation();
                this.nature = ContextNature.REPOSITORY_NATURE;
            } else {
                this.location = getLocationFromContextId(id);
                this.name = location.getLastComponent();
                this.nature = natureProvider.determineContextNature(this);
            }
        }

        /**
         * Builds a copy of oldCtx's subtree relocated to loc. Ids are recomputed for the new
         * locations and natures are copied, and each old and new pair is recorded in ctxPairs,
         * parents before children.
         */
        private RichContext(RichContext oldCtx, ILocation loc, List ctxPairs) {
            this.id = getContextIdFromLocation(loc);
            this.location = loc;
            this.name = loc.getLastComponent();
            this.nature = oldCtx.nature;

            ctxPairs.add(new RichContext[] { oldCtx, this });

            Iterator iter = oldCtx.childrenByName.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String name = (String) entry.getKey();
                RichContext oldChild = (RichContext) entry.getValue();
                ILocation childLoc = location.append(name);
                RichContext child = new RichContext(oldChild, childLoc, ctxPairs);
                insertChild(child);
            }
        }

        /**
         * Direct children are added before any grandchild. For example, with children A and B and
         * A holding A1, the result is [A, B, A1].
         */
        public List getSubcontextIds(List result, boolean recurse) {
            Iterator iter = childrenById.keySet().iterator();
            while (iter.hasNext()) {
                IContextId childId = (IContextId) iter.next();
                result.add(childId);
            }

            if (recurse) {
                Iterator childIter = childrenById.values().iterator();
                while (childIter.hasNext()) {
                    RichContext child = (RichContext) childIter.next();
                    child.getSubcontextIds(result, true);
                }
            }

            return result;
        }

        /**
         * This is the same traversal as getSubcontextIds but it collects the nodes themselves;
         * removeChild and loadTree(ILocation) rely on ancestors appearing before their
         * descendants.
         */
        public List getRichSubContexts(List result, boolean recurse) {
            Iterator iter = childrenById.values().iterator();
            while (iter.hasNext()) {
                IContext child = (IContext) iter.next();
                result.add(child);
            }

            if (recurse) {
                Iterator childIter = childrenById.values().iterator();
                while (childIter.hasNext()) {
                    RichContext child = (RichContext) childIter.next();
                    child.getRichSubContexts(result, true);
                }
            }

            return result;
        }

        public void loadTree() {
            // Project and ignored contexts are leaves, and their contents are never scanned.
            if (ContextNature.IGNORE_NATURE.equals(nature)
                    || ContextNature.PROJECT_NATURE.equals(nature))
                return;

            // Every repository becomes a child of the root whatever its nature, unlike folders,
            // which are filtered by createChildForLocation.
            if (ROOT_ID.equals(id)) {
                Collection repos = rs.getRepositories();
                Iterator iter = repos.iterator();
                while (iter.hasNext()) {
                    IRepositoryInfo repo = (IRepositoryInfo) iter.next();
                    IContextId childId = getContextIdFromLocation(repo
                            .getRootLocation());
                    RichContext child = new RichContext(childId);
                    this.insertChild(child);
                    child.loadTree();
                }
            } else
                try {
                    IRepositoryReadOnlyConnection conn = rs
                            .getReadOnlyConnection(location.getRepositoryName());
                    // Reads only the direct sub-locations; deeper levels are reached through
                    // createChildForLocation calling loadTree on each child.
                    List subLocations = conn.getSubLocations(location, false);
                    Iterator iter = subLocations.iterator();
                    while (iter.hasNext()) {
                        ILocation childLoc = (ILocation) iter.next();
                        createChildForLocation(childLoc);
                    }
                } catch (Exception e) {
                    // A failure here leaves this node with the children read so far and skips the
                    // rest of its subtree instead of aborting start-up.
                    log.error("Error occurred while accessing location "
                            + LocationUtils.getLocationString(location)
                            + " - contexts from this location and its"
                            + " sublocations will be ignored", e);
                }

        }

        /**
         * The child's subtree is loaded before it is checked, so a folder with no nature of its
         * own can become a project group through its descendants and then be kept. The child is
         * returned even when it is not inserted.
         */
        private RichContext createChildForLocation(ILocation childLoc) {
            IContextId childId = getContextIdFromLocation(childLoc);
            RichContext child = new RichContext(childId);
            child.loadTree();

            if (child.hasValidNature()) {
                this.insertChild(child);
                // A folder without a nature becomes a project group once it gains its first valid
                // child; an existing nature is kept.
                if (this.nature == null)
                    this.nature = ContextNature.PROJECT_GROUP_NATURE;
            }

            return child;
        }

        private void insertChild(RichContext child) {
            this.childrenById.put(child.id, child);
            this.childrenByName.put(child.name, child);
            child.parent = this;
        }

        /**
         * Null means the provider found nothing and no valid descendant turned the node into a
         * group.
         */
        private boolean hasValidNature() {
            if (this.nature == null
                    || ContextNature.IGNORE_NATURE.equals(this.nature))
                return false;

            return true;
        }

        /**
         * Called on the deepest existing context for a new location loc. It creates the next
         * context one component towards loc, or the repository root when called on the root, and
         * scans everything below it. It returns that context and its descendants, or an empty list
         * when the new context was not kept.
         */
        public List loadTree(ILocation loc) {
            ILocation childLoc = this.location == null ? rs.getRepository(
                    loc.getRepositoryName()).getRootLocation()
                    : this.location.addOneComponentTowards(loc
                            .getLocationPath());
            RichContext child = createChildForLocation(childLoc);
            ArrayList result = new ArrayList();

            if (!child.hasValidNature())
                return result;

            result.add(child);
            child.getRichSubContexts(result, true);
            return result;
        }

        /**
         * Rebuilds oldCtx's subtree at newLoc. Any missing folders between this node and newLoc
         * are created one component at a time as project groups and are reported in
         * createdContexts, and the last step copies the subtree with the relocating constructor.
         */
        public void moveTree(RichContext oldCtx, ILocation newLoc,
                List createdContexts, List ctxPairs) {
            ILocation nextLoc = this.location.addOneComponentTowards(newLoc
                    .getLocationPath());
            IContextId childId = getContextIdFromLocation(nextLoc);
            if (!nextLoc.equals(newLoc)) {
                RichContext child = new RichContext(childId);
                child.nature = ContextNature.PROJECT_GROUP_NATURE;
                this.insertChild(child);
                createdContexts.add(child);
                child.moveTree(oldCtx, newLoc, createdContexts, ctxPairs);
            } else {
                RichContext child = new RichContext(oldCtx, newLoc, ctxPairs);
                this.insertChild(child);
            }
        }

        /**
         * Pairs each location in this subtree with its counterpart under newLoc, found by
         * appending child names, parents before children.
         */
        public List fillLocationPairs(ILocation newLoc, List pairs) {
            pairs.add(new ILocation[] { this.location, newLoc });

            Iterator iter = this.childrenByName.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String name = (String) entry.getKey();
                RichContext child = (RichContext) entry.getValue();
                child.fillLocationPairs(newLoc.append(name), pairs);
            }

            return pairs;
        }

        /**
         * Detaches ctx from this node only; ctx keeps its parent link and its own children. The
         * returned list holds ctx and its whole subtree, ancestors first.
         */
        public List removeChild(RichContext ctx) {
            List result = new ArrayList();
            result.add(ctx);
            ctx.getRichSubContexts(result, true);

            this.childrenById.remove(ctx.id);
            this.childrenByName.remove(ctx.name);

            return result;
        }

        public Collection getChildren() {
            return this.childrenById.values();
        }

        /**
         * Walks one path component per call. For example, the components [a, b] from a repository
         * node return the node for b; if b is missing, it returns the node for a when countContent
         * is true and null otherwise.
         */
        public RichContext getLocationContext(int position, List locationPath,
                boolean countContent) {
            if (position == locationPath.size()) {
                return this;
            }

            String name = (String) locationPath.get(position);
            RichContext child = (RichContext) this.childrenByName.get(name);
            if (child == null)
                return countContent ? this : null;

            return child.getLocationContext(position + 1, locationPath,
                    countContent);
        }

        public void addListener(IContextListener l) {
            listeners.add(l);
        }

        /**
         * Removal reaches the whole subtree, because the listener may have been registered on any
         * descendant through addContextListener with an id.
         */
        public void removeListener(IContextListener l) {
            listeners.remove(l);

            Iterator iter = this.getChildren().iterator();
            while (iter.hasNext()) {
                RichContext child = (RichContext) iter.next();
                child.removeListener(l);
            }
        }

        /**
         * Adds all listeners to the specified collection that are registered at
         * this or any parent context.
         */
        public void collectListeners(Set collected) {
            // Ancestors are visited before this node, so an ordered set receives root listeners
            // first, and a listener registered at several levels appears only once.
            if (this.parent != null)
                this.parent.collectListeners(collected);

            collected.addAll(this.listeners);
        }

        public IContextId getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ContextNature getNature() {
            return nature;
        }

        public ILocation getLocation() {
            return location;
        }

        public String toString() {
            return toString(new StringBuffer(), "").toString();
        }

        /**
         * Each child is drawn on a new line under "+-". Non-last children extend the prefix with
         * "| " so that the vertical line continues past them, and the last child extends it with
         * spaces.
         */
        private StringBuffer toString(StringBuffer sb, String prefix) {
            sb.append(name);
            sb.append(" (");
            sb.append(nature);
            sb.append(", ");
            sb.append(id);
            sb.append(")");
            Iterator iter = childrenById.values().iterator();
            while (iter.hasNext()) {
                RichContext child = (RichContext) iter.next();
                sb.append("\n");
                sb.append(prefix);
                sb.append("+-");
                if (iter.hasNext())
                    child.toString(sb, prefix + "| ");
                else
                    child.toString(sb, prefix + "  ");
            }

            return sb;
        }
    }

    private class FileChangesListener implements IFileChangesListener {

        public FileChangesListener() {
        }

        public void resourceCopied(ILocation oldLoc, ILocation newLoc) {
            // no processing
        }

        public void resourceCreated(ILocation loc) {
            List createdCtxs = null;
            synchronized (RepositoryContextService.this) {
                if (log.isDebugEnabled())
                    log.debug("Location created: " + loc);

                loc = loc.removeRevision();
                // Counting content always yields some context, at worst the root, so parentCtx is
                // never null here.
                RichContext parentCtx = getLocationRichContext(loc, true);
                // Projects are leaves, so nothing created inside a project gets a context.
                if (ContextNature.PROJECT_NATURE.equals(parentCtx.nature))
                    return;

                createdCtxs = parentCtx.loadTree(loc);
            }

            // Events are fired outside the lock; each created context is reported before its
            // descendants.
            if (!createdCtxs.isEmpty())
                fireContextsCreated(createdCtxs);
        }

        public void resourceModified(ILocation loc) {
            // no processing
        }

        public void resourceMoved(ILocation oldLoc, ILocation newLoc) {
            // a move is handled as a removal followed by a creation
            resourceRemoved(oldLoc);
            resourceCreated(newLoc);
        }

        public void resourceRemoved(ILocation loc) {
            List removed = null;
            synchronized (RepositoryContextService.this) {
                if (log.isDebugEnabled())
                    log.debug("Location removed: " + loc);

                loc = loc.removeRevision();
                RichContext ctx = getLocationRichContext(loc, false);
                if (ctx == null)
                    return;

                RichContext parent = ctx.parent;

                // Climbs through project groups whose only child is the one being removed, so no
                // empty group is left behind. The root and repository natures stop the climb.
                while (parent.childrenById.size() == 1
                        && ContextNature.PROJECT_GROUP_NATURE
                                .equals(parent.nature)) {
                    ctx = parent;
                    parent = parent.parent;
                }

                removed = parent.removeChild(ctx);
                if (!removed.isEmpty())
                    removeTheLocation2ContextMappings(loc);
            }

            if (!removed.isEmpty()) {
                // removeChild lists ancestors before descendants, so reversing it notifies
                // listeners about the deepest contexts first.
                Collections.reverse(removed);
                fireContextsRemoved(removed);
            }
        }

    }

    public synchronized void addContextListener(IContextListener l) {
        this.root.addListener(l);
    }

    public synchronized void addContextListener(IContextListener l,
            IContextId ctxId) {
        RichContext ctx = getRichContextForId(ctxId);
        // Throws NullPointerException if ctxId has no context, because getRichContextForId returns
        // null for it.
        ctx.addListener(l);
    }

    public synchronized void removeContextListener(IContextListener l) {
        // Removes the listener from every node in the tree, wherever it was registered.
        this.root.removeListener(l);
    }

    private void fireContextsCreated(List createdContexts) {
        if (log.isDebugEnabled())
            log.debug("Contexts created: " + createdContexts);

        Iterator iter = createdContexts.iterator();
        while (iter.hasNext()) {
            RichContext ctx = (RichContext) iter.next();
            Set listeners = new LinkedHashSet();

            synchronized (this) {
                // Listeners are gathered under the lock but called without it, so a listener may
                // call back into the service. Removed contexts keep their parent link, which is
                // why their ancestors' listeners are still reached.
                ctx.collectListeners(listeners);
            }

            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                IContextListener l = (IContextListener) iterator.next();
                // Each listener is isolated, so one that throws does not stop the others or the
                // later contexts from being notified.
                try {
                    l.contextCreated(ctx.getId());
                } catch (Exception e) {
                    log.error("Exception from listener.", e);
                }
            }
        }
    }

    private void fireContextsRemoved(List removedContexts) {
        if (log.isDebugEnabled())
            log.debug("Contexts removed: " + removedContexts);

        Iterator iter = removedContexts.iterator();
        while (iter.hasNext()) {
            RichContext ctx = (RichContext) iter.next();
            Set listeners = new LinkedHashSet();

            synchronized (this) {
                ctx.collectListeners(listeners);
            }

            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                IContextListener l = (IContextListener) iterator.next();
                try {
                    l.contextRemoved(ctx.getId());
                } catch (Exception e) {
                    log.error("Exception from listener.", e);
                }
            }
        }
    }

    /**
     * Re-checks a location whose nature may have changed. The decision is made under the lock, and
     * the change is then applied by replaying a creation or removal through the file listener,
     * which takes the lock again.
     */
    public void reconsiderLocation(ILocation l) {
        boolean create;
        synchronized (this) {
            IContextId id = getContextIdFromLocation(l);
            // A temporary view with a null nature is built only so the provider can judge the
            // location.
            IContext ctx = new Context(id, l.getLastComponent(), null, l);
            ContextNature nature = natureProvider.determineContextNature(ctx);
            RichContext currentCtx = getLocationRichContext(l, false);

            if (currentCtx == null) {
                // With no current context, a creation is replayed only when the new nature is null
                // or PROJECT_NATURE, and any other nature returns.
                if (!(nature == null || ContextNature.PROJECT_NATURE.equals(nature)))
                    return;
                create = true;
            } else {
                // The same nature, or a project group that the provider now gives no nature,
                // counts as unchanged; any other difference removes the existing context.
                if (currentCtx.nature.equals(nature)
                        || ContextNature.PROJECT_GROUP_NATURE
                                .equals(currentCtx.nature) && nature == null)
                    return; // nothing changed

                create = false;
            }
        }

        if (create)
            fileListener.resourceCreated(l);
        else
            fileListener.resourceRemoved(l);
    }
}
