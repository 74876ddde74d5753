package com.pelletix.ri.rtc.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in for the company mail client: real JavaMail (SMTP) to the host and port named by the
 * system properties {@code mail.smtp.host} (default localhost) and {@code mail.smtp.port} (default 25).
 */
public class MailClient {
    private final String from;
    private final String[] to;
    private final String[] cc;
    private final String subject;
    private final String mimeType;
    private final String body;

    public MailClient(String from, String[] to, String[] cc, String subject, String mimeType, String body) {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.mimeType = mimeType;
        this.body = body;
    }

    public void sendMail() throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(from));
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        if (cc != null) {
            for (String address : cc) {
                message.addRecipient(Message.RecipientType.CC, new InternetAddress(address));
            }
        }
        message.setSubject(subject);
        message.setContent(body, mimeType);
        Transport.send(message);
    }
}
