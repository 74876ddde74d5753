/*
 * Shows a list of readable clipboard format names and reports which format key the user confirmed.
 * The constructors only load the resource bundle, set the title and store the offered keys and the
 * preselected key. The list itself is built later, in buildContentPanel, which turns keys into
 * labels through FORMATMAP, picks a starting entry and adds the scrolling listener. apply turns
 * the selected label back into its key and stores it in defaultFormat. The "getFormat" callback
 * returns that key unless the dialog was canceled.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.uif.util.swing.ButtonFactory;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to select format for Copy As.
 */
public class CopyAsDialog extends AbstractDialog implements CallbackIface, CopyOptConstants {
    //constants

    public static final long serialVersionUID = 1;
    /**
     * Keys looked up in the resource bundle for the window and border title and for the caption
     * above the list.
     */
    private static final String TITLE_KEY = "copyasdialog.title";
    private static final String LISTLABEL_KEY = "copyasdialog.listlabel";
    /**
     * Maps format keys to display labels. getSelectedFormat searches it in reverse, so each label
     * must stay unique, or the key returned for a label would depend on the hashtable's
     * enumeration order.
     */
    private static final Hashtable FORMATMAP = new Hashtable();

    //vars
    private ResourceBundle bundle;
    /**
     * Format keys offered by the caller, in display order; keys with no FORMATMAP label are left
     * out of the list.
     */
    private List formats;
    /**
     * Starts as the key to preselect and is overwritten by apply with the chosen key, which is
     * null if nothing was selected.
     */
    private String defaultFormat;
    private JList selectorList;

    static {
        FORMATMAP.put("structure", "Chemical Structure");
        FORMATMAP.put("PlainText", "SMILES (Plain Text)");
        FORMATMAP.put("image", "Bitmap Image");
        FORMATMAP.put("emf", "Vector Graphics (Enhanced Meta File)");
        FORMATMAP.put("ole", "Marvin Object (OLE)");
    }

    /**
     * formats must be non-null, because initComponents iterates it when the content panel is
     * built.
     */
    public CopyAsDialog(Dialog owner, List currentFormats, String currentFormat) throws Throwable {
        super(owner);
        init(currentFormats, currentFormat);
    }

    public CopyAsDialog(Frame owner, List currentFormats, String currentFormat) throws Throwable {
        super(owner);
        init(currentFormats, currentFormat);
    }

    private void init(List currentFormats, String currentFormat) throws Throwable {
        // Looks up the bundle by this class's fully qualified name; the Class object is cached in
        // cachedClassCopyAsDialog, so the reflective lookup runs only once for all instances.
        bundle = MolPanel.getResourceBundle((cachedClassCopyAsDialog == null
                ? (cachedClassCopyAsDialog = classForName("beldetia.marvin.modules.datatransfer.CopyAsDialog"))
                : cachedClassCopyAsDialog).getName());
        setTitle(bundle.getString(TITLE_KEY));
        this.formats = currentFormats;
        defaultFormat = currentFormat;
    }

    /**
     * Keeps the caller's order and drops unknown keys; for example, ["image", "structure", "foo"]
     * gives the list ["Bitmap Image", "Chemical Structure"].
     */
    private void initComponents() {
        Vector names = new Vector();

        for (int i = 0; i < formats.size(); i++) {
            String str = (String) FORMATMAP.get((String) formats.get(i));

            if (str != null) {
                names.add(str);
            }
        }
        selectorList = new JList(names.toArray());

        selectorList.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (defaultFormat != null) {
            String str = (String) FORMATMAP.get(defaultFormat);
            // An unknown default key maps to a null label, and a label not in the list clears the
            // selection; in both cases the fallback below applies.
            selectorList.setSelectedValue(str, true);
        }
        // Falls back to the first entry, so a non-empty list always starts with a selection; an
        // empty list stays at -1, and getSelectedFormat then returns null.
        if (selectorList.getSelectedIndex() == -1 &&
            selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }
    }

    /**
     * The handler only scrolls; the chosen format is read from the list when needed rather than
     * tracked on each change.
     */
    private void initEventHandling() {
        SelectionHandler sh = new SelectionHandler();

        selectorList.addListSelectionListener(sh);
    }

    //scrolls the selected entry into view
    private void updateView() {
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }

    protected JComponent buildButtonBar() {
        JButton okButton = new JButton(getOKAction());
        JButton cancelButton = new JButton(getCancelAction());

        // Makes Enter trigger OK.
        getRootPane().setDefaultButton(okButton);

        return ButtonFactory.createRightButtonBar(okButton, cancelButton);
    }

    @Override
    protected JComponent buildContentPanel() {
        // selectorList is created here, so getSelectedFormat and apply need the content panel
        // built first.
        initComponents();
        initEventHandling();

        JPanel panel = new JPanel();

        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(bundle.getString(TITLE_KEY)));

        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 0, 0);
        // Caption in row 0; the list below it in row 1 is indented 20 px from the left and 5 px
        // from the top, and can grow in both directions.
        panel.add(new JLabel(bundle.getString(LISTLABEL_KEY)), c);
        c.gridy = 1;
        c.insets = new Insets(5, 20, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        panel.add(new JScrollPane(selectorList), c);

        // Scrolls the preselected entry into view, for example when the default sits below the
        // visible rows.
        updateView();

        return panel;
    }

    @Override
    public void apply() {
        // Stores null when nothing is selected, which can only happen if the list is empty.
        defaultFormat = getSelectedFormat();
    }

    /**
     * Reverse lookup from the selected label to its key by scanning FORMATMAP; for example,
     * "Bitmap Image" gives "image". selectorList exists only after buildContentPanel has run.
     */
    public String getSelectedFormat() {
        if (selectorList.getSelectedIndex() != -1) {
            String selectedValue = (String) selectorList.getSelectedValue();
            Enumeration cs = FORMATMAP.keys();

            while (cs.hasMoreElements()) {
                String sel = (String) cs.nextElement();
                if (FORMATMAP.get(sel).equals(selectedValue)) {
                    return sel;
                }
            }
        }

        return null;
    }

    /**
     * "open" shows the dialog and returns null; "getFormat" gives the confirmed format key, null
     * after Cancel. Any other subject is ignored.
     */
    public Object callback(String subject, Object obj) {
        if (subject.equals("open")) {
            open();
        } else if (subject.equals("getFormat")) {
            return hasBeenCanceled() ? null : defaultFormat;
        }

        return null;
    }

    private class SelectionHandler implements ListSelectionListener, ItemListener {
        public void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events while the user drags, so scrolling happens once for the
            // final selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateView();
        }

        public void itemStateChanged(ItemEvent e) {
            updateView();
        }
    }
    
    

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, keeping the original as its cause.
     */
    static Class classForName(String className) throws Throwable {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw (Throwable)(new NoClassDefFoundError().initCause(x));
        }
    }
    
    
    /**
     * Shared by all instances; filled on the first init.
     */
    static Class cachedClassCopyAsDialog;
    
}
