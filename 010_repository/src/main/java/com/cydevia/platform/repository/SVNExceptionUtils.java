package com.cydevia.platform.repository;

import com.cydevia.core.util.exceptions.ExceptionUtils;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/**
 * 
 * Utilities for using SVNException.
 * <p>
 * Be aware that SVNException has a nested 'traceback' of error messages. In try-catch blocks both of them
 * have (usually) insufficient information.
 * </p>
 *
 */
public class SVNExceptionUtils {

    /**
     * Returns the root error message from this SVN exception stack. If SVN exception has n nested exceptions then
     * this method will return the delegate of the n-th exception.
     * @param svne
     * @return SVNErrorMessage as described above. 
     */
    public static SVNErrorMessage getRootErrorMessage(SVNException svne) {
        SVNErrorMessage root = svne.getErrorMessage();
        // Walks the child chain and keeps the last non-null message. If the exception carries no
        // message at all, null is returned.
        for(SVNErrorMessage temp = root; temp != null; temp = temp.getChildErrorMessage()) {
           root = temp;
        }
        return root;
    }
    
    /**
     * Heuristic about whether this exception reports that nothing was found.
     * @param ex any exception.
     * @return true iff this exception contains SVNException that has root cause
     * SVNErrorCode.RA_DAV_PATH_NOT_FOUND or SVNErrorCode.FS_NOT_FOUND. Otherwise false. 
     */
    public static boolean is404(Exception ex) {
        SVNException svne = (SVNException) ExceptionUtils.findException(ex, SVNException.class);
        if(svne == null) {
            return false;
        }
        // Only the innermost error code is checked; codes on outer messages in the chain are
        // ignored.
        SVNErrorCode errorCode = getRootErrorMessage(svne).getErrorCode();
        if (SVNErrorCode.RA_DAV_PATH_NOT_FOUND.equals(errorCode)
                || SVNErrorCode.FS_NOT_FOUND.equals(errorCode)) {
            return true;
        }
        return false;
    }

    /**
     * Only static helpers, so instances are never created.
     */
    private SVNExceptionUtils() {
    }
}
