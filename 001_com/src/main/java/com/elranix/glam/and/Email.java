/*
 * Sends HTML notification emails over SMTP through JavaMail, with bodies optionally rendered by
 * FreeMarker templates. The constructor turns string settings into flags for TLS, SSL, auth,
 * plain-text mode and the CC list. The optional protocols, cipher suites and trust host must be
 * set before sending, and initTemplate must succeed for templates to be used. Both send methods
 * first validate the port. For each message they then build fresh Properties via updateProperties,
 * a Session with the inner authenticator, a MimeMessage addressed by BCC plus any CC list, and a
 * Transport that connects, sends and closes. A failure on one message is logged and the loop moves
 * on to the next.
 */
package com.elranix.glam.and;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Email {
	private static final Logger logger = LoggerFactory.getLogger(Email.class);
	
	String d_email = "";
	String d_password = "";
	String d_host = "";
	String d_port = "";
	
	String m_to = "";
	/**
	 * Fixed subject used by send; sendSiteInspection takes its subject as an argument instead.
	 */
	String m_subject = "Smartlock - Unsafe locks Notification";
	String m_text = "";
	String security = "";
	String smtp_auth = "";
	String plain_text = "";
	/**
	 * Optional SSL settings; updateProperties applies each one only on the TLS or SSL path and
	 * only when it is non-empty.
	 */
	String protocols;
	String cipherSuites;
	String trustHost;
	/**
	 * Stays null until initTemplate succeeds; while it is null, both send methods mail the
	 * unrendered text.
	 */
	Configuration cfg = null;

	private List<String> ccList;
	private boolean useTlsmode;
	private boolean useAuthenticate;
	private boolean usePlainText;
	private boolean includeCC;
	private boolean useSSL;
	private boolean debugSSL;

	/**
	 * The cc and debugSSL arguments must be non-null, and so must auth and plainText, because
	 * their checks below call methods on them.
	 */
	public Email(String from_addr, String password, String host, String port, String security, String auth, String plainText, String cc, String debugSSL){
		this.d_email = from_addr;
		this.d_password = password;
		this.d_host = host;
		this.d_port = port;
		this.smtp_auth = auth;
		this.security = security != null ? security.toLowerCase().trim() : "";
		this.plain_text = plainText;
		// Any value other than "none" (case ignored) is split on commas into ccList; tokens are
		// kept as written, so a space after a comma stays in the address.
		this.includeCC = !cc.equalsIgnoreCase("none");
		if (includeCC) {
			this.ccList = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(cc, ",");
			while (st.hasMoreElements()) {
				ccList.add(st.nextToken());
			}
		}

		// Only the exact values "tls" or "ssl" enable a secure path; any other value, such as
		// "starttls", leaves both flags false, and updateProperties then takes the plain branch.
		if (this.security != null && this.security.length() > 0) {
			this.useTlsmode = this.security.trim().equalsIgnoreCase("tls");
			this.useSSL = this.security.trim().equalsIgnoreCase("ssl");
		}

		// Each of these flags is true only for the text "true", case ignored; values like "yes" or
		// "1" give false.
		this.useAuthenticate = this.smtp_auth.equalsIgnoreCase("true");
		this.usePlainText = this.plain_text.equalsIgnoreCase("true");
		this.debugSSL = debugSSL.equalsIgnoreCase("true");
	}
	
	public String getProtocols() {
		return this.protocols;
	}

	public void setProtocols(String protocols) {
		this.protocols = protocols;
	}

	public String getCipherSuites() {
		return this.cipherSuites;
	}

	public void setCipherSuites(String cipherSuites) {
		this.cipherSuites = cipherSuites;
	}

	public String getTrustHost() {
		return this.trustHost;
	}

	public void setTrustHost(String trustHost) {
		this.trustHost = trustHost;
	}
	
 	/**
 	 * Returns false and leaves cfg null when the directory can't be set, so sends continue with
 	 * unrendered bodies. RETHROW_HANDLER makes template errors surface as TemplateException, which
 	 * the send methods catch per message.
 	 */
 	public boolean initTemplate(String templateDirectory) {
		cfg = new Configuration(Configuration.VERSION_2_3_29);
		try {
			cfg.setDirectoryForTemplateLoading(new File(templateDirectory));
			cfg.setDefaultEncoding("UTF-8");
			cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
			cfg.setLogTemplateExceptions(false);
			return true;
		}catch(IOException ex) {
			cfg = null;
			logger.error("Failed to initialize template directory "+templateDirectory);
			return false;
		}
	}
	
	/**
	 * Fills props for one session. For security "ssl" the keys use the smtps prefix, e.g.
	 * mail.smtps.host and mail.smtps.ssl.enable=true; for "tls" they use smtp and set
	 * mail.smtp.starttls.enable=true.
	 */
	private void updateProperties(Properties props) {
		String transportProtocol = transportProtocol();

		if(useSecureConnection()) {
			if (this.debugSSL) {
				// This is a JVM-wide system property, so it stays set for every later connection
				// in the process.
				System.setProperty("javax.net.debug", "ssl");
			}
			// Both branches pass the configured port.
			props.setProperty("mail.transport.protocol", transportProtocol);
			props.setProperty(String.format("mail.%s.auth", transportProtocol), this.smtp_auth);
			props.put(String.format("mail.%s.host", transportProtocol), this.d_host);
			props.put(String.format("mail.%s.port", transportProtocol), this.d_port);

			if (protocols != null && !protocols.isEmpty()) {
				props.setProperty(String.format("mail.%s.ssl.protocols", transportProtocol), this.protocols);
			}
			if (cipherSuites != null && !cipherSuites.isEmpty()) {
				props.setProperty(String.format("mail.%s.ssl.ciphersuites", transportProtocol), this.cipherSuites);
			}
			if (trustHost != null && !trustHost.isEmpty()) {
				props.setProperty(String.format("mail.%s.ssl.trust", transportProtocol), trustHost);
			}

			if (this.useTlsmode) {
				props.setProperty(String.format("mail.%s.starttls.enable", transportProtocol), "true");
			}
			else if (this.useSSL) {
				props.setProperty(String.format("mail.%s.ssl.enable", transportProtocol), "true");
			}
		}
		else {
			// Without TLS or SSL the generic mail.host and mail.user keys are used, and auth goes
			// under the smtp prefix because transportProtocol() returns smtp whenever SSL is off.
			props.setProperty("mail.transport.protocol", transportProtocol);
			props.setProperty("mail.host", this.d_host);
			props.setProperty("mail.user", this.d_email);
			props.setProperty("mail.password", this.d_password);
			props.setProperty("mail.smtp.auth", this.smtp_auth);
			props.setProperty(String.format("mail.%s.port", transportProtocol), this.d_port);
		}
		// Connection and read timeouts in milliseconds.
		props.setProperty(String.format("mail.%s.connectiontimeout", transportProtocol), "30000");
		props.setProperty(String.format("mail.%s.timeout", transportProtocol), "60000");
	}

	private boolean useSecureConnection() {
		return this.useTlsmode || this.useSSL;
	}
	
	/**
	 * SSL uses the smtps transport, which is encrypted from the start; TLS mode stays on smtp and
	 * upgrades the connection through STARTTLS.
	 */
	private String transportProtocol() {
		if (this.useSSL) {
			return "smtps";
		}

		return "smtp";
	}

	/**
	 * Sends one email per MessageItem; the body falls back to the item's toString() and is
	 * replaced by the rendered template when cfg is set.
	 */
	public void send(List<MessageItem> messages){
		int port = 587;

		try {
			// The port is parsed only as a check: a value like "abc" logs and returns before any
			// message is built, so the whole batch is skipped.
			port = Integer.parseInt(this.d_port);
		} catch(NumberFormatException ex) {
			logger.error("Could not parse port from " + this.d_port);
			ex.printStackTrace();
			return;
		}

		String transportProtocol = transportProtocol();

		if (logger.isDebugEnabled()) {
			logger.info("Sending email " + messages.size());
		}
		for(MessageItem msgItem:messages) {
			this.m_text = msgItem.toString();

			// Properties and Session are rebuilt for every message, so setter changes made between
			// calls take effect on the next send.
			Properties props = new Properties();
			Session session = null;

			updateProperties(props);

			try {
				session = Session.getInstance(props, new SMTPAuthenticator());
				
				if (this.debugSSL) {
					session.setDebug(true);
				}
				
				MimeMessage msg = new MimeMessage(session);
				
				msg.setText(this.m_text);
				// setContent replaces what setText set, so the body ends up as text/html.
				msg.setContent(this.m_text, "text/html");
				if(cfg != null) {
					// Four templates cover subscribed versus keyholder and precheck versus not;
					// e.g. a subscribed precheck item uses pre_unsafe_lock_subscriber.fm. The item
					// itself is the template's data model.
					Template template = msgItem.isSubscribed() ? cfg.getTemplate(msgItem.isPrecheck() ? "pre_unsafe_lock_subscriber.fm" : "unsafe_lock_subscriber.fm") :
						cfg.getTemplate(msgItem.isPrecheck() ? "pre_unsafe_lock_keyholder.fm" : "unsafe_lock_keyholder.fm");
					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
					Writer out = new OutputStreamWriter( byteOutputStream);
					try {
						template.process(msgItem, out);
						String tmp =new String(byteOutputStream.toByteArray());
						msg.setText(tmp);
						msg.setContent(tmp, "text/html");


					} catch(TemplateException ex) {
						// A template error keeps the toString() body already set, and the message
						// is still sent.
						logger.error("Template exception when parsing it. "+ex.getMessage());
					} catch(IOException ex){
						logger.error("Failed to parse template. "+ ex.getMessage());
					}

				}
				msg.setSubject(this.m_subject);

				// All recipients go in BCC so they don't see each other; the same CC list is added
				// to every message.
				if (!this.usePlainText) {
					msg.setFrom(new InternetAddress(this.d_email));
					for(String emailAddr : msgItem.getEmailAddress()){
						msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(emailAddr));
					}
					
					if (this.includeCC) {
						for (String emailCC : ccList) {
							msg.addRecipient(Message.RecipientType.CC, new InternetAddress(emailCC));
						}
					}
				} else {
					// In plain-text mode, setFrom() takes the sender from the session properties,
					// and addRecipients parses each string, so one entry may hold several
					// comma-separated addresses.
					msg.setFrom();
					for (String emailAddr : msgItem.getEmailAddress()) {
						msg.addRecipients(Message.RecipientType.BCC, emailAddr);
					}

					if (this.includeCC) {
						for (String emailCC : ccList) {
							msg.addRecipients(Message.RecipientType.CC, emailCC);
						}
					}
				}

				// connect() with no arguments uses host, port and user from the session properties
				// and the password from SMTPAuthenticator; each message opens and closes its own
				// connection.
				Transport transport = session.getTransport(transportProtocol);
				transport.connect();
				transport.sendMessage(msg, msg.getAllRecipients());
				transport.close();
			} catch(MessagingException ex){
				ex.printStackTrace();
				logger.error("Failed to send email. "+ex.getMessage());
			} catch(SocketException ex){
				logger.error("Socket exception: "+ex.getMessage());
			} catch (Exception mex) {
		         System.out.println("ERROR: " + mex);
			}
		}
	}

	/**
	 * Same flow as send, except the body comes from getMsg(), the subject is passed in, and one
	 * fixed template renders every item.
	 */
	public void sendSiteInspection(String subject, List<SiteInspectionMessageItem> messages) {
		int port = 587;

		try {
			port = Integer.parseInt(this.d_port);
		} catch(NumberFormatException ex) {
			logger.error("Could not parse port from " + this.d_port);
			ex.printStackTrace();
			return;
		}

		String transportProtocol = transportProtocol();

		if (logger.isDebugEnabled()) {
			logger.info("Sending email " + messages.size());
		}
		for (SiteInspectionMessageItem msgItem : messages) {
			String messageText = msgItem.getMsg();

			Properties props = new Properties();
			Session session = null;

			updateProperties(props);

			try {
				session = Session.getInstance(props, new SMTPAuthenticator());
				
				if (this.debugSSL) {
					session.setDebug(true);
				}
				
				MimeMessage msg = new MimeMessage(session);
				
				msg.setText(messageText);
				msg.setContent(messageText, "text/html");
				if(cfg != null) {
					Template template = cfg.getTemplate("site_inspection_not_performed.fm");
					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
					Writer out = new OutputStreamWriter( byteOutputStream);
					try {
						template.process(msgItem, out);
						String tmp =new String(byteOutputStream.toByteArray());
						msg.setText(tmp);
						msg.setContent(tmp, "text/html");


					} catch(TemplateException ex) {
						logger.error("Template exception when parsing it. "+ex.getMessage());
					} catch(IOException ex){
						logger.error("Failed to parse template. "+ ex.getMessage());
					}

				}
				msg.setSubject(subject);
				

				if (!this.usePlainText) {
					msg.setFrom(new InternetAddress(this.d_email));
					for(String emailAddr : msgItem.getEmailAddress()){
						msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(emailAddr));
					}
					
					if (this.includeCC) {
						for (String emailCC : ccList) {
							msg.addRecipient(Message.RecipientType.CC, new InternetAddress(emailCC));
						}
					}
				} else {
					msg.setFrom();
					for (String emailAddr : msgItem.getEmailAddress()) {
						msg.addRecipients(Message.RecipientType.BCC, emailAddr);
					}

					if (this.includeCC) {
						for (String emailCC : ccList) {
							msg.addRecipients(Message.RecipientType.CC, emailCC);
						}
					}
				}

				Transport transport = session.getTransport(transportProtocol);
				transport.connect();
				transport.sendMessage(msg, msg.getAllRecipients());
				transport.close();
			} catch(MessagingException ex){
				ex.printStackTrace();
				logger.error("Failed to send email. "+ex.getMessage());
			} catch(SocketException ex){
				logger.error("Socket exception: "+ex.getMessage());
			} catch (Exception mex) {
		         System.out.println("ERROR: " + mex);
			}
		}
	}

	/**
	 * Gives the session the configured address and password whenever it asks for credentials,
	 * reading the outer fields at that moment.
	 */
	private class SMTPAuthenticator extends Authenticator{
		public PasswordAuthentication getPasswordAuthentication(){
			return new PasswordAuthentication(d_email, d_password);
		}
        }
}
