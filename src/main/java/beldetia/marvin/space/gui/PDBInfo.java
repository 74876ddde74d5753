/*
 * Builds a dialog that shows a macromolecule's header fields and a one-line summary of each of its
 * components in a read-only styled text pane. The constructor stores the molecule and calls
 * createGUI, which sets up the document and two attribute sets before it writes any text. insert
 * and insertBold both append at the current end of the document, so the text appears in the exact
 * order of the calls. Each component line starts with its name in bold. Polymers add atom, bond,
 * hydrogen and residue counts, proteins also add helix, sheet and turn counts, ligands add atom,
 * bond and hydrogen counts, and waters add a molecule count.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MacroMolecule.HeteroComponent;
import beldetia.marvin.modules.MacroMolecule.Polymer;
import beldetia.marvin.modules.MacroMolecule.Protein;
import beldetia.marvin.modules.MacroMolecule.Water;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class PDBInfo extends MSpaceDialog {
    private static final String NL = System.getProperty("line.separator");

    JButton close;

    MacroMolecule mm = null;
    Document doc = null;
    SimpleAttributeSet[] attrs = null;

	/**
	 * Constructor.
	 *
	 * @throws Exception Thrown when error occurs.
	 */
    public PDBInfo(java.awt.Component parent, MacroMolecule mm) throws Exception {
        // The owner frame is the nearest Frame above parent in the component tree, or null if
        // parent has none.
        super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent), "Macromolecule Information");
        this.mm = mm;
        createGUI();
        // pack runs after createGUI so that the content pane and the 500x400 preferred size of the
        // scroll pane are known when the dialog is sized.
        pack();
        setLocationRelativeTo(parent);
    }
    
    private void insert(String str) throws Exception {
        // Appends with the plain attribute set; doc and attrs must already be set by createGUI, or
        // this call fails.
        doc.insertString(doc.getLength(), str, attrs[0]);
    }

    private void insertBold(String str) throws Exception {
        doc.insertString(doc.getLength(), str, attrs[1]);
    }
    
    private void createGUI() throws Exception {
        JLabel iLabel = new JLabel(mm.getName());
        iLabel.setFont(iLabel.getFont().deriveFont(Font.BOLD));
        iLabel.setHorizontalAlignment(SwingConstants.CENTER);

        JTextPane textpane = new JTextPane();
        StyledDocument sdoc = textpane.getStyledDocument();
        // The helpers need an AbstractDocument; if the pane's document is of another kind, the
        // exception at the end of this method makes the constructor fail.
        if (sdoc instanceof AbstractDocument) {
            doc = (AbstractDocument)sdoc;
            attrs = new SimpleAttributeSet[2];
            attrs[0] = new SimpleAttributeSet();
            // The bold set is built from the plain set and differs only by the bold flag.
            attrs[1] = new SimpleAttributeSet(attrs[0]);
            StyleConstants.setBold(attrs[1], true);
            insertBold("Header: ");insert(mm.getHeader() + NL);
            insertBold("Title: ");insert(mm.getTitle() + NL);
            insertBold("Source: ");insert(mm.getSource() + NL);
            insertBold("Keywords: ");insert(mm.getKeywords() + NL);
            insertBold("Exp. data: ");insert(mm.getExpData() + NL);
            insertBold("Author: ");insert(mm.getAuthor() + NL);
            // Every component gets exactly one entry ended by the line break below; a component of
            // a kind not matched here shows only its bold name.
            for (MacroMolecule.ComponentIterator it = mm.getIterator(); it.hasNext();) {
                MacroMolecule.Component c = it.next();
                insertBold(c.getName());
                if (c instanceof Polymer) {
                    insert(": " + c.getAtomCount() + " atom(s)");
                    // The bond and hydrogen parts are written only when nonzero, so a polymer with
                    // 120 atoms, no bonds and no hydrogens gets just ": 120 atom(s)".
                    if (c.getBondIterator(true).getCount() > 0)
                        insert(", " + c.getBondIterator(true).getCount() + " bond(s)");
                    if (c.getHydrogenCount() > 0)
                        insert(", " + c.getHydrogenCount() + " hydrogens");
                    Polymer p = (Polymer)c;
                    insert(NL + "   " + p.getResidueCount() + " residues, ");
                    insert(p.getSequenceResidueCount() + " sequence residues");
                    if (c instanceof Protein) {
                        Protein prot = (Protein)c;
                        // Helices, sheets and turns are counted by stepping each iterator to its
                        // end, since the count comes only from the number of next calls.
                        Protein.HelixIterator hit = prot.getHelixIterator();
                        int hcount = 0;
                        while (hit.hasNext()) {
                            hit.next();
                            ++hcount;
                        }
                        insert(NL + "   " + hcount + " helices, ");
                        Protein.SheetIterator sit = prot.getSheetIterator();
                        int scount = 0;
                        while (sit.hasNext()) {
                            sit.next();
                            ++scount;
                        }
                        insert(scount + " sheets, ");
                        Protein.TurnIterator tit = prot.getTurnIterator();
                        int tcount = 0;
                        while (tit.hasNext()) {
                            tit.next();
                            ++tcount;
                        }
                        insert(tcount + " turns");
                    }
                } else if (c instanceof HeteroComponent) {
                    HeteroComponent hc = (HeteroComponent)c;
                    if (hc.isLigand()) {
                        insert(": " + c.getAtomCount() + " atom(s)");
                        if (c.getBondIterator(true).getCount() > 0)
                            insert(", " + c.getBondIterator(true).getCount() + " bond(s)");
                        if (c.getHydrogenCount() > 0)
                            insert(", " + c.getHydrogenCount() + " hydrogens");
                    } else if (hc instanceof Water) {
                        insert(": " + c.getAtomCount() + " molecule(s)");
                    }
                }
                insert(NL);
            }
            // After all the appends the caret sits at the end, so resetting it makes the pane open
            // scrolled to the top.
            textpane.setCaretPosition(0);
            textpane.setEditable(false);

            JScrollPane scrollpane = new JScrollPane(textpane);
            scrollpane.setPreferredSize(new Dimension(500, 400));

            close = new JButton("Close");
            close.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false); 
                    dispose();
                }
            });
            JPanel jp = new JPanel();
            jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
            jp.add(iLabel);
            jp.add(scrollpane);
            jp.add(close);
            setContentPane(jp);
        } else {
            throw new Exception("Error creating abstract document");
        }
    }
}
