/*
 * Holds one registration request mail in final fields: the sender, the recipient and copy address
 * arrays, the subject and the body text.
 */
package com.pelletix.rtc.notation.editor.data;

/**
 * A registration request mail: sender, administrators, copies, subject and text.
 */
public class MailInfo {
    private final String from;
    private final String[] to;
    private final String[] cc;
    private final String subject;
    private final String message;

    /**
     * The arrays are kept and later returned exactly as given, so whoever changes one of them also
     * changes this mail.
     */
    public MailInfo(String from, String[] to, String[] cc, String subject, String message) {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public String[] getTo() {
        return to;
    }

    public String[] getCc() {
        return cc;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
