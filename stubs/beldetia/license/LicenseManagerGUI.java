package beldetia.license;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the maker's licence manager window (the licence system can't be had). It only
 * shows that no licence is installed; it cannot install one.
 */
public class LicenseManagerGUI {

    /**
     * @param parent the window owner is looked up from it, may be null
     * @return a modal dialog saying that no licence is installed
     */
    public static Dialog createDialog(Component parent) {
        java.awt.Window w = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        final JDialog d = w instanceof Frame ? new JDialog((Frame) w, "Licenses", true)
            : w instanceof Dialog ? new JDialog((Dialog) w, "Licenses", true) : new JDialog((Frame) null, "Licenses", true);
        JPanel p = new JPanel(new BorderLayout(8, 8));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        p.add(new JLabel("No licence is installed. The licensed calculations are not available."), BorderLayout.CENTER);
        JButton ok = new JButton("Close");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                d.dispose();
            }
        });
        JPanel b = new JPanel();
        b.add(ok);
        p.add(b, BorderLayout.SOUTH);
        d.setContentPane(p);
        d.pack();
        d.setLocationRelativeTo(parent);
        return d;
    }
}
