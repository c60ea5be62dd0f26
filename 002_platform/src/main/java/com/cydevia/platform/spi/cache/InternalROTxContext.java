/*
 * Keeps per-thread read-permission and resolution caches while a context is open. Each constructor
 * reads the thread's current State and installs a fresh one only when none exists or its
 * aggressive flag differs. Close puts the earlier State back, so contexts must be closed in
 * reverse order of opening. The static helpers act on whatever State is current for the calling
 * thread. When none is installed, they do nothing or answer false or null.
 */
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.threads.ThreadContext;
import com.cydevia.subterra.base.SubterraURI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InternalROTxContext extends ThreadContext {

    /**
     * Sentinel stored in place of a null resolved value, so a resolved null can be told apart from
     * a missing entry.
     */
    private static final Object NULL_VALUE = new Object();

    private static class State {

        private final boolean aggresive;
        private final Map<SubterraURI, Set<String>> instances = new HashMap<>();
        private Object userInfo;
        private final SimpleCache resolvedCache = new SimpleCache("InternalROTxContext.resolvedCache", 20);

        public State(boolean aggresive) {
            this.aggresive = aggresive;
        }

    }

    private static final ThreadLocal<State> stateTL = new ThreadLocal();

    /**
     * Set by the field initializer before the constructor body runs, so it holds the outer
     * context's State or null.
     */
    private final State backupState = stateTL.get();

    public InternalROTxContext() {
        this(true);
    }

    public InternalROTxContext(boolean aggresive) {
        //if state of the same type already existing, then don't recreate it
        if (backupState == null || backupState.aggresive != aggresive) {
            stateTL.set(new State(aggresive));
        }
    }

    @Override
    public void close() {
        stateTL.set(backupState);
        super.close();
    }

    public static boolean isIn() {
        if (stateTL.get() != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the text between the first open brace and the first close brace, e.g. x{WorkItem}y
     * gives WorkItem. It returns null when either brace is missing or the close brace comes first.
     */
    private static String getProto(SubterraURI uri) {
        String u = uri.toString();
        int ix1 = u.indexOf('{');
        if (ix1 >= 0) {
            int ix2 = u.indexOf('}');
            if (ix2 > ix1) {
                return u.substring(ix1 + 1, ix2);
            }
        }
        return null;
    }
    
    /**
     * Only Module and Project URIs are ever recorded by setCanReadInstance.
     */
    private static boolean isCached(SubterraURI uri) {
        String proto = getProto(uri);
        if ("Module".equals(proto) || "Project".equals(proto)) {
            return true;
        }
        return false;
    }

    // in aggressive mode every WorkItem URI is considered readable
    public static boolean canReadInstance(SubterraURI uri) {
        State state = stateTL.get();
        if (state != null) {
            if (state.aggresive) {
                if ("WorkItem".equals(getProto(uri))) {
                    return true;
                }
            }
            // Apart from the aggressive WorkItem shortcut, an instance is readable only if
            // setCanReadInstance or setCanReadKey recorded it.
            return state.instances.containsKey(uri);
        }
        return false;
    }

    public static void setCanReadInstance(SubterraURI uri) {
        State state = stateTL.get();
        if (state != null) {
            // URIs of any other prototype are never stored, so setCanReadKey on, say, a WorkItem
            // URI records nothing.
            if (!state.instances.containsKey(uri) && isCached(uri)) {
                state.instances.put(uri, new HashSet<>()); // empty set: no keys
            }
        }
    }

    public static boolean canReadKey(SubterraURI uri, String key) {
        State state = stateTL.get();
        if (state != null) {
            if (state.aggresive) {
                if ("WorkItem".equals(getProto(uri))) {
                    return true;
                }
            }
            Set<String> keys = (Set) state.instances.get(uri);
            if (keys != null && keys.contains(key)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static void setCanReadKey(SubterraURI uri, String key) {
        // Registers the instance first so its key set exists; the lookup then finds a set only for
        // Module or Project URIs.
        setCanReadInstance(uri);
        State state = stateTL.get();
        Set<String> keys = (state != null) ? (Set) state.instances.get(uri) : null;
        if (keys != null) {
            keys.add(key);
        }
    }

    public static void setUserInfo(Object userInfo) {
        State state = stateTL.get();
        if (state != null) {
            state.userInfo = userInfo;
        }
    }

    public static Object getUserInfo() {
        State state = stateTL.get();
        return (state != null) ? state.userInfo : null;
    }

    public static Object getResolved(Object uri) {
        State state = stateTL.get();
        // A stored null comes back as null, the same as a missing entry; containsResolved tells
        // the two apart, answering true after putResolved(uri, null).
        return (state != null) ? unwrap(state.resolvedCache.get(uri)) : null;
    }

    public static boolean containsResolved(Object uri) {
        State state = stateTL.get();
        if (state != null && state.resolvedCache.contains(uri)) {
            return true;
        }
        return false;
    }

    public static void putResolved(Object uri, Object dao) {
        State state = stateTL.get();
        if (state != null) {
            state.resolvedCache.put(uri, wrap(dao));
        }
    }

    public static void removeResolved(Object uri) {
        State state = stateTL.get();
        if (state != null) {
            state.resolvedCache.remove(uri);
        }
    }

    public static void removeAllResolved() {
        State state = stateTL.get();
        if (state != null) {
            state.resolvedCache.purge();
        }
    }

    private static Object wrap(Object value) {
        return (value == null) ? NULL_VALUE : value;
    }

    private static Object unwrap(Object value) {
        return (value == NULL_VALUE) ? null : value;
    }

}
