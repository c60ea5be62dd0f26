package com.cydevia.psvn.core.notifications;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.model.IPObject;

/**
 * Notification data describing a change of an {@link IPObject}.
 */
public interface IPObjectNotificationData extends INotificationData {
  
  /**
   * @return associated iPObject
   */
  IPObject getTargetObject();
  
  
  /**
   * @return  return object before change
   */
  IPObject getBefore() ;

  
  /**
   * @return return object after change
   */
  IPObject getAfter();
  
  
  /**
   * @return associated Change
   */
  IChange getChange();
  
  /**
   * @return true if issued by create
   */
  boolean isCreate();
  
  /**
   * @return true if issued by update
   */
  boolean isUpdate();
  
  /**
   * @return true if issued by delete
   */
  boolean isDelete();
}
