package com.pelletix.pgrd.lmr.webservice.client;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the sign-in client of the corporate authentication service (a Windows domain login).
 * It asks no credentials and stores none: the user confirms a sign-in as the local user, whose name
 * becomes the token. Cancelling leaves it uninitialized, marks it cancelled and throws.
 */
public class ServiceTokenManager {
    private static final ServiceTokenManager instance = new ServiceTokenManager();

    // not locked while the sign-in dialog is open, so the event thread can always read them
    private volatile String token;
    private volatile boolean cancelled;
    private volatile String email;

    public static ServiceTokenManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return token != null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void initialize() throws Exception {
        final String user = System.getProperty("user.name", "");
        if (user.trim().length() == 0) {
            throw new Exception("No local user to sign in");
        }
        final int[] answer = {JOptionPane.CANCEL_OPTION};
        if (!GraphicsEnvironment.isHeadless()) {
            Runnable ask = new Runnable() {
                public void run() {
                    answer[0] = JOptionPane.showConfirmDialog(null,
                            "Sign in to the registration service as " + user + "?",
                            "Sign in", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                SwingUtilities.invokeAndWait(ask);
            }
        }
        cancelled = answer[0] != JOptionPane.OK_OPTION;
        if (cancelled) {
            throw new Exception("Sign-in cancelled");
        }
        token = "local:" + user;
    }

    public String getToken() {
        return token;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
