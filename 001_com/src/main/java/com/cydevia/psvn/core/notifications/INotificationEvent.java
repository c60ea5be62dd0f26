package com.cydevia.psvn.core.notifications;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

/**
 * Instances of this interface describe notification events. Each notification
 * event can reflect a certain change (work item created, deleted, etc) occurred
 * within a Cydevia instance.
 */
public interface INotificationEvent {
	/**
	 * These ids are the values getId returns. Every id below except PROJECT_BUILT is also listed
	 * in EVENT_IDS. A new id must be added there as well to be offered.
	 */
	public static final String WORK_ITEM_CREATED = "workitem-created";
	/**
	 * The constant name is shorter than its value, "workitem-status-changed". Any matching must
	 * use the value.
	 */
	public static final String WORK_ITEM_STATUS = "workitem-status-changed";
	/**
	 * Approval changes, additions and removals are three separate ids, so a handler must register
	 * for each one it wants.
	 */
	public static final String WORK_ITEM_APPROVAL_CHANGED = "workitem-approval-changed";
	public static final String WORK_ITEM_APPROVAL_ADDED = "workitem-approval-added";
	public static final String WORK_ITEM_APPROVAL_REMOVED = "workitem-approval-removed";
	public static final String WORK_ITEM_DELETED = "workitem-deleted";
	public static final String WORK_ITEM_COMMENTED = "workitem-commented";
	public static final String WORK_ITEM_COMMENT_REMOVED = "workitem-comment-removed";
	public static final String WORK_ITEM_ASSIGNED = "workitem-assigned";
	public static final String WORK_ITEM_UPDATED = "workitem-updated";
	public static final String WORK_ITEM_ATTACHMENT_ADDED = "workitem-attachment-added";
	public static final String WORK_ITEM_ATTACHMENT_UPDATED = "workitem-attachment-updated";
	public static final String WORK_ITEM_ATTACHMENT_REMOVED = "workitem-attachment-removed";
	public static final String WORK_ITEM_WORK_RECORD_ADDED = "workitem-workrecord-added";
	public static final String WORK_ITEM_WORK_RECORD_REMOVED = "workitem-workrecord-removed";
	
	public static final String MODULE_CREATED = "module-created";
	public static final String MODULE_UPDATED = "module-updated";
	public static final String MODULE_DELETED = "module-deleted";
	
	/**
	 * Documents have their own status-change and move ids, which modules lack.
	 */
	public static final String DOCUMENT_CREATED = "document-created";
	public static final String DOCUMENT_UPDATED = "document-updated";
	public static final @NotNull String DOCUMENT_STATUS_CHANGED = "document-status-changed";
	public static final String DOCUMENT_DELETED = "document-deleted";
	public static final String DOCUMENT_COMMENTED = "document-commented";
	public static final String DOCUMENT_COMMENT_REMOVED = "document-comment-removed";
	public static final String DOCUMENT_MOVED = "document-moved";
	
	public static final String WORK_ITEM_LINKED = "workitem-linked";		// both WIs linked (is created)
	public static final String LINKED_WORK_ITEM_UPDATED = "linked-workitem-updated";	// linked relation updated
	public static final String BACKLINKED_WORK_ITEM_UPDATED = "backlinked-workitem-updated";	// linked relation updated on other side
	public static final String REVISION_LINKED = "revision-linked"; 		// work item linked to a revision, and viceversa 

	/**
	 * BUILD_FINISHED is the listed build event. The deprecated PROJECT_BUILT below is not part of
	 * EVENT_IDS.
	 */
	public static final String BUILD_FINISHED = "build-finished";
	@Deprecated
	public static final String PROJECT_BUILT = "project-built";
	
	public static final String WORK_ITEM_WATCHER_ADDED = "workitem-watcher-added";
	public static final String WORK_ITEM_WATCHER_REMOVED = "workitem-watcher-removed";
	
	public static final String WORK_ITEM_VOTE_ADDED = "workitem-vote-added";
	public static final String WORK_ITEM_VOTE_REMOVED = "workitem-vote-removed";

  /**
   * The user ids are not tied to a work item or document.
   */
  public static final String USER_CREATED = "user-created";
  public static final String USER_UPDATED = "user-updated";
  public static final String USER_DELETED = "user-deleted";
	
  /**
   * There is no test run created id, only updated, deleted, status changed and finished.
   */
  public static final String TESTRUN_UPDATED = "testrun-updated";
  public static final String TESTRUN_DELETED = "testrun-deleted";
  public static final String TESTRUN_STATUS_CHANGED = "testrun-status-changed";
  public static final String TESTRUN_FINISHED = "testrun-finished";
  
  /**
   * Adding or removing a work item on a plan has its own ids, separate from PLAN_UPDATED.
   */
  public static final String PLAN_CREATED = "plan-created";
  public static final String PLAN_UPDATED = "plan-updated";
  public static final String PLAN_DELETED = "plan-deleted";
  public static final String PLAN_STATUS_CHANGED = "plan-status-changed";
  public static final String PLAN_WORKITEM_ADDED = "plan-workitem-added";
  public static final String PLAN_WORKITEM_REMOVED = "plan-workitem-removed";
  
  
	public static final String ROLES_PARAMETER = "roles";
  public static final String PARAMETER_SEPARATOR = ",";
  public static final @NotNull String STATUS_FROM_PARAMETER = "statusFrom";
  public static final @NotNull String STATUS_TO_PARAMETER = "statusTo";
  
  
	/**
	 * Used as a list of notification events when retrieving available handlers
	 * for this type.
	 */
	public static final Set EVENT_IDS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
      WORK_ITEM_CREATED, WORK_ITEM_STATUS, WORK_ITEM_DELETED, WORK_ITEM_ASSIGNED, WORK_ITEM_UPDATED, WORK_ITEM_COMMENTED, WORK_ITEM_COMMENT_REMOVED,
      WORK_ITEM_ATTACHMENT_ADDED, WORK_ITEM_ATTACHMENT_UPDATED, WORK_ITEM_ATTACHMENT_REMOVED, BUILD_FINISHED, WORK_ITEM_WATCHER_ADDED,
      WORK_ITEM_WATCHER_REMOVED, WORK_ITEM_VOTE_ADDED, WORK_ITEM_VOTE_REMOVED, WORK_ITEM_APPROVAL_ADDED, WORK_ITEM_APPROVAL_CHANGED,
      WORK_ITEM_APPROVAL_REMOVED, WORK_ITEM_WORK_RECORD_ADDED, WORK_ITEM_WORK_RECORD_REMOVED,
      WORK_ITEM_LINKED, LINKED_WORK_ITEM_UPDATED,
    	BACKLINKED_WORK_ITEM_UPDATED, REVISION_LINKED,
      USER_CREATED, USER_DELETED, USER_UPDATED,
      MODULE_CREATED, MODULE_UPDATED, MODULE_DELETED,
      DOCUMENT_CREATED, DOCUMENT_UPDATED, DOCUMENT_STATUS_CHANGED, DOCUMENT_DELETED, DOCUMENT_COMMENTED, DOCUMENT_COMMENT_REMOVED, DOCUMENT_MOVED,
      TESTRUN_UPDATED, TESTRUN_DELETED, TESTRUN_STATUS_CHANGED, TESTRUN_FINISHED, PLAN_CREATED, PLAN_UPDATED, PLAN_DELETED, PLAN_STATUS_CHANGED, PLAN_WORKITEM_ADDED, PLAN_WORKITEM_REMOVED
      })));

	/**
	 * @return unique id of this event (e.g. workitem-created)
	 */
	public String getId();

	/**
	 * Checks if this event matches the supplied parameters.
	 * 
	 * @param params parameters to match
	 * @return true if the event matches the parameters
	 */
	@SuppressWarnings("unchecked")
	public boolean matchesParams(Map params);

	/**
	 * @return descriptive name for this notification event (e.g. Work item
	 *         created)
	 */
	public String getName();

	/**
	 * @return user id associated with this event
	 */
	public String getUserId();

	/**
	 * @return {@link INotificationData} object associated with this
	 *         notification event.
	 */
	public INotificationData getNotificationData();
	
	/**
	 * Returns the XML configuration element associated with this event.
	 */
	public Element getConfig();
}
