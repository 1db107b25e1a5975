/*
 * Builds one plain-text message and sends it over SMTP with JavaMail: the server settings go into
 * a Properties object, an Authenticator is added only when a user name is given, and the session
 * made from both carries the message to Transport.send.
 */
package com.hp.tpd.share;

import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends e-mail.
 */
public class EmailUtils {

    /**
     * Sends a plain text message through the SMTP server at smtpServer:smtpPort (port 25 when not
     * given), logging in as smtpUser when one is given.
     */
    public static void sendEmail(String smtpServer, String smtpPort, String from, List<String> to, String subject,
            String body, final String smtpUser, final String smtpPassword) throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", smtpServer);
        if (smtpPort != null && !smtpPort.isEmpty()) {
            properties.put("mail.smtp.port", smtpPort);
        }
        Authenticator authenticator = null;
        // Authentication is switched on only together with the authenticator, so an empty user
        // name sends without logging in.
        if (smtpUser != null && !smtpUser.isEmpty()) {
            properties.put("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtpUser, smtpPassword);
                }
            };
        }
        MimeMessage message = new MimeMessage(Session.getInstance(properties, authenticator));
        message.setFrom(new InternetAddress(from));
        for (String address : to) {
            message.addRecipient(RecipientType.TO, new InternetAddress(address.trim()));
        }
        message.setSubject(subject);
        // A null body is sent as empty text.
        message.setText(body == null ? "" : body);
        // Transport.send connects with the session's settings and reports a failure as
        // MessagingException.
        Transport.send(message);
    }
}
