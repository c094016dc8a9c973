package com.cyvevel.kaccmn;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail through Gmail SMTP (port 587) with the account's user and password. STARTTLS is
 * used when the server offers it. Every call blocks, so it must run off the UI thread.
 */
public class GMailSender {
    private String user;
    private String password;
    private Session session;
    private MimeMessage message;
    private Multipart multipart;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;

        Properties props = new Properties();
        props.put("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.port", "587");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        // The session is built once. The Authenticator reads user and password when the server
        // asks for them, not here.
        session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(GMailSender.this.user, GMailSender.this.password);
            }
        });
    }

    /**
     * Recipients may be one address or several separated by commas.
     */
    public void createMail(String subject, String body, String from, String recipients) throws Exception {
        // Each call starts a new message and multipart, so attachments added before are dropped.
        message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        // A malformed address list throws here. An empty string yields no recipients, so the
        // failure shows up only at send time.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");

        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(body, "UTF-8");
        multipart = new MimeMultipart();
        multipart.addBodyPart(textPart);
        message.setContent(multipart);
    }

    /**
     * Must follow createMail. The file is read when the mail is sent, not here.
     */
    public void addAttachment(String filePath, String text) throws Exception {
        MimeBodyPart filePart = new MimeBodyPart();
        filePart.attachFile(filePath);
        filePart.setDescription(text, "UTF-8");
        multipart.addBodyPart(filePart);
    }

    public void sendMail() throws Exception {
        // Each call opens its own connection, authenticates, sends and closes it.
        Transport.send(message);
    }
}
