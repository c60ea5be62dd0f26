/*
 * Renders a notification event as a plain-text announcement. The subject is the event name
 * followed by the author. The body lists the event id, author and project, and for object
 * notifications adds either the field diffs of the change or a created/deleted line. The
 * target-user variant ignores the user and renders the same text.
 */
package com.cydevia.psvn.core.notifications;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Iterator;

public class DummyNotificationRenderer implements INotificationRenderer {
  
  @Override
  public Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception {
  
    Announcement announcement = new Announcement();
    announcement.setSubject(notifEvent.getName() + " [by " + notifEvent.getUserId() + "]");
    announcement.setContentType("text/plain");

    StringBuffer sb = new StringBuffer();
    sb.append("Event id: ");
    sb.append(notifEvent.getId());
    sb.append("\nAuthor: ");
    sb.append(notifEvent.getUserId());
    
    INotificationData data = notifEvent.getNotificationData();
    
    sb.append("\nProject: ");
    IProject project = data.getProject();
    // The data may have no project, in which case "--" is printed.
    sb.append(project == null ? "--" : project.getName());
    sb.append("\n\n");
    
    // Only IPObjectNotificationData adds details; for other data types the body ends after the
    // project line.
    if (data instanceof IPObjectNotificationData) {
      
      IPObjectNotificationData pdata = (IPObjectNotificationData) data;
      IChange change = pdata.getChange();
      if (change != null) {
        sb.append("\nRevision: ");
        sb.append(change.getRevision());
        sb.append("\nTime: ");
        sb.append(change.getTime());
        sb.append("\n");
        // Each diff goes on its own indented line; a null diff array is reported as "no diffs"
        // rather than left empty.
        IFieldDiff[] diffs = change.getDiffs();
        if (diffs != null) {
          for (IFieldDiff d : diffs) {
            sb.append("\n  ");
            sb.append(d.getFieldName());
            sb.append(": ");
            // Collection fields list removed entries with "-" and then added ones with "+", so
            // removing a and adding b prints "-a  +b  ". Scalar fields print "before  ->  after".
            if (d.isCollection()) {
              for (Iterator iter = d.getRemoved().iterator(); iter.hasNext();) {
                Object rem = iter.next();
                sb.append("-");
                sb.append(rem);
                sb.append("  ");
              }
              for (Iterator iter = d.getAdded().iterator(); iter.hasNext();) {
                Object add = iter.next();
                sb.append("+");
                sb.append(add);
                sb.append("  ");
              }
            }
            else {
              sb.append(d.getBefore());
              sb.append("  ->  ");
              sb.append(d.getAfter());
            }
          }
        }
        else {
          sb.append("\n=== no diffs ===");
        }
      }
      else {
        // Without a change, a non-null before object counts as a deletion and is checked first, so
        // DELETED wins when both before and after are set. When neither is set, nothing more is
        // appended.
        if (pdata.getBefore() != null) { // deleted
          sb.append("\nDELETED: ");
          annotate(sb, pdata.getBefore());
        }
        else if (pdata.getAfter() != null) { // created
          sb.append("\nCREATED: ");
          annotate(sb, pdata.getAfter());
        }
      }
    }
    
    announcement.setContent(sb.toString());
    return announcement;
    
  }

  /**
   * Appends the object's prototype name and object id, separated by a space.
   */
  private void annotate(StringBuffer sb, IPObject obj) {
    sb.append(obj.getPrototype().getName());
    sb.append(" ");
    sb.append(obj.getObjectId());
  }

  @Override
  public Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception {
    // Rendering does not depend on the recipient, so this delegates to the single-argument form.
    return createAnnouncement(notifEvent);
  }


  
}
