/*
 * Runs actions as a JAAS subject while tagging the thread's nested diagnostic context with the
 * subject's user name prefixed by "u:". Each of the four wrappers pushes the tag, clears the
 * service's current-user cache and the transaction's user info, and runs the action. A finally
 * block then clears both again and pops the tag, so push and pop stay paired even when the action
 * throws. Until setSecurityService is called, only the transaction's user info is cleared and no
 * name is shortened.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.spi.cache.InternalROTxContext;

import java.security.AccessControlContext;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * A wrapper for {@link Subject#doAs} and {@link Subject#doAsPrivileged}
 * methods from Java Authentication System.
 *
 * It pushes the subject's user name to the thread NDC and invalidates the
 * current user cache of the {@link SecurityService} before and after
 * the action is run.
 */
public class SubjectNDC {

    private static final String PREFIX = "u:";
    /**
     * Static state set by setSecurityService and shared by all threads.
     */
    private static SecurityService securityService = null;
    private static String systemUser = null;
    
    private static void invalidateCurrentUserCache() {
        if (securityService != null) {
            securityService.currentUserCache.remove();
        }
        InternalROTxContext.setUserInfo(null);
    }
    
    public static <T> T doAs(Subject subject, PrivilegedAction<T> action) {
        ThreadNDC.push(new StringBuilder(PREFIX).append(getUserFromSubject(subject)).toString());
        // Cleared before the action, so code in it does not reuse user data cached for the
        // identity that ran before.
        invalidateCurrentUserCache();
        try {
            return Subject.doAs(subject, action);
        } finally {
			// Cleared again after the action, so the caller does not see user data cached for the
			// subject.
			invalidateCurrentUserCache();
            ThreadNDC.pop();
        }
    }
    
    public static <T> T doAs(Subject subject, PrivilegedExceptionAction<T> action)
            throws PrivilegedActionException {
        ThreadNDC.push(new StringBuilder(PREFIX).append(getUserFromSubject(subject)).toString());
        invalidateCurrentUserCache();
        try {
            return Subject.doAs(subject, action);
        } finally {
			invalidateCurrentUserCache();
            ThreadNDC.pop();
        }
    }  
    
    public static <T> T doAsPrivileged(Subject subject, final PrivilegedAction<T> action,
            final AccessControlContext acc) {
        ThreadNDC.push(new StringBuilder(PREFIX).append(getUserFromSubject(subject)).toString());
        invalidateCurrentUserCache();
        try {
            return Subject.doAsPrivileged(subject, action, acc);
        } finally {
			invalidateCurrentUserCache();
            ThreadNDC.pop();
        }
    }
    
    public static <T> T doAsPrivileged(Subject subject, final PrivilegedExceptionAction<T> action,
            final AccessControlContext acc) throws PrivilegedActionException {
        ThreadNDC.push(new StringBuilder(PREFIX).append(getUserFromSubject(subject)).toString());
        invalidateCurrentUserCache();
        try {
            return Subject.doAsPrivileged(subject, action, acc);
        } finally {
			invalidateCurrentUserCache();
            ThreadNDC.pop();
        }
    }
    
    /**
     * Returns the name of the first UserPrincipal met while iterating the principals. If there is
     * none, it joins all principal names with ", ", so principals "admins" and "bob" give "admins,
     * bob". A null subject gives "". Any name equal to the system user's name is cut to its first
     * character.
     */
    public static String getUserFromSubject(Subject s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            // Holds the subject's lock while iterating its principal set.
            synchronized (s) {
                for (Iterator<Principal> i = s.getPrincipals().iterator(); i.hasNext();)  {
                    Principal p = i.next();
                    String name = p.getName();
                    name = systemUser != null && systemUser.equals(name) ? String.valueOf(name.charAt(0)) : name;
                    if (p instanceof UserPrincipal) {
                        return name;
                    }
                    sb.append(name);
                    if (i.hasNext()) {
                        sb.append(", ");
                    }
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * On the first call systemUser is still null, so the system subject's full name is stored; a
     * system user named "system" then shows as "s" in later names. ss must not be null.
     */
    public static void setSecurityService(SecurityService ss) {
        securityService = ss;
        systemUser = getUserFromSubject(ss.getSystemUserSubject());
    }
    
    /**
     * Only static methods are used; no instances are made.
     */
    private SubjectNDC() {}
    
}
