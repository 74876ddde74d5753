/*
 * A non-modal dialog where the user picks what the sketch panel draws next: a chemical element, an
 * atom list, or a query atom. It has two tabs. The periodic table tab holds element buttons, group
 * and period labels, the two list buttons and an element info panel. The query tab holds generic
 * atoms, query property buttons, G1 to G18 group pseudo atoms, R-group buttons, special nodes and
 * a custom property Value field. The host drives it through callback job strings, and
 * "setSketchPanel" must come first because it stores the panel and builds every component. Button
 * releases and text edits set currentmol; getMol turns that into the molecule handed to the sketch
 * panel as a new sketch mode.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.AtomButton;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.SketchToggleButton;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * One instance is the listener for several sources: the selectable buttons, the Value text field,
 * and the one-shot Timer that the "show" job starts.
 */
public class PeriodicFrame implements CallbackIface, java.io.Serializable, ActionListener, MouseListener, FocusListener, KeyListener {
    private static final String TITLE = "Periodic System";
    private static final String PERIODIC_TAB = "Periodic Table";
    private static final String QUERY_TAB = "Query";
    private static final String GENERIC_TITLE = "Generic query atoms";
    private static final String QUERY_PROP_TITLE = "Atom query properties";
    private static final String SPECIAL_TITLE = "Special nodes";
    private static final String GROUPS_TITLE = "Periodic Table Groups";    
    private static final String RGROUPS_TITLE = "R-groups";
    private static final String CUSTOM_TITLE = "Custom Property";    
    /**
     * Indexed by group number minus one. It supplies tooltips for both the numbered group labels
     * and the G1 to G18 buttons, and both loops read indexes 0 to 17, so it needs 18 entries.
     */
    private static final String[] GROUPS = {
        "Group 1 (IA,IA): the alkali metals or hydrogen family/lithium family",
        "Group 2 (IIA,IIA): the alkaline earth metals or beryllium family",
        "Group 3 (IIIA,IIIB): the scandium family",    
        "Group 4 (IVA,IVB): the titanium family",  
        "Group 5 (VA,VB): the vanadium family",
        "Group 6 (VIA,VIB): the chromium family",
        "Group 7 (VIIA,VIIB): the manganese family",
        "Group 8 (VIII): the iron family",
        "Group 9 (VIII): the cobalt family",
        "Group 10 (VIII): the nickel family",
        "Group 11 (IB,IB): the coinage metals or copper family",
        "Group 12 (IIB,IIB): the zinc family",
        "Group 13 (IIIB,IIIA): the boron family",
        "Group 14 (IVB,IVA): the carbon family",
        "Group 15 (VB,VA): the pnictogens or nitrogen family",
        "Group 16 (VIB,VIA): the chalcogens or oxygen family",
        "Group 17 (VIIB,VIIA): the halogens or fluorine family",
        "Group 18 (Group 0): the noble gases or helium family/neon family"
    };

    /**
     * Stays null until the "setSketchPanel" job; init, the "setMol" and "hide" jobs and the
     * listener methods all dereference it.
     */
    private SketchPanel sketchPanel = null;
    /**
     * Counts "show" jobs minus "hide" jobs. A "hide" that arrives inside the 20 ms Timer delay
     * brings it back to zero, so actionPerformed skips the pending showWindow. The window is
     * hidden only once the count drops to zero or below.
     */
    private int show = 0;
    private JDialog dialog = null;
    /**
     * Holds every element button and every query-tab button except the five custom property
     * buttons. setMol scans it to find the button that matches an incoming atom, and mouseReleased
     * scans it to reselect the members of an atom list.
     */
    private Vector atomButtons = new Vector();    

    //query panel elements:
    private Vector queryButtons = new Vector();

    /**
     * Built by initActions, which needs the dialog to exist already.
     */
    private BasicActions basicActions;
    private SketchToggleButton listButton, xlistButton; // vegyesjelolok listaja
    /**
     * Atomic numbers of the inclusive and exclusive lists, kept in ascending order without
     * duplicates by getListMol.
     */
    private Vector atomlist = new Vector(), notlist = new Vector();

    /**
     * The Value field. Losing focus, pressing Enter and each key release all pass its text to
     * setCustomProperty.
     */
    private JTextField querytxt;
    /**
     * Snapshot taken in keyPressed. keyReleased compares the trimmed text with it, so keys that
     * change nothing, such as arrows, do not rebuild the sketch mode.
     */
    private String oldQueryString = "";
    /**
     * -1 means there is no caret to restore. keyReleased stores the caret here when it is not at
     * the end of the text, because setCustomProperty writes the text back into the field.
     */
    private int cursorPos = -1;

    /**
     * The five custom type buttons of the query tab. Each carries a template atom that
     * setCustomProperty fills from the Value text, and getSelectedButton checks them in a fixed
     * order.
     */
    private SketchToggleButton aliasButton = null,
                               pseudoButton = null, 
    		                   smartsButton = null, 
    		                   rgroupButton = null, 
    		                   valueButton = null;
    
    /**
     * Refreshed by mouseEntered for buttons that registered this object as their mouse listener.
     */
    private ElementInfoPanel elementInfo;
    /**
     * Copies the hovered button's tooltip into queryInfo. It is created by createQueryInfo, so
     * init must call createQueryPanel before any query-tab buttons are created and register it.
     */
    private MouseListener queryInfoMouseListener = null;
    private JLabel queryInfo; //query tab tooltip display
    
    private JPanel periodicPanel = null;
    private JPanel queryPanel = null;
    /**
     * Last chosen molecule, set by mouseReleased and setCustomProperty. Outside callers should
     * read it through getMol, which resolves list atoms.
     */
    private Molecule currentmol = null;
    private Insets margin = new Insets(1,1,1,1);
    
    /**
     * Font and icon size used by createIcon; every text icon is 22 by 16 pixels.
     */
    static Font bigFont = new Font("Tahoma", Font.PLAIN, 11); 
    static int iconWidth = 22;
    static int iconHeight = 16;

    /**
     * Dispatches on the job string. Only "getMol" and "getWindow" return a value; all other jobs,
     * including unknown ones, return null.
     */
    public Object callback(String job, Object param) {
        // Selects the button whose single atom has the same atomic number and charge as the given
        // atom, and deselects the rest. A molecule the editor does not allow leaves the selection
        // unchanged.
        if (job.equals("setMol")) {
            if (param != null) {
                Molecule mol = (Molecule) param;
                if (!sketchPanel.getEditor().isAllowed(mol)) {
                    return null;
                }
                if (mol.isAtom()) {
                    MolAtom ma = mol.getAtom(0);
                    // The first matching entry in creation order wins, and the method returns at
                    // once. For example, a neutral carbon atom selects the first button whose atom
                    // is atomic number 6 with charge 0.
                    for (int i = 0; i < atomButtons.size(); i++) {
                        if (atomButtons.elementAt(i) instanceof SketchToggleButton) {
                            SketchToggleButton atomButton = (SketchToggleButton) atomButtons.elementAt(i);
                            MolAtom ma_ = atomButton.getMol().getAtom(0);
                            if (ma.getAtno() == ma_.getAtno() && ma.getCharge() == ma_.getCharge()) {
                                releaseAll(atomButton);
                                atomButton.setSelected(true);
                                return null;
                            }
                        }
                    }
                }
            }
            // Reached for a null parameter, a molecule with more than one atom, or an atom no
            // button matches; every toggle button is deselected.
            releaseAll(null);
        } else if (job.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) param;
            // init builds the whole dialog from the stored panel, so this job has to precede every
            // other job that touches the window.
            init();
        } else if (job.equals("getMol")) {
            return getMol();
        } else if (job.equals("releaseAll")) {
            releaseAll(null);
        } else if (job.equals("getWindow")) {
            return dialog;
        } else if (job.equals("show")) {
            // The 20 ms one-shot Timer calls actionPerformed, which shows the dialog only if the
            // counter is still positive then.
            show++;
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        } else if (job.equals("hide")) {
            // Hides the dialog and gives focus back to the sketch panel only when every "show" has
            // been matched by a "hide".
            show--;        
            if (show <= 0) {
                sketchPanel.hideWindow(dialog);
                MolPanel.changeFocus(sketchPanel);
            }
        } 
        return null;
    }

    /**
     * Binds a close action to this dialog and the sketch panel; the Close button in init uses it.
     */
    private void initActions() {
        basicActions = new BasicActions();
        basicActions.addWindowCloseAction(dialog, sketchPanel);
    }

    private final ElementColorizer colorizer = new ElementColorizer();

    /**
     * Adds one AtomButton for each atomic number from 1 to the element count. Each goes to cell
     * (2*column + xOffset, 2*row + yOffset), because the form alternates content tracks with gap
     * tracks. With offsets 2, an element that PeriodicSystem places in row 1, column 1 lands at
     * column 4, row 4, in line with the group 1 and period 1 labels.
     */
    private void createAtomButtons(JPanel parent, CellConstraints cc, int atnoYOffset, int atnoXOffset) {
        MolEditor me = sketchPanel.getEditor();
        for (int atno = 1; atno <= PeriodicSystem.getElementCount(); ++atno) {
            int rowID = getRow(atno);
            int columnID = getColumn(atno);
            MolAtom atom = new MolAtom(atno);
            AtomSM sm = new AtomSM(me, atom);
            AtomButton fb = new AtomButton(PeriodicSystem.getSymbol(atno), true, atno, sm);
            colorizer.colorAtomButton(fb);
            fb.setMargin(margin);
            fb.setToolTipText(PeriodicSystem.getName(atno));
            // A button whose atom the editor refuses is disabled and gets no listener, so it
            // neither updates the info panel on hover nor selects anything.
            boolean allowed = me.isAllowed(sm.getMol());
            if (allowed) {
                fb.addMouseListener(this);
            }
            fb.setEnabled(allowed);
            parent.add(fb, cc.xywh(2 * columnID + atnoXOffset, 2 * rowID + atnoYOffset, 1, 1));
            atomButtons.addElement(fb);
        }
    }    
    
    /**
     * Moves atomic numbers 58 to 71 and 90 to 103 two rows below the row PeriodicSystem reports.
     * They form a separate block under the main table, and ElementColorizer gives rows above 7
     * their own colour.
     */
    private static int getRow(int atno) {
        int r = PeriodicSystem.getRow(atno);
        if (atno > 57 && atno < 72) {
            r += 2;
        } else if (atno > 89 && atno < 104) {
            r += 2;
        }
        return r;
    }
    
    /**
     * Spreads the same two ranges sideways. Atomic number 58 moves one column right of the column
     * PeriodicSystem reports, 71 moves fourteen, and 90 to 103 move one to fourteen in the same
     * way.
     */
    private static int getColumn(int atno) {
        int c = PeriodicSystem.getColumn(atno);
        if (atno > 57 && atno < 72) c += atno - 57;
        else if (atno > 89 && atno < 104) c += atno - 89;
        return c;
    }    
    
    /**
     * Places labels 1 to 18 with s chosen as the row just above the first element of each group.
     * With offset 0, groups 1 and 18 go to row 2 above the period 1 row (4). Group 2 and groups 13
     * to 17 go to row 4 above period 2 (row 6). Groups 3 to 12 go to row 8 above period 4 (row
     * 10), since those groups start in period 4.
     */
    private void createGroupLabels(JPanel parent, CellConstraints cc, int groupLabelsYOffset, int groupLabelsXOffset) {
    	DefaultComponentFactory fc = DefaultComponentFactory.getInstance();
        int s;
        for (int grpno = 1; grpno <= 18; ++grpno) {
            switch (grpno) {
                case 2:
                case 13: case 14: case 15: case 16: case 17:
                    s = 4;
                    break;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
                    s = 8;
                    break;
                default:
                    s = 2;
            }
            JLabel grpLbl = fc.createLabel("" + grpno);
            grpLbl.setToolTipText(GROUPS[grpno - 1]);
            parent.add(grpLbl, cc.xy(grpno * 2 + groupLabelsXOffset, s + groupLabelsYOffset));
        }
    }

    /**
     * Period p gets a label in column xOffset, row 2*p + yOffset. With offsets 2, period 1 sits on
     * row 4 beside its elements.
     */
    private void createPeriodLabels(JPanel parent, CellConstraints cc, int periodLabelsYOffset, int periodLabelsXOffset) {
    	DefaultComponentFactory fc = DefaultComponentFactory.getInstance();
        for (int periodno = 1; periodno <= 7; ++periodno) {
            JLabel periodLbl = fc.createLabel("" + periodno);
            parent.add(periodLbl, cc.xy(periodLabelsXOffset, 2 * periodno + periodLabelsYOffset));
        }
    }
    
    /**
     * Creates the inclusive (LIST) and exclusive (NOTLIST) buttons on rows 18 and 20, each
     * spanning seven columns from column 2. Their molecules are the ones getListMol later fills
     * with atomic numbers, and mouseReleased compares event sources against the saved fields.
     */
    private void createListButtons(MolEditor me, JPanel parent, CellConstraints cc) {
        for (int i = 0; i < 2; ++i) {
            MolAtom atom;
            int atno = i == 0 ? MolAtom.LIST : MolAtom.NOTLIST;
            atom = new MolAtom(atno);
            AtomSM sm = new AtomSM(me, atom);
            String title;
            JButton b;
            if (i == 0) {
                title = "Inclusive list\n";
                b = new SketchToggleButton("Atom list", sm.getMol());
                listButton = (SketchToggleButton) b;
            } else {
                title = "Exclusive list\n";
                b = new SketchToggleButton("NOT list", sm.getMol());
                xlistButton = (SketchToggleButton) b;
            }
            b.setToolTipText(title);
            // As with element buttons, a refused list atom leaves the button disabled and without
            // this listener.
            boolean allowed = me.isAllowed(sm.getMol());
            if (allowed) {
                b.addMouseListener(this);
            }
            b.setEnabled(allowed);
            parent.add(b, cc.xywh(2, 18+i*2, 7, 1));
        }
    }    
    
    /**
     * Builds only the skeleton of the query tab: 33 columns and 25 rows, with content on even
     * tracks. It places the info strip on row 2 and six section titles on rows 4, 10, 16 and 22.
     * init adds the buttons afterwards at rows 6 to 24.
     */
    private void createQueryPanel(CellConstraints cc) {
        queryPanel = new JPanel();
        final ColumnSpec[] COLS = new ColumnSpec[] {
                FormFactory.UNRELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3),
                FormFactory.DEFAULT_COLSPEC, new ColumnSpec(Sizes.DLUX3)
        };
        final RowSpec[] ROWS = new RowSpec[] {
        		FormFactory.UNRELATED_GAP_ROWSPEC,
        		FormFactory.DEFAULT_ROWSPEC,
        		FormFactory.UNRELATED_GAP_ROWSPEC,
        		FormFactory.DEFAULT_ROWSPEC,
        		new RowSpec(Sizes.DLUX3),
        		FormFactory.DEFAULT_ROWSPEC,
        		new RowSpec(Sizes.DLUX3),
        		FormFactory.DEFAULT_ROWSPEC,
        		FormFactory.UNRELATED_GAP_ROWSPEC,
        		FormFactory.DEFAULT_ROWSPEC,
        		new RowSpec(Sizes.DLUX3),
        		FormFactory.DEFAULT_ROWSPEC,
        		new RowSpec(Sizes.DLUX3),
        		FormFactory.DEFAULT_ROWSPEC,
        		FormFactory.UNRELATED_GAP_ROWSPEC,
        		FormFactory.DEFAULT_ROWSPEC,
        		new RowSpec(Sizes.DLUX3),
        		FormFactory.DEFAULT_ROWSPEC,
        		new RowSpec(Sizes.DLUX3),
        		FormFactory.DEFAULT_ROWSPEC,
        		FormFactory.UNRELATED_GAP_ROWSPEC,
        		FormFactory.DEFAULT_ROWSPEC,
        		new RowSpec(Sizes.DLUX3),
        		FormFactory.DEFAULT_ROWSPEC,
        		FormFactory.UNRELATED_GAP_ROWSPEC
        };
        queryPanel.setLayout(new FormLayout(COLS, ROWS));
        // Must run before any query-tab button is created, because it creates
        // queryInfoMouseListener, which those buttons register.
        createQueryInfo(cc);
        DefaultComponentFactory fc = DefaultComponentFactory.getInstance();
        JLabel atomPropertiesLabel = fc.createTitle(QUERY_PROP_TITLE);
        JLabel rGroupsLabel = fc.createTitle(RGROUPS_TITLE);
        JLabel customPropertyLabel = fc.createTitle(CUSTOM_TITLE);
        JLabel specialNodesLabel = fc.createTitle(SPECIAL_TITLE);
        JLabel genericAtomsLabel = fc.createTitle(GENERIC_TITLE);
        JLabel periodicPanelGroupsLabel = fc.createTitle(GROUPS_TITLE);
        // Title cells line up with their button blocks: generic atoms in columns 2 to 10, query
        // properties from column 14, and special nodes from column 24 on the groups row.
        queryPanel.add(genericAtomsLabel, cc.xywh(2, 4, 9, 1));
        queryPanel.add(atomPropertiesLabel, cc.xywh(14, 4, 19, 1));
        queryPanel.add(periodicPanelGroupsLabel, cc.xywh(2, 10, 19, 1));
        queryPanel.add(specialNodesLabel, cc.xywh(24, 10, 9, 1));
        queryPanel.add(rGroupsLabel, cc.xywh(2, 16, 19, 1));
        queryPanel.add(customPropertyLabel, cc.xywh(2, 22, 19, 1));
    }    
    
    /**
     * Spans columns 2 to 32 on row 2. It starts as a single space rather than empty text, so the
     * label keeps its height while nothing is hovered.
     */
    private void createQueryInfo(CellConstraints cc) {
        JPanel queryInfoPanel = new JPanel();
        queryInfoPanel.setLayout(new BorderLayout());
        queryInfoPanel.setBorder(new CompoundBorder(new LineBorder(Color.DARK_GRAY), new EmptyBorder(5, 5, 5, 5)));
        queryInfo = new JLabel(" ");
        queryInfoPanel.add(queryInfo, BorderLayout.CENTER);
        queryPanel.add(queryInfoPanel, cc.xywh(2, 2, 31, 1));
        queryInfoMouseListener = new MouseListener() {
            public void mouseClicked(MouseEvent arg0) {}
            public void mousePressed(MouseEvent arg0) {}
            public void mouseReleased(MouseEvent arg0) {}
            // Shows the hovered component's tooltip. mouseExited resets the strip to a space.
            public void mouseEntered(MouseEvent arg0) {
                if (arg0.getSource() instanceof JComponent) {
                    JComponent cg = (JComponent)arg0.getSource();    
                    queryInfo.setText(cg.getToolTipText());
                }
            }
            public void mouseExited(MouseEvent arg0) {
                queryInfo.setText(" ");
            }
        };        
    }

    /**
     * Reads records of four colon-separated tokens: label, row flag, tooltip and atomic number. A
     * record with flag 0 advances two columns and uses row 6; a record with flag 1 reuses that
     * column on row 8. So A/AH land in column 2, Q/QH in 4, M/MH in 6 and X/XH in 8.
     */
    private void createGenericAtoms(MolEditor me, JPanel parent, CellConstraints cc) {
        //6 oszlop 2 sorban
        StringTokenizer st = new StringTokenizer("A:0:Any atom except H:112:AH:1:Any atom including H:0:Q:0:Hetero atom - Any atom except C and H:113:QH:1:Any atom except C:0:M:0:Any metal:0:MH:1:Any metal or H:0:X:0:Any halogen:0:XH:1:Any halogen or H:0", ":");
        String tooltipText = null;
        int hidrogen, acepted, xindex = 0, yindex = 0;
        String name;
        int atno = 0;
        MolAtom ma;
        SketchToggleButton fb;
        String toolTipText = null;
        while (st.hasMoreTokens()) {
            name = st.nextToken();
            // Turns the digit character into 0 or 1, which then picks both the column step and the
            // row: 2*0+6 = 6 or 2*1+6 = 8.
            hidrogen = st.nextToken().charAt(0) - '0';  // 0 ill. 1            
            if (hidrogen == 0) {
                xindex += 2;
            }
            yindex = 2 * hidrogen + 6;
            tooltipText = st.nextToken();
            atno = Integer.parseInt(st.nextToken());
            // A tooltip token made of a single double quote repeats the previous record's tooltip.
            if (tooltipText.equals("\"")) {
                tooltipText = toolTipText;
            }
            ma = new MolAtom(0);
            // Atomic number 0 in a record makes a pseudo atom whose alias is the label; any other
            // number is set as the atom's atomic number as it stands.
            if (atno == 0) {
                ma.setAtno(MolAtom.PSEUDO);
                ma.setAliasstr(name);
            } else {
                ma.setAtno(atno);
            }
            AtomSM sm = new AtomSM(me, ma);
            fb = new SketchToggleButton(createIcon(name), sm.getMol()); 
            fb.setToolTipText(tooltipText);
            fb.setMargin(margin);
            fb.addMouseListener(queryInfoMouseListener);
            atomButtons.addElement(fb);
            queryButtons.addElement(fb);
            // Same rule as the element buttons: a refused atom yields a disabled button that this
            // object does not listen to, though the tooltip listener is still attached.
            acepted = me.isAllowed(sm.getMol()) ? 1 : 0;
            if (acepted != 0) {
                fb.addMouseListener(this);
            }
            fb.setEnabled(acepted != 0);
            parent.add(fb, cc.xywh(xindex, yindex, 1, 1));
            // Remembered so that the next record can use the ditto tooltip.
            toolTipText = tooltipText;
        }
    }
    
    /**
     * Uses the same record format, starting at column 12, so the first pair lands in column 14.
     * The nine plus/minus pairs fill columns 14 to 30; ".u" then takes column 32 on row 6 and
     * ".a/A" column 32 on row 8, for 20 buttons in all. Every minus record's tooltip is a ditto of
     * its plus partner.
     */
    private void createAtomQueryPropertyButtons(MolEditor me, JPanel parent, CellConstraints cc) {

        StringTokenizer st = new StringTokenizer(".H+:0:Total number of attached Hydrogens:+:.H-:1:\":-:.v+:0:Valence - sum of bond orders:+:.v-:1:\":-:.X+:0:Number of connections:+:.X-:1:\":-:.R+:0:Ring count:+:.R-:1:\":-:.r+:0:Smallest ring size:+:.r-:1:\":-:.rb+:0:Ring bond count:+:.rb-:1:\":-:.s+:0:Substitution count:+:.s-:1:\":-:.h+:0:Number of implicit hydrogens:+:.h-:1:\":-:.D+:0:Number of explicit connections:+:.D-:1:\":-:.u:0:Unsaturated atom:1:.a/A:1:Aromatic/Aliphatic:1", ":");
        String tooltipText = null;
        int hidrogen, xindex = 12, yindex = 0, acepted;
        String name;
        int prop;
        int count = 0;
        MolAtom ma;
        SketchToggleButton fb;
        String toolTipText = null;
        String prop_;
        while (st.hasMoreTokens()) {
            name = st.nextToken();
            hidrogen = st.nextToken().charAt(0) - '0';  // 0 ill. 1            
            if(hidrogen == 0) {
                xindex += 2;
            }
            yindex = 2 * hidrogen + 6;
            tooltipText = st.nextToken();
            //+ -> 257, - -> 255
            prop_ = st.nextToken();
            if(prop_.equals("+")) {
                prop = 257;
            } else if (prop_.equals("-")) {
                prop = 255;
            } else {
                // Tokens other than "+" and "-" are parsed as integers; here that is "1" for ".u"
                // and ".a/A". A non-numeric token would throw NumberFormatException out of init.
                prop = Integer.parseInt(prop_);
            }
            if (tooltipText.equals("\"")) {
                tooltipText = toolTipText;
            }
            ma = new MolAtom(0);
            // The property is chosen by record position, two records per property, so this chain
            // must follow the order of the records in the string. For example, the sixth record
            // ".X-" has count 5, falls into count < 6, and gets setQProp("X", 255).
            if(count < 2) {
                ma.setQProp("H", prop);    
            } else if (count < 4) {
                ma.setValenceProp(prop);
            } else if (count < 6) {
                ma.setQProp("X", prop);
            } else if (count < 8) {
                ma.setQProp("R", prop);
            } else if (count < 10) {
                ma.setQProp("r", prop);
            } else if (count < 12) {
                ma.setQProp("rb", prop);
            } else if (count < 14) {
                ma.setQProp("s", prop);
            } else if (count < 16) {
                ma.setQProp("h", prop);
            } else if (count < 18) {
                ma.setQProp("D", prop);
            } else if (count < 19) {
                ma.setQProp("u", prop);
            } else {
                ma.setQueryAromaticity(1);
            }
            count++;
            AtomSM sm = new AtomSM(me, ma);
            fb = new SketchToggleButton(createIcon(name), sm.getMol());
            fb.setToolTipText(tooltipText);
            fb.setMargin(margin);
            fb.addMouseListener(queryInfoMouseListener);
            atomButtons.addElement(fb);
            queryButtons.addElement(fb);
            acepted = me.isAllowed(sm.getMol()) ? 1 : 0;
            if (acepted != 0) {
                fb.addMouseListener(this);
            }
            fb.setEnabled(acepted != 0);
            parent.add(fb, cc.xywh(xindex, yindex, 1, 1));
            toolTipText = tooltipText;
        }        
    }

    /**
     * Creates R1 to R32 in two rows of 16. Button i goes to column 2 + 2*(i % 16), on row 18 for i
     * below 16 and row 20 after. For example, i = 20 gives R21 at column 10, row 20.
     */
    private void createRGroupButtons(MolEditor me, JPanel parent, CellConstraints cc) {
        SketchToggleButton fb;
        MolAtom new_atom = new MolAtom(MolAtom.RGROUP);
        new_atom.setRgroup(1);
        int xindex = 0, yindex = 18;
        for(int i=0; i<32; ++i) {
            //2 oszlop per gomb, szinte full
            xindex = 2 + (i % 16) * 2;
            if(i == 16) {
                yindex += 2;
            }
            String s = "R" + (i+1);
            MolAtom a = new MolAtom(MolAtom.RGROUP);
            a.setRgroup(i + 1);
            AtomSM sm = new AtomSM(me, a);
            fb = new SketchToggleButton(createIcon(s), sm.getMol());
            fb.setToolTipText("R-group " + (i+1));
            fb.setMargin(margin);
            fb.addMouseListener(queryInfoMouseListener);
            // Enablement for every button is decided with the same probe molecule built from
            // new_atom, an R-group atom numbered 1.
            boolean acepted = me.isAllowed(new Molecule(null, new_atom));
            if (acepted != false) {
                fb.addMouseListener(this);
            } else {
                fb.setEnabled(false);
            }
            parent.add(fb, cc.xy(xindex, yindex));
            atomButtons.addElement(fb);
            queryButtons.addElement(fb);
        }
    }
    
    /**
     * Creates pseudo atoms with aliases G1 to G18 in two rows of nine, rows 12 and 14, with GROUPS
     * tooltips. For example, i = 11 gives G12 at column 2 + 2*(11 % 9) = 6 on row 14.
     */
    private void createPeriodicGroupButtons(MolEditor me, JPanel parent, CellConstraints cc) {
        SketchToggleButton fb;
        MolAtom new_atom = new MolAtom(MolAtom.PSEUDO);
        new_atom.setAliasstr("G1");
        int xindex = 0, yindex = 12;
        for(int i=0; i<18; ++i) {
            //2 oszlop per gomb, szinte full
            xindex = 2 + (i % 9) * 2;
            if(i == 9) {
                yindex += 2;
            }
            String s = "G" + (i+1);
            MolAtom a = new MolAtom(MolAtom.PSEUDO);
            a.setAliasstr(s);
            AtomSM sm = new AtomSM(me, a);
            fb = new SketchToggleButton(createIcon(s), sm.getMol());
            fb.setToolTipText(GROUPS[i]);
            fb.setMargin(margin);
            fb.addMouseListener(queryInfoMouseListener);
            // As with the R-groups, one probe atom with alias G1 decides enablement for all
            // eighteen buttons.
            boolean acepted = me.isAllowed(new Molecule(null, new_atom));
            if (acepted != false) {
                fb.addMouseListener(this);
            } else {
                fb.setEnabled(false);
            }
            parent.add(fb, cc.xy(xindex, yindex));
            atomButtons.addElement(fb);
            queryButtons.addElement(fb);
        }
    }    

    /**
     * Adds a lone pair node with a text label and a "Pol" pseudo atom with an icon. They sit at
     * columns 24 and 26 on row 12, under the "Special nodes" title.
     */
    private void createSpecialNodes(MolEditor me, JPanel parent, CellConstraints cc) {
        //I. LP
        SketchToggleButton fb;
        MolAtom a = new MolAtom(MolAtom.LP);
        String s = "LP";
        AtomSM sm = new AtomSM(me, a);
        fb = new SketchToggleButton(s, sm.getMol());
        fb.setToolTipText("Lone pair");
        fb.setMargin(margin);
        fb.addMouseListener(queryInfoMouseListener);
        boolean acepted = me.isAllowed(new Molecule(null, a));
        if (acepted != false) {
            fb.addMouseListener(this);
        } else {
            fb.setEnabled(false);
        }
        parent.add(fb, cc.xy(24, 12));
        atomButtons.addElement(fb);
        queryButtons.addElement(fb);
        //2. POL
        MolAtom b = new MolAtom(MolAtom.PSEUDO);
        b.setAliasstr("Pol");
        fb = new SketchToggleButton(createIcon("Pol"), new AtomSM(me, b).getMol());
        fb.setToolTipText("Pseudo atom 'Pol'");
        fb.setMargin(margin);
        fb.addMouseListener(queryInfoMouseListener);
        boolean acepted2 = me.isAllowed(new Molecule(null, b));
        if (acepted2 != false) {
            fb.addMouseListener(this);
        } else {
            fb.setEnabled(false);
        }
        parent.add(fb, cc.xy(26, 12));
        atomButtons.addElement(fb);
        queryButtons.addElement(fb);
    }    
    
    /**
     * Builds a nested panel of five type buttons over a Value field and places it at column 2, row
     * 24 across 29 columns. Each button always gets this object as listener here; init enables or
     * disables the buttons afterwards with its own probe atoms.
     */
    private void createCustomPropertyPanel(MolEditor me, JPanel parent, CellConstraints cc) {
        JPanel jp = new JPanel();
        jp.setLayout(new FormLayout(
        new ColumnSpec[] {  
                FormFactory.DEFAULT_COLSPEC, 
                FormFactory.UNRELATED_GAP_COLSPEC,
                new ColumnSpec("max(default;40dlu)"),
                FormFactory.RELATED_GAP_COLSPEC,
                new ColumnSpec("max(default;40dlu)"),
                FormFactory.RELATED_GAP_COLSPEC,
                new ColumnSpec("max(default;40dlu)"),
                FormFactory.RELATED_GAP_COLSPEC,
                new ColumnSpec("max(default;40dlu)"),
                FormFactory.RELATED_GAP_COLSPEC,
                new ColumnSpec("max(default;40dlu)"),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)
        },
        new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.UNRELATED_GAP_ROWSPEC,                
                FormFactory.DEFAULT_ROWSPEC
        }));
        
        String s;
        // Template atoms whose contents setCustomProperty overwrites from the Value text: an
        // R-group atom, an alias on atom 0, a pseudo atom, and two carbon atoms with empty query
        // strings for SMARTS and Value.
        MolAtom a = new MolAtom(MolAtom.RGROUP);
        AtomSM sm = new AtomSM(me, a);
        MolAtom b = new MolAtom(0);
        b.setAliasstr("");
        AtomSM sm1 = new AtomSM(me, b);
        MolAtom c = new MolAtom(MolAtom.PSEUDO);
        c.setAliasstr("");
        AtomSM sm2 = new AtomSM(me, c);
        MolAtom d = new MolAtom(6);
        d.setQuerystr("");
        AtomSM sm3 = new AtomSM(me, d);  
        MolAtom e = new MolAtom(6);
        e.setQuerystr("");       
        AtomSM sm4 = new AtomSM(me, e);        
        
        jp.add(new JLabel("Type:"), cc.xy(1, 1));
        s = "R-group";
        rgroupButton = new SketchToggleButton(s, sm.getMol());
        rgroupButton.setToolTipText("Converts the Value to custom R-group type");
        rgroupButton.addMouseListener(this);
        rgroupButton.addMouseListener(queryInfoMouseListener);
        jp.add(rgroupButton, cc.xy(3, 1));
        queryButtons.addElement(rgroupButton);
        // Alias (), R#
        s = "Alias";
        aliasButton = new SketchToggleButton(s, sm1.getMol());
        aliasButton.setToolTipText("Converts the Value to atom label type");
        // mouseReleased is what reacts here: a selected custom button passes the current Value
        // text to setCustomProperty.
        aliasButton.addMouseListener(this); //enquires the mouseReleased
        aliasButton.addMouseListener(queryInfoMouseListener);
        jp.add(aliasButton, cc.xy(5, 1));
        // Pseudo atom (*)
        s = "Pseudo";
        pseudoButton = new SketchToggleButton(s, sm2.getMol());
        pseudoButton.setToolTipText("Converts the Value to Pseudo atom type");
        pseudoButton.addMouseListener(this);
        pseudoButton.addMouseListener(queryInfoMouseListener);
        jp.add(pseudoButton, cc.xy(7, 1));
        // Smarts ([])
        s = "SMARTS";
        smartsButton = new SketchToggleButton(s, sm3.getMol());
        smartsButton.setToolTipText("Converts the Value to SMARTS query");
        smartsButton.addMouseListener(this);
        smartsButton.addMouseListener(queryInfoMouseListener);
        jp.add(smartsButton, cc.xy(9, 1));
        queryButtons.addElement(smartsButton);
        // Atom value
        s = "Value";
        valueButton = new SketchToggleButton(s, sm4.getMol());
        valueButton.setToolTipText("Converts the Value to Atom Value");
        valueButton.addMouseListener(this);
        valueButton.addMouseListener(queryInfoMouseListener);
        jp.add(valueButton, cc.xy(11, 1));
        
        //always visible
        jp.add(new JLabel("Value:"), cc.xy(1, 3));
        // Focus loss calls focusLost, Enter calls actionPerformed, and key releases call
        // keyReleased; all three end in setCustomProperty.
        querytxt = new JTextField();
        querytxt.addFocusListener(this);
        querytxt.addActionListener(this);
        querytxt.addKeyListener(this);
        jp.add(querytxt, cc.xywh(3, 3, 11, 1));            
        parent.add(jp, cc.xywh(2, 24, 29, 1));
    }
    
    /**
     * Draws s in black into a transparent 22 by 16 image, centred with a one-pixel shift to the
     * right. Because drawString takes the baseline, the ascent is added to the vertical offset.
     * For example, a 12 by 14 pixel string is drawn at x = (22-12)/2+1 = 6, y = 1 + ascent.
     * Strings wider than 22 pixels get a negative x and are cropped on both sides.
     */
    private static Icon createIcon(String s) {
        BufferedImage img = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = img.getGraphics();
        g.setColor(Color.black);
        g.setFont(bigFont);
        Rectangle2D rct = g.getFontMetrics().getStringBounds(s, g);
        g.drawString(s, (int)((iconWidth - rct.getWidth())/2)+1, (int)((iconHeight - rct.getHeight())/2) + 
                g.getFontMetrics().getAscent() );
        return new ImageIcon(img);
    }    

    /**
     * Called by the "setSketchPanel" job. It builds the dialog, both tabs and the Close button,
     * then enables the custom buttons from editor probes. The query tab's buttons are added only
     * after createQueryPanel has created the hover listener.
     */
    public void init() {
        
        // The dialog is owned by whichever kind of window holds the sketch panel.
        if (sketchPanel.isParentWindowDialog()) {
            dialog = new JDialog(sketchPanel.getParentDialog());
        } else {
            dialog = new JDialog(sketchPanel.getParentFrame());
        }
        
        dialog.setTitle(TITLE);        
        dialog.setModal(false);
        dialog.setResizable(false);
        // The sketch panel receives this dialog's window events.
        dialog.addWindowListener(sketchPanel);
        MolEditor me = sketchPanel.getEditor();
        
        // PERIODIC PANEL
        periodicPanel = new JPanel();
        CellConstraints cc = new CellConstraints();        
        
        // The outer columns 1 and 37 carry weight 1 and absorb extra width, which keeps the table
        // centred. Content sits in the even columns 2 to 36, separated by 2-dialog-unit gaps.
        final ColumnSpec[] PERIOD_COLS = new ColumnSpec[] {
                new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0), new ColumnSpec(Sizes.DLUX2),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0),
                new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1)
        };
        // Row 2 holds group labels aligned to the bottom, and rows 4 to 16 hold the seven periods.
        // A related gap at row 17 separates them from rows 18 and 20, which hold the list buttons
        // and the moved rows.
        final RowSpec[] PERIOD_ROWS = new RowSpec[] {
                FormFactory.UNRELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.BOTTOM, Sizes.DEFAULT, 1),
                new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0), new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0), new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0), new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0), new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0), new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0), new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0),
                FormFactory.RELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0), new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0), new RowSpec(Sizes.DLUX2),
                new RowSpec(RowSpec.BOTTOM, Sizes.PREFERRED, 1)
        };
        
        periodicPanel.setLayout(new FormLayout(PERIOD_COLS, PERIOD_ROWS));
        // Offsets of 2 shift elements past the period label column and the group label row.
        createAtomButtons(this.periodicPanel, cc, 2, 2);        
        createGroupLabels(this.periodicPanel, cc, 0, 2);
        createListButtons(me,this.periodicPanel, cc);            
        createPeriodLabels(this.periodicPanel, cc, 2, 2);
        this.elementInfo = new ElementInfoPanel();
        // Columns 8 to 26, rows 2 to 6 are empty in the table: groups 3 to 12 have no elements in
        // periods 1 and 2. The info panel fills that space.
        periodicPanel.add(elementInfo, cc.xywh(8, 2, 19, 5)); 
        
        //QUERY PANEL
        createQueryPanel(cc);

        /*************************************************
         * DIALOG LAYOUT
         *************************************************/
        
        JTabbedPane jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.addTab(PERIODIC_TAB, periodicPanel);
        jTabbedPane1.addTab(QUERY_TAB, queryPanel);

        //main panel
        JPanel contentPanel = new JPanel();
           contentPanel.setLayout(new BorderLayout());
           contentPanel.add(jTabbedPane1, BorderLayout.CENTER);
           contentPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        
        Container container = dialog.getContentPane();
        container.setLayout(new BorderLayout());
        container.add(contentPanel, BorderLayout.CENTER);      
        // From here on the query-tab buttons are added to the panel that createQueryPanel laid
        // out.
        createGenericAtoms(me, this.queryPanel, cc);
        createAtomQueryPropertyButtons(me, this.queryPanel, cc);
        createRGroupButtons(me, this.queryPanel, cc);
        createPeriodicGroupButtons(me, this.queryPanel, cc);        
        createCustomPropertyPanel(me, this.queryPanel, cc);
        createSpecialNodes(me, this.queryPanel, cc);
        
        // Each probe is a sample atom of one custom kind. A button stays enabled only if the
        // editor accepts its probe; for example, a refused R-group 1 atom disables the R-group
        // button.
        boolean[] acepted = new boolean[5];
        MolAtom ma;
        ma = new MolAtom(MolAtom.RGROUP); ma.setRgroup(1);
        acepted[0] = me.isAllowed(new Molecule(null, ma));
        ma = new MolAtom(0); ma.setAliasstr("X");
        acepted[1] = me.isAllowed(new Molecule(null, ma));
        ma = new MolAtom(MolAtom.PSEUDO); ma.setAliasstr("X");
        acepted[2] = me.isAllowed(new Molecule(null, ma));
        ma = new MolAtom(6); ma.setQuerystr("[]");
        acepted[3] = me.isAllowed(new Molecule(null, ma));
        ma = new MolAtom(0); ma.setExtraLabel("X");
        acepted[4] = me.isAllowed(new Molecule(null, ma));

        //true if acepted
        rgroupButton.setEnabled(acepted[0]);
        aliasButton.setEnabled(acepted[1]);
        pseudoButton.setEnabled(acepted[2]);
        smartsButton.setEnabled(acepted[3]);
        valueButton.setEnabled(acepted[4]);

        //Button panel
        initActions();
        // A mnemonic of 0 leaves the Close button without a shortcut key.
        JButton jButton1 = new ActionButton(basicActions.getWindowCloseAction());
        jButton1.setMnemonic(0);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(new EmptyBorder(12,0,0,0));
           // The filling first column pushes the Close button to the right edge, and the last
           // column keeps it at least 80 pixels wide.
           buttonPanel.setLayout(new FormLayout(new ColumnSpec[] {
                new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1.0),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec("max(pref;80px)")
           }, RowSpec.decodeSpecs("fill:pref")));
           buttonPanel.add(jButton1, cc.xy(3,1)); 
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

      MolPanel.allowKeyListener(dialog, this);      
      // Packing first gives the dialog its final size, so placing it relative to the sketch panel
      // uses that size.
      dialog.pack();
      dialog.setLocationRelativeTo(sketchPanel);
    }
    
    public void focusGained(FocusEvent fe) {  }
    /**
     * Leaving the Value field applies its text with whichever type button is selected. It passes
     * false, so other selections are not released and no button is newly selected.
     */
    public final void focusLost(FocusEvent fe) {
        if (fe.getSource() == querytxt) {
            setCustomProperty(null, false);
        }
    }

    /**
     *
     * Minden kattintott gomb felengedese 
     * ez meghivodik ha kivalasztunk egy atomot
     */
    public final void releaseAll(Component target) {
        // Covers both tabs, so at most the target stays selected anywhere in the dialog.
        releaseAll(periodicPanel, target);
        releaseAll(queryPanel, target);
    }

    /**
     * Walks a container from its last child to its first, deselecting every toggle button except
     * target. It descends into nested JPanels, such as the custom property panel, so their buttons
     * are reached too.
     */
    private static void releaseAll(Container container, Component target) {
        for (int i = container.getComponentCount() - 1; i >= 0; --i) {
            Component comp = container.getComponent(i);
            if (comp != target && comp instanceof SketchToggleButton) {
                ((SketchToggleButton) comp).setSelected(false);
            } else if (comp instanceof JPanel) {
                releaseAll((JPanel) comp, target);
            }
        }
    }    
    
    public void mouseExited(MouseEvent me) {  }
    public void mouseClicked(MouseEvent me) {  }    
    public void mousePressed(MouseEvent me) {  }
    /**
     * Decides what a released button means. A selected custom button hands the Value text to
     * setCustomProperty. A click outside list mode, or on a list button, makes that button the
     * sole choice. An element click while a list is active updates the list instead. The resulting
     * molecule, if getMol resolves one, becomes the sketch panel's new mode.
     */
    public final void mouseReleased(MouseEvent me) {
        SketchToggleButton tb;
        Object button = me.getSource();
        Molecule mol;
        // masodlagos, kivetelezett elemnel is listahasznalat van
        boolean list = listButton.isSelected() || xlistButton.isSelected();
        if (button instanceof SketchToggleButton) {
            tb = (SketchToggleButton) button;
            mol = tb.getMol();
        // RGroup, ListSketchToggleButton   SmartSketchToggleButton eseten is csak a gomb kijelolese tortenik
            if ((button == rgroupButton || button == smartsButton || button == aliasButton || button == pseudoButton || button == valueButton)
                    && tb.isSelected()) {
                setCustomProperty((SketchToggleButton)button, true);
                // Focus moves to the Value field, so the user can type the text that the chosen
                // type converts.
                querytxt.requestFocus();
                return;
            } else if (!list || button == listButton || button == xlistButton) {
                releaseAll(tb);
                if (button == listButton || button == xlistButton) {
                    MolAtom ma = mol.getAtom(0);
                    int[] mylist = ma.getList();
                    if (mylist != null) {
                        for (int i = 0; i < mylist.length; i++) {
                            for (int j = 0; j < atomButtons.size(); j++) {
                                if (!(atomButtons.elementAt(j) instanceof SketchToggleButton)) {
                                    continue;
                                }
                                SketchToggleButton abutton = (SketchToggleButton) atomButtons.elementAt(j);
                                Molecule molecule_ = abutton.getMol();                                
                                // Skips buttons whose molecule is missing or is not a single atom.
                                if (molecule_ == null || !molecule_.isAtom()) continue;
                                if (molecule_.getAtom(0).getAtno() == mylist[i] &&
                                  tb.isSelected()) {
                                    abutton.setSelected(true);
                                }
                            }
                        }
                    }
                }
            } else {
                // In list mode, an element click adds the element to the active list or removes
                // it, and the list button's molecule is used instead of the element.
                mol = getListMol(mol, tb.isSelected());
            }
        } else {
            return;
        }
        // getMol can return null, for example for a list with no members; the sketch mode is then
        // left unchanged.
        currentmol = mol;
        Molecule newmol;
        if ((newmol = getMol()) != null) {
            SketchMode sm = sketchPanel.getEditor().createSM(newmol, false, sketchPanel);
            sketchPanel.setSketchMode(sm, false, false, true, true);
        }
    }

    /**
     * Az atomlista molekulajat frissiti es visszaadja
     * @param m -- beviheto molekula
     * @param s -- kivalasztott-e vagy sem?
     */
    private Molecule getListMol(Molecule m, boolean s) { 
        // Updates the active list: inclusive when the Atom list button is selected, exclusive
        // otherwise. Adding keeps the list ascending. With [6, 8], adding 7 inserts before 8,
        // giving [6, 7, 8]; adding 9 runs past the loop with mind = 8 and appends; adding 8 again
        // stops at equality and adds nothing. On an empty list mind stays -1, so any atomic number
        // is appended.
        boolean inclusive = listButton.isSelected();
        Molecule lm = inclusive ? listButton.getMol() : xlistButton.getMol();
        Vector _atomlist = inclusive ? atomlist : notlist;
        int atno = m.getAtom(0).getAtno();
        Integer a_ = new Integer(atno);
        if (s) {
            int mind = -1, i;
            for (i = 0; i < _atomlist.size(); i++) {
                mind = (Integer) _atomlist.elementAt(i);
                if (atno == mind) {
                    break;
                }
                if (atno < mind) {
                    _atomlist.insertElementAt(a_, i);
                    break;
                }
            }
            if (atno > mind) {
                _atomlist.addElement(a_);
            }
        } else {
            // Deselecting removes the Integer by equality; removing a number that is absent
            // changes nothing.
            _atomlist.removeElement(a_);
        }
        int[] usedlist = new int[_atomlist.size()];
        for (int i = 0; i < usedlist.length; i++) {
            usedlist[i] = ((Integer) _atomlist.elementAt(i)).intValue();
        }
        // Writes the list into the list button's own molecule and returns it, so the list persists
        // across clicks.
        lm.getAtom(0).setList(usedlist);
        return lm;
    }

    /**
     * Parses the string as SMARTS into a new molecule, using the platform default charset for the
     * bytes. Any parse failure propagates to the caller.
     */
    private Molecule readMol(String sm) throws IOException {
        Molecule m = new Molecule();
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(sm.getBytes()), "smarts");
        MolImportModule input = MFileFormat.SMARTS.createImportModule();
        input.initMolImport(mis);
        input.readMol(m);
        return m; 
    }
    
    /** 
     * Query property kezelese gombok 
     * @param elem - mekiktol jovok
     * @param add - ha true, akkor hozzaadodik {elem}
     */
    private void setCustomProperty(SketchToggleButton elem, boolean add) {
        String l = querytxt.getText().trim();
        if (add) {
            releaseAll(elem);
            sketchPanel.releaseAll(null);
        }
        // A null elem means the caller did not pick a type, so the selected custom button is used.
        if (elem == null) {
            elem = getSelectedButton();
        }
        // Later tests override earlier ones. Text starting with "[" or parsing as SMARTS picks
        // SMARTS, but empty text or a valid R-group label then switches to R-group, so "R7"
        // becomes an R-group. Anything else falls back to a pseudo atom.
        if (elem == null) {
            if (l.startsWith("[") || smartsButtonSelected(l) != null) {
                elem = smartsButton;
            }
            if (l.equals("") || isCorrectRGroup(l.toUpperCase())) {
                elem = rgroupButton;
            }
            if (elem == null) {
                elem = pseudoButton;
            }
            if (add) {
                elem.setSelected(true);
            }
        }
        // Alias, pseudo and value types change the button's template atom in place; SMARTS and
        // R-group build new molecules instead.
        Molecule m = elem.getMol();
        MolAtom ma = m.getAtom(0);
        if (elem == smartsButton) {
            m = smartsButtonSelected(l);
        } else if (elem == rgroupButton) {
            m = rgroupButtonSelected(elem, l);
        } else if (elem == valueButton) {
            // The value type turns the carbon template into atom 0 with the text as its extra
            // label.
            ma.setAtno(0);
            ma.setExtraLabel(l);
        } else if (elem == pseudoButton && l.equals("")) {
            ma.setAliasstr("NONAME");
        } else {
            ma.setAliasstr(l); 
        }
        // Writes back the trimmed text, which moves the caret; keyReleased restores it afterwards.
        querytxt.setText(l);
        // A failed parse or a rejected R-group number yields null and leaves the previous sketch
        // mode in place. An unselected button also changes nothing, such as one
        // rgroupButtonSelected just deselected.
        if (elem.isSelected() && m != null) {
            currentmol = m;
            SketchMode sm = sketchPanel.getEditor().createSM(m, false, sketchPanel);
            sketchPanel.setSketchMode(sm, false, false, true, true);            
        }
    }

    private boolean isCorrectRGroup(String rs) {
        // Input arrives uppercased. One leading R is stripped, as rgroupButtonSelected does, and
        // the rest must be an integer from 0 to 32767. "R", "R7" and "7" pass; "RR7", "R-3",
        // "R40000" and "R1A" fail.
        if (rs.equals("R")) {
            return true;
        } else {
            if (rs.startsWith("R")) {
                rs = rs.substring(1);
            }
            try {
                int ris = Integer.parseInt(rs);
                if (ris < 0 || ris > 32767) {
                    return false;
                } else {
                    return true;
                }
            } catch (NumberFormatException ri) {
                return false;
            }
        }
    }
    
    /**
     * Parses the text as SMARTS. A single-atom result is returned as parsed. A multi-atom result
     * is cleaned in the editor's dimension, valence-checked and moved so that its centre is at the
     * origin. A failed parse returns null.
     */
    private Molecule smartsButtonSelected(String l) {
        Molecule m = null;
        try {
            m = readMol(l);
        } catch (Exception ei) {
            if (m == null && !l.startsWith("[")) { // ha nem tobb atomosnak hisszuk, pedig csak 1, akkor most megpróbáljuk [] kozott kiolvasni... szoval ilykor egy bezaro szogletes zarojelet kipotlunk..
                String l_ = "[" + l + "]";
                try {
                    return readMol(l_);
                } catch (Exception ei_) {
                    return null;
                }
            } else {
                return null;
            }
        }
        // Cleaning and centring run only for more than one node. If they fail, the error is
        // reported and the molecule is still returned as parsed.
        if (m != null && m.getNodeCount() > 1) {
            // Also used in the error text: a dimension of 2 gives "Error in module Clean2D".
            int mi = sketchPanel.getEditor().getMolDim();
            try {
                m.clean(mi, null);
                m.valenceCheck();
                DPoint3 center = m.calcCenter();
                CTransform3D t = new CTransform3D();
                // Translating by the negated centre puts the molecule's centre at the origin.
                t.setTranslation(-center.x, -center.y, -center.z);
                m.transform(t);
            } catch (SecurityException scrty) {
                sketchPanel.getErrorDisplay().firewallError(scrty, null);
            } catch (Throwable t1) {
                sketchPanel.getErrorDisplay().error("Error in module Clean" + mi + "D", t1);
            }
        }
        return m;
    }

    /**
     * The R test is case-insensitive, but the number is cut from the original text, so "r12" gives
     * an R-group atom numbered 12. Empty text or a bare "R" returns an empty molecule rather than
     * null. An out-of-range number such as "R40000", or text like "Rx", deselects the button,
     * explains the problem in the info strip and returns null.
     */
    private Molecule rgroupButtonSelected(SketchToggleButton b, String l) {
        Molecule m = null;
        String rs = l.toUpperCase();
        if (rs.startsWith("R")) {
            rs = l.substring(1);
        }
        if (l.equals("") || rs.equals("")) {
            m = new Molecule();
            return m;
        }
        try {
            int ris = Integer.parseInt(rs);
            if (ris < 0 || ris > 32767) {
                b.setSelected(false);
                queryInfo.setText("R-group numbers go from 0 to 32767: " + l);
                return null;
            }
            MolAtom new_atom = new MolAtom(MolAtom.RGROUP);
            new_atom.setRgroup(ris);
            m = new Molecule(null, new_atom);
            String s = "R" + ris;
        } catch (NumberFormatException ri) {
            b.setSelected(false);
            queryInfo.setText("Not an R-group label: " + l);
            return m; //not found o rgroup    
        }
        return m;    
    }

    public void actionPerformed(ActionEvent ae) {
        Object a = ae.getSource();
        // Timer events come only from the "show" job; the dialog appears only if the show counter
        // is still positive.
        if (a instanceof Timer) {
            if (show > 0) {
                sketchPanel.showWindow(dialog);
                MolPanel.changeFocus(dialog);
            }
        } else if (a instanceof Component && a == querytxt) {
            // Enter re-applies the text with the currently selected type. When none is selected,
            // setCustomProperty infers the type.
            SketchToggleButton b = getSelectedButton();
            //ha rossz szerkezet volt, a setSelected(false) itt lefut!!!
            setCustomProperty(b, true); 
        } 
    }

    /**
     * Returns the first selected custom button in the order SMARTS, R-group, alias, pseudo, value,
     * or null if none is selected or the buttons are not built yet.
     */
    private SketchToggleButton getSelectedButton() {
        SketchToggleButton b = null;
        if (smartsButton != null && smartsButton.isSelected()) {
            b = smartsButton;
        } else if (rgroupButton != null && rgroupButton.isSelected()) {
            b = rgroupButton;
        } else if(aliasButton != null && aliasButton.isSelected()) {
            b = aliasButton;
        } else if(pseudoButton != null && pseudoButton.isSelected()) {
            b = pseudoButton;
        } else if(valueButton != null && valueButton.isSelected()) {
            b = valueButton;
        } 
        return b;
    }

    /** Kijelolode ablak atomjai felett esemenyre frissunk */
    public final void mouseEntered(MouseEvent me) {
        Object o = me.getSource();
        if (o instanceof SketchToggleButton) {
            SketchToggleButton b = (SketchToggleButton) o;
            elementInfo.update(b.getMol().getAtom(0).getAtno());
        }
    }
    
    /** Visszaadadja a kivalasztott atom molekulajat
    * return Molecule, null ha nincs
    */
    public final Molecule getMol() {
        Molecule m = currentmol;
        if (m == null || !m.isAtom())
            return m;
        MolAtom ma = m.getAtom(0);
        int atno = ma.getAtno();
        switch (atno) {
        case MolAtom.LIST:
        case MolAtom.NOTLIST:
            int list[] = ma.getList();
            if (list == null || list.length == 0) {
                return null;
            }
            if (list.length == 1 && ma.getAtno() == MolAtom.LIST) { m = new Molecule(null, new MolAtom(list[0])); }
            break;
        }
        return m;
    }

    /**
     * Records the text before the key acts, for the comparison in keyReleased.
     */
    public void keyPressed(KeyEvent e) {
        oldQueryString = querytxt.getText();
    }
    
    /**
     * Escape toggles the sketch panel's more-visible flag while holding its panel lock. Then, for
     * a changed Value field, the text is re-applied with the selected type. If the caret was
     * inside the text, for example after typing into the middle of "R12", it is stored first and
     * put back after setCustomProperty rewrites the field.
     */
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            synchronized (sketchPanel.getMolPanelLock()) {
                sketchPanel.setMoreVisible(!sketchPanel.isMoreVisible());
            }
        }
        if (e.getSource() == querytxt) {
            if ((oldQueryString.equals(querytxt.getText().trim()))) {
                return;
            }
            if (querytxt.getCaretPosition() != querytxt.getText().length()) {
                cursorPos = querytxt.getCaretPosition();
            }
            setCustomProperty(getSelectedButton(), true);
            oldQueryString = querytxt.getText();
            if (cursorPos!= -1) {
                querytxt.setCaretPosition(cursorPos);
                cursorPos = -1;
            }
        }
    }

    public void keyTyped(KeyEvent e) { }
    
    /**
     * Gives element buttons translucent backgrounds by position, using the row and column after
     * the block shift.
     */
    class ElementColorizer {
        int alpha = 45;
        Color c1 = new Color(0, 159, 200, alpha);
        Color c2 = new Color(255, 126, 0, alpha);
        Color c3 = new Color(255, 190, 0, alpha);
        Color c4 = new Color(0, 164, 59, alpha);
        Color c5 = new Color(190, 0, 0, alpha);

        public void colorAtomButton(AtomButton b) {
            b.setBackgroundColor(getColor(PeriodicFrame.getRow(b.getAtNo()), PeriodicFrame.getColumn(b.getAtNo())));
            b.setColorMode(2);
        } 

        /**
         * Rows above 7 get c5 at alpha 45. Otherwise columns 1 and 2 get c1, 3 to 12 get c2, 18
         * gets c4, and the rest get c3. The alpha is then replaced with r*10+35, so row 1 gets 45
         * and row 7 gets 105.
         */
        private Color getColor(int r, int c) {
            Color col = null;
            if (r > 7) {
                col = c5;
            } else {
                if (c < 3) {
                    col = c1;
                } else if (c < 13) {
                    col = c2;
                } else if (c == 18) {
                    col = c4;
                } else {
                    col = c3;
                }
                if (r <= 7) col = new Color(col.getRed(), col.getGreen(), col.getBlue(), 
                        r*10+35);
            }
            return col;
        }
    }

    /**
     * Five title/value rows. The label held in the field named symbol shows "Name (Symbol)" beside
     * "Name:", and the field named name shows the atomic number beside "Atomic number:".
     */
    class ElementInfoPanel extends JPanel {

        private JLabel symbol = new JLabel();
        private JLabel name = new JLabel();
        private JLabel mass = new JLabel();
        private JLabel electroneg = new JLabel();
        private JLabel ox = new JLabel();

        public ElementInfoPanel() {
            final ColumnSpec[] COLS = new ColumnSpec[] {
                    FormFactory.RELATED_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC,
            };
            final RowSpec[] ROWS = new RowSpec[] {
                    FormFactory.NARROW_LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.NARROW_LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.NARROW_LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.NARROW_LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.NARROW_LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC
            };
            CellConstraints cc = new CellConstraints();
            DefaultComponentFactory factory = DefaultComponentFactory.getInstance();

            this.setLayout(new FormLayout(COLS, ROWS));
            this.setBorder(new LineBorder(Color.DARK_GRAY));
            this.add(factory.createTitle("Name:"), cc.xy(2,2));
            this.add(this.symbol, cc.xy(4,2));
            this.add(factory.createTitle("Atomic number:"), cc.xy(2,4));
            this.add(this.name, cc.xy(4,4));
            this.add(factory.createTitle("Mass:"), cc.xy(2,6));
            this.add(this.mass, cc.xy(4,6));
            this.add(factory.createTitle("Electronegativity:"), cc.xy(2,8));
            this.add(this.electroneg, cc.xy(4,8));            
            this.add(factory.createTitle("Ox. state(s):"), cc.xy(2,10));
            this.add(this.ox, cc.xy(4,10));
        }

        /**
         * Ignores numbers above the element count. The stored electronegativity is divided by ten,
         * so 25 shows as "2.5". Oxidation states are joined with commas, for example "-1,1,2"; an
         * element with none shows empty text.
         */
        public void update(int atno) {
            if (atno > PeriodicSystem.getElementCount()) {
                return;
            }
            this.symbol.setText(PeriodicSystem.getName(atno) + " (" + PeriodicSystem.getSymbol(atno) + ")");
            this.name.setText("" + atno);
            this.mass.setText("" + PeriodicSystem.getMass(atno));
            this.electroneg.setText( MolAtom.electronegOf(atno)/10.0 + ""); //mert 10 szeresere allitottak! 
            String osl = "";
            int nos = MolAtom.numoxstatesOf(atno);
            if (nos != 0) {
                for (int j = 0; j < nos; ++j) {
                    int i = MolAtom.oxstateOf(atno, j);
                    if (j > 0) osl += ',';
                    osl += String.valueOf(i);
                }
            }
            this.ox.setText(osl);
        }
    }
}
