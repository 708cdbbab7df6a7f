/*
 * Builds and sends an HTML battery replacement alert for one door over SMTP, using the server
 * settings and recipients carried by an EmailInfo. mailNotifications picks colours and wording by
 * priority, configures a JavaMail session for STARTTLS or SSL with optional login, fills a table
 * from the door's attributes and its parsed serial number, and sends it as a single HTML part. The
 * helpers turn recipient separators into commas, reduce a stored timestamp to a date, and Base64
 * encode or decode the stored password. Any exception inside mailNotifications is caught and
 * logged at debug level, so callers never see it.
 */
package com.assaabloy.shared.dsr.chaosrouter.emailconfiguration;

import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailNotification {

	private static final Logger LOGGER = LogManager.getLogger(MailNotification.class);

	public void mailNotifications(EmailInfo emailInfo) {

		try {
			Door door = emailInfo.getDoor();

			String voltage;
			String batteryRepalcementdate;
			String headerMessage;
			// High priority gets red values, a request for immediate replacement and, further
			// down, an X-Priority header of 1, while any other value gets orange values and a
			// request to plan ahead. The drain date goes through UTCDateConversion, so an empty
			// attribute becomes the text null inside the font tag.
			if(emailInfo.getHighPriority()) {
				voltage = "<font color=red>"+emailInfo.getBatteryVolatge()+"</font>";
				batteryRepalcementdate = "<font color=red>"+ UTCDateConversion(door.getAttribute(AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE))+"</font>";
				headerMessage = "<p>Dear Admin,</p><p>The batteries have reached a voltage level that is inappropriate for daily operations.  Please replace the batteries immediately.</p>";
			} else {
				voltage = "<font color=orange>"+emailInfo.getBatteryVolatge()+"</font>";
				batteryRepalcementdate = "<font color=orange>"+ UTCDateConversion(door.getAttribute(AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE))+"</font>";
				headerMessage = "<p>Dear Admin,</p><p>The batteries have reached a critical voltage level that may affect daily operations. Please plan on replacing the batteries as soon as possible.</p>";
			}

			LOGGER.info(" MailNotifications method start");
			String serialNum = door.getSerialNumber();
			// The parsed serial supplies the number, door type, company, power and network cells
			// of the table below.
			SerialNumber serialNumber = SerialNumberParser.parseSerial(serialNum);

			Properties props = new Properties();

			props.put("mail.smtp.host", emailInfo.getHost());

			// Only a connection value of TLS, in any case, enables STARTTLS on the given port,
			// while null or any other value wraps the socket in SSL from the start on that same
			// port, with fallback to a plain socket turned off.
			if (emailInfo.getConnection()!=null && "TLS".equalsIgnoreCase(emailInfo.getConnection())) {
				props.put("mail.smtp.port", emailInfo.getPort());
				props.put("mail.smtp.starttls.enable", "true");
			}
			else {
				props.put("mail.smtp.port", emailInfo.getPort());
				props.put("mail.smtp.socketFactory.port", emailInfo.getPort());
				props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.setProperty("mail.smtp.socketFactory.fallback", "false");
			}
			Session session;
			// Login is used only when the auth value equals true ignoring case, and then the
			// password is Base64 decoded once here and the authenticator answers with the sender
			// address as the user name.
			if (emailInfo.getAuth()!=null && "true".equalsIgnoreCase(emailInfo.getAuth())) {
				props.put("mail.smtp.auth", "true");
				final String decryptPassword = decode(emailInfo.getPassword());
				session = Session.getInstance(props,
						new Authenticator() {
							@Override
							protected PasswordAuthentication getPasswordAuthentication() {
								return new PasswordAuthentication(emailInfo.getEmailFrom(), decryptPassword);
							}
						});
			}
			else {
				// Without login the auth property still gets the raw value, or false when it is
				// null, so a value such as yes is passed on unchanged.
				props.put("mail.smtp.auth", StringUtils.defaultString(emailInfo.getAuth(), "false"));
				session = Session.getInstance(props);
			}

			Message message = new MimeMessage(session);
			
			if(emailInfo.getHighPriority()) {
				message.setHeader("X-Priority", "1");
			}

			// Recipient lists have their separators turned into commas before
			// InternetAddress.parse, and a null To value throws inside checkMailId and ends in the
			// generic catch, so no mail is sent.
			final String to = checkMailId(emailInfo.getEmailTo());
			message.setFrom(new InternetAddress(emailInfo.getEmailFrom()));
			message.setRecipients(Message.RecipientType.TO,InternetAddress.parse(to));

			// CC is optional, and a null or empty value leaves the message with To recipients
			// only.
			if(null != emailInfo.getEmailCc() && emailInfo.getEmailCc().length() != 0){
				final String cc = checkMailId(emailInfo.getEmailCc());
				message.setRecipients(Message.RecipientType.CC,InternetAddress.parse(cc));
			}

			message.setSubject("ASSA ABLOY-Battery Replacement Alert!!");

			// Only the description and SSID attributes pass through HTML escaping, while the
			// colour-wrapped voltage and date and the serial fields are inserted as they are.
			String htmlheader = "<html>" +
					"<head><title>" + "Battery Replacement Alert" + "</title></head>" +
					"<body>" +
					"<table border='1' cellpadding='0' cellspacing='0' style='align:center;"
					+ "width:650px;margin:0px 10px 0px 10px;padding-left:20px;padding-right:20px;padding-top:20px;padding-bottom:20px;" + 
					"background-color:white;font-family:Verdana, Geneva, sans-serif;'>" + 
					"<tr><th colspan='2'>" + 
					"<p style='font-size:30px;text-align:center;padding:15px 0px 10px 0px;'><b>ASSA" + " " + "ABLOY</b></p></th></tr>" +  
					"<tr><th colspan='2' style='font-family:Verdana, Geneva, sans-serif;text-align:center;padding-bottom:20px;font-weight:bold;font-size:18px;'>" + "Battery Replacement Alert" + "</th></tr>" +
					"<tr><td colspan='2' style='font-family:Verdana, Geneva, sans-serif;text-align:left;padding: 10px 10px 15px 4px;font-size:14px;'>"+ headerMessage + 
					"</td></tr>" +  
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Serial Number</b>" + "</th><td style='padding:5px;text-align:left;'>" + serialNumber.getSerialNumber() + "</td></tr>" + 
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Lock Description</b>" + "</th><td style='padding:5px;text-align:left;'>" + StringEscapeUtils.escapeHtml(door.getAttribute(AccessPointAttribute.DESCRIPTION)) + "</td></tr>" + 
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Voltage</b>" + "</th><td style='padding:5px;text-align:left;'>" + voltage + "</td></tr>" + 
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Network SSID</b>" + "</th><td style='padding:5px;text-align:left;'>" + StringEscapeUtils.escapeHtml(door.getAttribute(AccessPointAttribute.NETWORK_SSID)) + "</td></tr>" +
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Door Type ID</b>" + "</th><td style='padding:5px;text-align:left;'>" + serialNumber.getDoorType().getDoorTypeId() + "</td></tr>" +  
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Display Name</b>" + "</th><td style='padding:5px;text-align:left;'>" + serialNumber.getDoorType().getDisplayName() + "</tr>" + 
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Company</b>" + "</th><td style='padding:5px;text-align:left;'>" + serialNumber.getTargetCompany() + "</td></tr>" +
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Lock Type</b>" + "</th><td style='padding:5px;text-align:left;'>" + serialNumber.getPower() + "</td></tr>" +
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Network</b>" + "</th><td style='padding:5px;text-align:left;'>" + serialNumber.getNetwork() + "</td></tr>" +
					"<tr><th style='padding:5px;text-align:left;'>" + "<b>Battery Replacement Date</b>" + "</th><td style='padding:5px;text-align:left;'>" + batteryRepalcementdate + "</td></tr>" +

					"<tr><td colspan='2' style='text-align:left;padding: 10px 10px 15px 4px;font-size:14px;'>" + "<p style='font-size:14px;'>" + "Thanks" + "," + "</p>" + "<p>" + "DSR" + " " + "Notification Centre" + "</p>" + "</td></tr>" +
					"</table>" + "<p style='padding-left:20px;'>" + "<b>" + "NOTE: " + "</b>" + "<i>"+"This is a System generated automatic E-Mail Message. Please do not reply." + "</i>" + "</p>" +
					"</body>" +
					"</html>";

			// An alternative multipart holding one text/html part, and Transport.send then
			// connects with the session properties set above and returns only once the server has
			// accepted the message or failed.
			Multipart multipart = new MimeMultipart("alternative");
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(htmlheader, "text/html");
			multipart.addBodyPart(htmlPart);
			message.setContent(multipart);
			Transport.send(message);
			LOGGER.debug("Mail has been sent");
			LOGGER.info(" MailNotifications method end");
		} 

		catch (MessagingException e) {
			// Authentication, connection and address errors all arrive as MessagingException and
			// are only logged at debug level, not rethrown.
			LOGGER.debug("Exception while sending battery drained mail: Mail Authentication has been failed. if you are using gmail to send a mail,please check you gmail setting "  
					+ " and change the setting on click on this link https://myaccount.google.com/lesssecureapps?pli=1"
					+ ": " + e);

		} catch (Exception e) {
			// Any other exception, such as invalid Base64 in the stored password or a null
			// recipient list, is also swallowed after logging.
			LOGGER.debug("Exception while sending battery drained mail: " + e);

		}
	}


	/**
	 * Base64 form of the UTF-8 bytes of value, which decode reverses, so a password stored through
	 * encode is what the SMTP login receives; a null value throws NullPointerException.
	 */
	public String encode(String value) throws Exception  {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Turns Base64 text back into a UTF-8 string, and input that is not valid Base64 makes the
	 * decoder throw IllegalArgumentException, which mailNotifications catches as a generic
	 * exception.
	 */
	public String decode(String value) throws Exception  {
		byte[] decodedValue = Base64.getDecoder().decode(value);
		return new String(decodedValue, StandardCharsets.UTF_8);

	}

	/**
	 * Turns one kind of separator into commas for InternetAddress.parse: if any semicolon is
	 * present only semicolons are replaced, otherwise spaces are. For example one;two and one two
	 * both become one,two, while one; two becomes one, two and keeps its space.
	 */
	private String checkMailId(String emailId) {
			String mailId = emailId;
		if (mailId.contains(";")) {
		
			mailId = mailId.replace(";", ",");
		}

		else if(mailId.contains(" ")) {
			mailId = mailId.replace(" ", ",");
		}

		return mailId;

	}

	/**
	 * Parses a yyyy-MM-dd HH:mm:ss value, shifts it by the default zone's offset at that instant
	 * and returns only the yyyy-MM-dd part, and empty, null or unparseable input yields null.
	 */
	public String UTCDateConversion(String expectedDate) {

		try {
			if(StringUtils.isEmpty(expectedDate)) {
				return null;
			}
			SimpleDateFormat simFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date expectedDateFormat = simFormat.parse(expectedDate);

			String timeZone = Calendar.getInstance().getTimeZone().getID();
			// The offset is added to the epoch value, so with an offset of +2 hours a stored time
			// of 23:00 becomes 01:00 and the returned date is the following day, while a negative
			// offset can move it to the previous day.
			Date local = new Date(expectedDateFormat.getTime() + TimeZone.getTimeZone(timeZone).getOffset(expectedDateFormat.getTime()));

			SimpleDateFormat updatedFormat=new SimpleDateFormat("yyyy-MM-dd");
			String localDate= updatedFormat.format(local);
			return localDate;
		} catch (ParseException e) {
			// The stack trace goes to standard error rather than to the logger.
			e.printStackTrace();
			return null;
		}
	}
}
