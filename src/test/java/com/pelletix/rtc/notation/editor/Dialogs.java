/*
 * Drives Swing dialogs for tests from outside the event thread. answer polls every 50 ms, looks at
 * the windows on the event thread through invokeAndWait, answers the first option pane found in a
 * showing dialog and returns its title and message. click finds a button by its text and clicks it
 * on the event thread. find searches a component tree depth first and returns the first match.
 */
package com.pelletix.rtc.notation.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds and answers the option panes the editor shows, and finds components, for tests. */
class Dialogs {
    /** Waits for a shown option pane, answers it and gives its title and message; null if none came. */
    static String answer(final int option, long millis) throws Exception {
        // The deadline is fixed once; each round runs one window scan and then sleeps 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // A one-element array hands the text back out of the event-thread runnable. The null
            // check means only the first pane found is answered, even if several dialogs are
            // showing.
            final String[] seen = new String[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) {
                        JOptionPane pane = w.isShowing() && w instanceof JDialog ? find((JDialog) w, JOptionPane.class, null) : null;
                        if (pane != null && seen[0] == null) {
                            seen[0] = ((JDialog) w).getTitle() + ": " + pane.getMessage();
                            // Setting the value answers the pane as if the user had picked option.
                            pane.setValue(option);
                        }
                    }
                }
            });
            if (seen[0] != null) {
                return seen[0];
            }
            Thread.sleep(50);
        }
        return null;
    }

    static String answer() throws Exception {
        // Answers OK and waits up to ten seconds.
        return answer(JOptionPane.OK_OPTION, 10000);
    }

    static void click(final Container root, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // find returns null when no button has this text, so doClick then throws on the
                // event thread and invokeAndWait reports it.
                find(root, AbstractButton.class, text).doClick();
            }
        });
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            // When text is given, the match is cast to AbstractButton, so text may only be used
            // when searching for button types.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // A child's subtree is searched before its next sibling, so the first match in
            // depth-first order wins.
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
