/*
 * Classifies SVNKit exceptions by the error at the bottom of their error-message chain:
 * getRootErrorMessage follows child messages to the last one, and is404 uses that last message to
 * decide whether an exception reports a missing path.
 */
package com.cydevia.platform.repository;

import com.cydevia.core.util.exceptions.ExceptionUtils;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

public class SVNExceptionUtils {

  /**
   * Follows getChildErrorMessage links until one returns null and returns the last non-null
   * message, so for a chain A -> B -> C the result is C.
   */
  public static SVNErrorMessage getRootErrorMessage(SVNException svne) {
    
    SVNErrorMessage root = svne.getErrorMessage();
    SVNErrorMessage parent = root;
    
    while (parent != null) {
      root = parent;
      parent = root.getChildErrorMessage();
    }
    
    return root;
  }
  
  public static boolean is404(Exception ex) {
    
    // find the first SVNException within the exception chain
    SVNException svne = ExceptionUtils.findException(ex, SVNException.class);
    if (svne == null) {
      return false;
    }
    else {
      SVNErrorMessage root = getRootErrorMessage(svne);
      SVNErrorCode errorCode = root.getErrorCode();
      // Only the root code is checked, so a not-found error wrapped by an outer message with a
      // different code still yields true.
      if (SVNErrorCode.RA_DAV_PATH_NOT_FOUND.equals(errorCode) 
          || SVNErrorCode.FS_NOT_FOUND.equals(errorCode)) {
        return true;
      }
      else {
        return false;
      }
    }
  }
  
  private SVNExceptionUtils() {
  }

}
