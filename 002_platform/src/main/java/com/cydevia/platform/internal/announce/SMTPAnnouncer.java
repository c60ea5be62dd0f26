/*
 * Sends an announcement as one MIME email per receiver through JavaMail. Settings given to
 * initialize act as defaults, and the announcement's own properties override them per key. Actual
 * delivery goes through ITransport, which by default calls Transport.send and can be replaced
 * through the second constructor. Credentials for SMTP authentication come from the merged
 * properties.
 */
package com.cydevia.platform.internal.announce;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.announce.spi.IAnnouncer;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class SMTPAnnouncer implements IAnnouncer {

	private static Logger log = Logger.getLogger(SMTPAnnouncer.class);
	
	/**
	 * Property keys read from the merged settings to decide on authentication and supply its
	 * credentials.
	 */
	private static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
	
	private static final String SMTP_USER = "smtp.user";
	private static final String SMTP_PASS = "smtp.pass"; 
	
	/**
	 * Set by initialize; while still null, new Properties(props) simply has no defaults.
	 */
	private Properties props = null;
	
	private ITransport transport;
	
	public SMTPAnnouncer() {
		this.transport = new ITransport() {
			@Override
			public void send(Message msg, Address[] addresses)
					throws MessagingException {
				Transport.send(msg, addresses);
			}
		};
	}
	
	public SMTPAnnouncer(ITransport transport) {
		this.transport = transport;
	}
	
	/**
	 * The context class loader is switched to this class's loader so JavaMail lookups that use it
	 * see this bundle's classes, and it is restored in finally even on failure.
	 */
	@Override
	public void sendAnnouncement(IAnnouncement announcement) throws Exception {
		// use this class's loader as context class loader while sending
		ClassLoader origCl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		
		try {
			
			Logger logger = Logger.getLogger(this);
			
			if (logger.isDebugEnabled()) {
				logger.debug("SMTPAnnouncer emitting " + announcement.toString());
			}
			
			// The announcement's values are put into p itself, so they override the configured
			// defaults, which stay reachable through getProperty.
			Properties p = new Properties(props);
			p.putAll(announcement.getProperties());
			
			Session s;
			
			String authFlag = p.getProperty(MAIL_SMTP_AUTH);
			// Boolean.valueOf is true only for "true", ignoring case; a missing flag means no
			// authentication.
			if(Boolean.valueOf(authFlag)) {
				String user = p.getProperty(SMTP_USER);
				String pass = p.getProperty(SMTP_PASS);
				
				s = Session.getInstance(p, new SMTPAuthenticator(user, pass));
			} else {
				// non-auth
				s = Session.getInstance(p, null);
			}
			
			// An unparsable sender is only logged; from stays null, which is passed to setFrom,
			// and no Reply-To is set.
			Address from = null;
			try {
				from = new InternetAddress(announcement.getSender());
			} catch (AddressException e) {
				log.info("Sending announcement with invalid from address, from: " + announcement.getSender() + ", subj: " + announcement.getSubject());
			}
			
			// Each receiver gets its own message. The first MessagingException, including an
			// AddressException for a bad receiver, is rethrown and ends the loop, so later
			// receivers are not sent to.
			for (String receiver : announcement.getReceivers()) {
				try {
					Message m = new MimeMessage(s);
					
					m.setFrom(from);
					m.setSentDate(new Date());
					m.addRecipients(Message.RecipientType.TO, new Address[] {new InternetAddress(receiver)});
					if (from != null) {
						m.setReplyTo(new Address[] { from });
					}
					m.setSubject(encodeUTF8(announcement.getSubject()));
					
					m.setContent(announcement.getContent(), announcement.getContentType());
					transport.send(m, new Address[] {new InternetAddress(receiver)});
				} catch (MessagingException e) {
					log.warn("Error while sending announcement to " + receiver + ", Subject: " + announcement.getSubject(), e);
					throw new Exception("Error while sending announcement to " + receiver + ", Subject: " + announcement.getSubject(), e);
				}
			}
		} finally {
			Thread.currentThread().setContextClassLoader(origCl);
		}
	}

	/**
	 * Encodes the subject as UTF-8 base64 ("b") encoded-word text; null is returned unchanged, and
	 * if encoding fails the original string is kept.
	 */
	private String encodeUTF8(String str) {
		String result = str;
		if (str != null) {
			try {
				result = MimeUtility.encodeText(str, "utf-8", "b");
			} catch (UnsupportedEncodingException ex) {//NOSONAR
			}
		}
		return result;
	}
	
	/**
	 * Decouples the actual sending of a message from the general 
	 * SMTP announce service logic.
	 */
	public interface ITransport {
		void send(Message msg, Address[] addresses) throws MessagingException;
	}
	
   /**
    * Supplies the stored user name and password whenever JavaMail asks for authentication.
    */
   private static class SMTPAuthenticator extends Authenticator {

       private String username;
       private String password;

       public SMTPAuthenticator (String username, String password) {
           this.username = username;
           this.password = password;
       }
       public PasswordAuthentication getPasswordAuthentication() {
           return new PasswordAuthentication(username, password);
       }
   }

	/**
	 * Keeps the given object itself as the defaults for every later send.
	 */
	@Override
	public void initialize(Properties properties) {
		this.props = properties;
	}

}
