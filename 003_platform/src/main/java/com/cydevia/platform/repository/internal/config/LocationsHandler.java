/*
 * Indexes configuration keys by location so that every key depending on a location, on an ancestor
 * of it, or on anything beneath it can be found. registerKey turns each location into a path of
 * repository name then components, and walks or extends a tree of Nodes from the root to store the
 * key at the final node. getKeysAffectedByLocation walks the same path, collecting keys on the way
 * and from the whole subtree at its end. Both public methods synchronize on the handler, and Node
 * lists stay sorted so lookups can use binary search.
 */
package com.cydevia.platform.repository.internal.config;

import com.cydevia.core.util.Intern;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.repository.internal.config.IConfigCache.BaseKey;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps track of the locations each configuration key depends on. Locations are stored in a tree whose path consists of the repository name
 * followed by the location components; each node holds the keys registered for that location.
 */
public class LocationsHandler {

    /**
     * Node of the location tree with sorted children and sorted keys.
     */
    private static class Node implements Comparable<Node> {

        /**
         * Static, so names that repeat across paths and handlers share one String instance.
         */
        @NotNull
        private final static Intern intern = new Intern(10000);

        @NotNull
        public final String                      name;

        /**
         * Sorted by BaseKey.compareTo, so keys that compare as equal without being equal can sit
         * side by side. For example, Key(c, context "a", prefix "b") and Key(c, context "ab",
         * prefix null) both compare on "ab".
         */
        @NotNull
        private final ArrayList<BaseKey>         keys     = new ArrayList<BaseKey>(0);

        /**
         * Sorted by name so getChild can binary search; both lists are trimmed after each insert
         * to keep a large tree small.
         */
        @NotNull
        private final ArrayList<Node>            children = new ArrayList<Node>(0);

        private Node(@NotNull String name) {
            this.name = name;
        }

        @Nullable
        private Node getChild(@NotNull String name, boolean createIfNotFound) {
            // The probe node exists only for comparison, since Node order depends on name alone.
            int index = Collections.binarySearch(children, new Node(name));
            if (index >= 0) {
                return children.get(index);
            }
            if (createIfNotFound) {
                Node child = new Node(ObjectUtils.notNull(intern.intern(name)));
                // binarySearch returns -(insertion point)-1, so -1-index recovers the insertion
                // point. For example, with children [a, c], searching b returns -2 and b is
                // inserted at 1.
                children.add(-1 - index, child);
                children.trimToSize();
                return child;
            }
            return null;
        }

        /**
         * Consumes path destructively, one removeFirst per level, which is why callers pass a
         * fresh list from toPath. An empty path means this node is the location itself.
         */
        public void registerKey(@NotNull LinkedList<String> path, @NotNull BaseKey key) {
            if (!path.isEmpty()) {
                Node child = getChild(path.removeFirst(), true);
                child.registerKey(path, key);
            } else {
                int index = search(key);
                // The key is added only when no equal key is present, so registering the same key
                // twice at one location keeps one entry.
                if (index < 0) {
                    keys.add(-1 - index, key);
                    keys.trimToSize();
                }
            }

        }

        /**
         * Searches the keys list for a key equal to <code>keyToFind</code> among the keys that compare as equal to it.
         * 
         * @param keyToFind the key to search for
         * @return index of the equal key, or a negative insertion point as in {@link Collections#binarySearch(java.util.List, Object)}
         */
        private int search(@NotNull BaseKey keyToFind) {
            // binarySearch may land on any key of a run that compares as equal, so the code scans
            // forward and then backward through that run looking for an equal key. If none is
            // found, -index-1 turns the hit into a negative insertion point; for example, index 3
            // gives -4, and registerKey then inserts at 3.
            int index = Collections.binarySearch(keys, keyToFind);
            if (index >= 0) {
                for (int i = index; i < keys.size(); i++) {
                    BaseKey key = keys.get(i);
                    if (keyToFind.equals(key)) {
                        return i;
                    } else if (keyToFind.compareTo(key) != 0) {
                        break;
                    }
                }
                for (int i = index - 1; i >= 0; i--) {
                    BaseKey key = keys.get(i);
                    if (keyToFind.equals(key)) {
                        return i;
                    } else if (keyToFind.compareTo(key) != 0) {
                        break;
                    }
                }

                return -index - 1;

            }
            return index;
        }

        public void collectKeys(@NotNull LinkedList<String> path, @NotNull Set<BaseKey> collected) {
            // Keys of every node on the path are included, so keys registered at ancestor
            // locations count as affected. For example, with K1 at [r, a] and K2 at [r, a, b, c],
            // querying [r, a, b] collects K1 at a and K2 from b's subtree. If the path reaches a
            // missing node, only the ancestor keys are returned.
            collected.addAll(keys);
            if (path.isEmpty()) {
                for (Node child : children) {
                    child.collectKeys(path, collected);
                }
            } else {
                Node child = getChild(path.removeFirst(), false);
                if (child != null) {
                    child.collectKeys(path, collected);
                }
            }
        }

        public String toString() {
            return toString(new StringBuilder(), "").toString();
        }

        /**
         * Draws the subtree with "+-" branches; every child except the last extends the prefix
         * with "| " so the vertical line continues past it.
         */
        private StringBuilder toString(@NotNull StringBuilder sb, @NotNull String prefix) {
            sb.append(name);
            for (BaseKey key : keys) {
                sb.append("\n");
                sb.append(prefix);
                sb.append("  ");
                sb.append(key.toString());
            }
            Iterator<Node> i = children.iterator();
            while (i.hasNext()) {
                Node subNode = i.next();
                sb.append("\n");
                sb.append(prefix);
                sb.append("+-");
                if (i.hasNext()) {
                    subNode.toString(sb, prefix + "| ");
                } else {
                    subNode.toString(sb, prefix + "  ");
                }
            }
            return sb;
        }

        public int compareTo(Node o) {
            return name.compareTo(o.name);
        }

    }

    @NotNull
    private static LinkedList<String> toPath(@NotNull ILocation loc) {
        LinkedList<String> path = new LinkedList<String>(loc.getComponents());
        path.addFirst(loc.getRepositoryName());
        return path;
    }

    @NotNull
    private final Node root = new Node("ROOT");

    synchronized public void registerKey(@NotNull BaseKey key, @NotNull Collection<ILocation> locations) {
        for (ILocation loc : locations) {
            root.registerKey(toPath(loc), key);
        }
    }

    @NotNull
    synchronized public Set getKeysAffectedByLocation(@NotNull ILocation loc) {
        Set<BaseKey> keys = new HashSet<BaseKey>();
        root.collectKeys(toPath(loc), keys);
        return Collections.unmodifiableSet(keys);
    }

}
