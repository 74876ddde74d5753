/*
 * Builds a form with the sender address, the subject, a send-me-a-copy box and the message text.
 * It loops until the user cancels or confirms with a non-blank address. The address field starts
 * from the one the service token manager remembers. On confirm it returns a MailInfo whose
 * recipients come from a system property; on cancel or close it returns null.
 */
package com.pelletix.rtc.notation.editor.manager;

import com.pelletix.pgrd.lmr.webservice.client.ServiceTokenManager;
import com.pelletix.rtc.notation.editor.data.MailInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Asks for a registration request mail to the administrators, whose addresses the system property
 * notation.admin.mail names (comma-separated, default notation-admin@localhost).
 */
class RegistrationRequestForm {
    static MailInfo show(Component parent, String subject, String message) {
        // A null remembered address starts the field empty.
        String remembered = ServiceTokenManager.getInstance().getEmail();
        JTextField email = new JTextField(remembered == null ? "" : remembered, 30);
        JTextField subjectField = new JTextField(subject, 30);
        JCheckBox copy = new JCheckBox("Send me a copy", true);
        JTextArea text = new JTextArea(message, 8, 40);
        JPanel fields = new JPanel(new GridLayout(0, 1));
        fields.add(new JLabel("Your e-mail:"));
        fields.add(email);
        fields.add(new JLabel("Subject:"));
        fields.add(subjectField);
        fields.add(copy);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(fields, BorderLayout.NORTH);
        panel.add(new JScrollPane(text), BorderLayout.CENTER);
        // Each pass shows the same panel again, so the user's entries survive a rejected attempt.
        // Cancelling or closing leaves the loop.
        while (JOptionPane.showConfirmDialog(parent, panel, "Registration Request",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            String from = email.getText().trim();
            if (from.length() > 0) {
                // Splits at commas and drops the spaces around them, so "a, b" gives two
                // recipients. When the property is unset, the single default address is used.
                String[] to = System.getProperty("notation.admin.mail", "notation-admin@localhost").split("\\s*,\\s*");
                // The copy goes only to the sender. When the box is unchecked, the array is empty
                // rather than null.
                String[] cc = copy.isSelected() ? new String[] {from} : new String[0];
                return new MailInfo(from, to, cc, subjectField.getText(), text.getText());
            }
            JOptionPane.showMessageDialog(parent, "Please give your e-mail address", "Registration Request", JOptionPane.WARNING_MESSAGE);
        }
        return null;
    }
}
