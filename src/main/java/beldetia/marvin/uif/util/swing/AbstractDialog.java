package beldetia.marvin.uif.util.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * A modal dialog made of a content panel and a button bar, both built by the subclass when the
 * dialog first opens. OK applies the dialog and closes it; Cancel and Escape close it (canceled).
 */
public abstract class AbstractDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private final Action okAction = new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
        public void actionPerformed(ActionEvent e) {
            apply();
            close();
        }
    };
    private final Action cancelAction = new AbstractAction(
            UIManager.getString("OptionPane.cancelButtonText")) {
        public void actionPerformed(ActionEvent e) {
            canceled = true;
            close();
        }
    };
    private boolean built;
    private boolean canceled;

    {
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                canceled = true;
            }
        });
    }

    public AbstractDialog(Dialog owner) {
        super(owner, true);
    }

    public AbstractDialog(Frame owner) {
        super(owner, true);
    }

    protected abstract JComponent buildContentPanel();

    /**
     * @return the bar of the OK and Cancel buttons
     */
    protected JComponent buildButtonBar() {
        return ButtonFactory.createRightButtonBar(new JButton(okAction),
                new JButton(cancelAction));
    }

    /**
     * Takes over what the user chose; called by OK.
     */
    public abstract void apply();

    protected Action getOKAction() {
        return okAction;
    }

    protected Action getCancelAction() {
        return cancelAction;
    }

    /**
     * Shows the dialog and returns when it is closed.
     */
    public void open() {
        if (!built) {
            JPanel root = new JPanel(new BorderLayout(0, 8));
            root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            root.add(buildContentPanel(), BorderLayout.CENTER);
            root.add(buildButtonBar(), BorderLayout.SOUTH);
            setContentPane(root);
            getRootPane().registerKeyboardAction(cancelAction,
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            pack();
            setLocationRelativeTo(getOwner());
            built = true;
        }
        canceled = false;
        setVisible(true);
    }

    /**
     * @return whether the dialog was last closed by Cancel, Escape or its window's close button
     */
    public boolean hasBeenCanceled() {
        return canceled;
    }

    public void close() {
        setVisible(false);
    }
}
