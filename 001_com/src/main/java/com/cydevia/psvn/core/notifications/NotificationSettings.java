/*
 * Reads mail settings (SMTP host, sender address and subject prefix) from a DOM element. Any
 * setting whose element is missing keeps its default: an empty sender and prefix and a null host.
 */
package com.cydevia.psvn.core.notifications;

import com.cydevia.core.util.xml.DOMHelper;

import org.w3c.dom.Element;

public class NotificationSettings {
  
  private String subjectPrefix = "";
  private String sender = "";
  private String smtpHost = null;
  
  public NotificationSettings() {
    super();
  }

  public NotificationSettings(Element rootElm) {
    super();
    Element smtpCfgElm = DOMHelper.getContainedElement(rootElm, "smtp-config");
    if (smtpCfgElm != null) {
      // The host is nested two levels deep, under smtp-config/host-name.
      Element smtpElm = DOMHelper.getContainedElement(smtpCfgElm, "host-name");
      if (smtpElm != null) {
        smtpHost = DOMHelper.getContainedText(smtpElm);
      }
    }
    
    Element senderElm = DOMHelper.getContainedElement(rootElm, "sender-address");
    if (senderElm != null) {
      sender = DOMHelper.getContainedText(senderElm);
    }
    
    Element prefixElm = DOMHelper.getContainedElement(rootElm, "subject-prefix");
    if (prefixElm != null) {
      subjectPrefix = DOMHelper.getContainedText(prefixElm);
      // A non-empty prefix gets a trailing space so it can be placed directly before a subject;
      // for example, "[ALM]" becomes "[ALM] ".
      if (subjectPrefix != null && !"".equals(subjectPrefix)) {
        subjectPrefix += " ";
      }
    }
  }

  public String getSender() {
    return sender;
  }

  public String getSMTPHost() {
    return smtpHost;
  }

  public String getSubjectPrefix() {
    return subjectPrefix;
  }

}
