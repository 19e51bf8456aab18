/*
 * Each sendMail call builds fresh properties and a new session that is given this object as its
 * Authenticator. JavaMail calls getPasswordAuthentication when the server asks for a login, so the
 * user and password passed to the constructor are the credentials it sends. Transport.send sends
 * the message synchronously, and any failure reaches the caller as the thrown exception.
 */
package com.galderel.scribefinder;

// Sends a plain-text mail over SMTP with login: Gmail (SSL, 465) unless mail.smtp.host / mail.smtp.port are set.

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class GMailSender extends Authenticator {
    private final String user, password;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
        // SSL is on only when no mail.smtp.port system property is set, which means the default
        // 465. Setting one, for example 587, turns SSL off while the host can still be the Gmail
        // default.
        props.put("mail.smtp.ssl.enable", String.valueOf(System.getProperty("mail.smtp.port") == null));
        props.put("mail.smtp.auth", "true");
        MimeMessage message = new MimeMessage(Session.getInstance(props, this));
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message);
    }
}
