package com.cydevia.core.util.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class ExceptionUtils {

    private ExceptionUtils() {
        //private constructor
    }

    /**
     * Read on every call, so the property takes effect without a restart. Boolean.getBoolean is
     * true only for "true", ignoring case.
     */
    private static boolean logUFEsWithCauseAsError() {
        return Boolean.getBoolean("com.cydevia.logUFEsWithCauseAsError");
    }

    /**
     * Assembles a multi-line summary of the given throwable and its cause
     * chain, one exception per line.
     * 
     * @param t
     *            the throwable end of a cause chain.
     * @return message with cause exceptions on multiple lines.
     */
    public static String getCausesString(Throwable t) {
        StringBuffer sb = new StringBuffer();

        // The result always starts with a newline. For example, A("m") caused by B("n") gives
        // "\nA: m\n caused by: B: n".
        sb.append("\n"); //$NON-NLS-1$
        appendEx(sb, t);
        // Uses getCause, so the target of an InvocationTargetException is listed too.
        while ((t = getCause(t)) != null) {
            sb.append("\n caused by: ");
            appendEx(sb, t);
        }
        return sb.toString();
    }

    /**
     * Returns the localized message of the first IUserFriendlyException in the
     * cause chain, or null if there is none.
     * 
     * @param t
     *            throwable
     * @return localized message of the user friendly exception
     */
    public static String handleUserFriendlyExceptions(Throwable t) {
        Throwable ufe = findException(t, IUserFriendlyException.class);
        if (ufe != null) {
            // Logs only when the user friendly exception has its own cause and the property is
            // set. The message is returned either way.
            if (ufe.getCause() != null && logUFEsWithCauseAsError()) {
                Logger.getLogger(ExceptionUtils.class).error("IUserFriendlyException has a cause: ", ufe);
            }
            return ufe.getLocalizedMessage();
        } else {
            return null;
        }
    }

    private static void appendEx(StringBuffer sb, Throwable t) {
        if (t != null) {
            sb.append(t.getClass().getName());
            sb.append(": ");
            // A null message is appended as "null".
            sb.append(t.getMessage());
        }
    }

    public static String getMessage(Throwable t) {
        if (t == null) {
            return null;
        }

        String result = t.getMessage();

        // A message of only whitespace counts as missing, so the class name is returned.
        if (result == null || result.trim().equals("")) { //$NON-NLS-1$
            result = t.getClass().getName();
        }
        return result;
    }

    /**
     * Returns the message of the deepest exception in the cause chain, or its
     * class name if the message is blank.
     * 
     * @param t
     *            the throwable that causes are considered.
     * @return message of the deepest cause or <tt>null</tt>.
     */
    public static String getCauseMessage(Throwable t) {
        return t == null ? null : getMessage(findDeapestCause(t));
    }

    public static Throwable findException(Throwable t, Class clazz) {
        if (clazz.isInstance(t)) {
            return t;
        }
        // The identity check stops the walk at an exception that is its own cause.
        while (getCause(t) != null && getCause(t) != t) {
            t = getCause(t);
            if (clazz.isInstance(t)) {
                return t;
            }
        }
        return null;
    }

    public static InvocationTargetException findInvocationTargetException(Throwable t) {
        return (InvocationTargetException) findException(t, InvocationTargetException.class);
    }

    /**
     * Returns t itself when it has no cause, and null when t is null.
     */
    public static Throwable findDeapestCause(Throwable t) {
        while (getCause(t) != null && getCause(t) != t) {
            t = getCause(t);
        }
        return t;
    }

    public static Throwable getCause(Throwable t) {
        if (t == null) {
            return null;
        }
        // A standard cause wins. The target exception is used only when getCause gives null.
        if (t.getCause() != null) {
            return t.getCause();
        }
        if (t instanceof InvocationTargetException) {
            InvocationTargetException ite = (InvocationTargetException) t;
            return ite.getTargetException();
        }
        return null;
    }

    /**
     * t must not be null.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        t.printStackTrace(new PrintWriter(stringWriter));
        // Strips carriage returns so the result uses only "\n" line breaks on every platform.
        return stringWriter.toString().replaceAll("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
