/*
 * Shows a complex notation in a frame: a text field with the raw string and, below it, one titled
 * panel per polymer with one bordered label per unit. Every change, typed or loaded, goes through
 * ModelController.notationUpdated to setNotation. setNotation parses the notation before storing
 * it, so a bad notation leaves the old one in place and reaches the caller as an
 * IllegalArgumentException. updatePolymerPanels then rebuilds the panels from scratch, looking up
 * each monomer in the monomer cache and each unit in the nucleotide templates. The compound loader
 * and both managers are started from the menu as background workers.
 */
package com.pelletix.rtc.notation.editor.editor;

import com.pelletix.rtc.notation.MonomerFactory;
import com.pelletix.rtc.notation.NucleotideFactory;
import com.pelletix.rtc.notation.editor.controller.ModelController;
import com.pelletix.rtc.notation.editor.manager.MonomerManager;
import com.pelletix.rtc.notation.editor.manager.NucleotideManager;
import com.pelletix.rtc.notation.editor.worker.CompoundNotationLoader;
import com.pelletix.rtc.notation.editor.worker.MonomerManagerLauncher;
import com.pelletix.rtc.notation.editor.worker.NucleotideManagerLauncher;
import com.pelletix.rtc.notation.model.Monomer;
import com.pelletix.rtc.notation.model.MonomerCache;
import com.pelletix.rtc.notation.tools.ComplexNotationParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The macromolecule notation editor: holds the current complex notation, shows it as text and as
 * one panel per polymer (units whose monomers the local monomer cache lacks in red, nucleotides
 * that match a template by their symbol), and starts the compound loader and the managers.
 */
public class MacromoleculeEditor {
    /**
     * Owner code the text field passes, so that setNotation does not write back over the text the
     * user just typed.
     */
    public static final String NOTATION_VIEW = "NotationText";
    /**
     * Owner code handed to the compound loader. Any owner code other than NOTATION_VIEW makes
     * setNotation rewrite the text field.
     */
    public static final String COMPOUND_LOADER = "CompoundLoader";

    private final JFrame frame = new JFrame("Macromolecule Editor");
    private final JPanel content = new JPanel(new BorderLayout());
    private final JTextField notationField = new JTextField(50);
    private final JPanel polymerPanel = new JPanel();
    private final JLabel status = new JLabel(" ");
    /**
     * The last notation that passed the parser. Only setNotation changes it.
     */
    private String notation = "";
    /**
     * Created on first use by getMonomerManager and reused after that, so each editor has at most
     * one monomer manager dialog; the nucleotide manager below works the same way.
     */
    private MonomerManager monomerManager;
    private NucleotideManager nucleotideManager;

    public MacromoleculeEditor() {
        // Makes this editor the one ModelController forwards to. A second editor would replace the
        // first in that static field.
        ModelController.setEditor(this);
        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.add(new JLabel("Notation:"), BorderLayout.WEST);
        top.add(notationField, BorderLayout.CENTER);
        top.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        notationField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Enter in the field sends the trimmed text through ModelController with
                    // NOTATION_VIEW as the owner. A parse failure shows a dialog and leaves the
                    // stored notation and the panels unchanged.
                    ModelController.notationUpdated(notationField.getText().trim(), NOTATION_VIEW);
                } catch (IllegalArgumentException ex) {
                    JOptionPane.showMessageDialog(frame, ex.getMessage(), "Invalid Notation", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        // Stacks the polymer panels vertically. The holder puts them at NORTH so that they keep
        // their preferred height instead of stretching to fill the scroll pane.
        polymerPanel.setLayout(new BoxLayout(polymerPanel, BoxLayout.Y_AXIS));
        JPanel polymerHolder = new JPanel(new BorderLayout());
        polymerHolder.add(polymerPanel, BorderLayout.NORTH);
        content.add(top, BorderLayout.NORTH);
        content.add(new JScrollPane(polymerHolder), BorderLayout.CENTER);
        content.add(status, BorderLayout.SOUTH);
        frame.setContentPane(content);
        frame.setJMenuBar(createMenuBar());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(700, 450);
        // Draws the starting state, so the status line shows a polymer count as soon as the frame
        // appears.
        updatePolymerPanels();
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(item("Load Compound...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String number = JOptionPane.showInputDialog(frame, "Compound number:", "Load Compound", JOptionPane.QUESTION_MESSAGE);
                // A cancelled dialog gives null and starts nothing. An empty entry is still handed
                // to the loader.
                if (number != null) {
                    content.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    new CompoundNotationLoader(MacromoleculeEditor.this, number, COMPOUND_LOADER).execute();
                }
            }
        }));
        file.add(item("Exit", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        }));
        JMenu tools = new JMenu("Tools");
        tools.add(item("Monomer Manager...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // getMonomerManager builds the dialog on its first use here, and the launcher
                // worker then takes over.
                new MonomerManagerLauncher(getMonomerManager()).execute();
            }
        }));
        tools.add(item("Nucleotide Manager...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new NucleotideManagerLauncher(getNucleotideManager()).execute();
            }
        }));
        bar.add(file);
        bar.add(tools);
        return bar;
    }

    private static JMenuItem item(String text, ActionListener action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(action);
        return item;
    }

    public JFrame getFrame() {
        return frame;
    }

    public Component getContentComponent() {
        return content;
    }

    public String getNotation() {
        return notation;
    }

    public MonomerManager getMonomerManager() {
        if (monomerManager == null) {
            monomerManager = new MonomerManager(this);
        }
        return monomerManager;
    }

    public NucleotideManager getNucleotideManager() {
        if (nucleotideManager == null) {
            nucleotideManager = new NucleotideManager(this);
        }
        return nucleotideManager;
    }

    /** Takes a new notation (checked first); the view named by ownerCode already shows it. */
    public void setNotation(String newNotation, String ownerCode) {
        // The result is dropped; the call is there to throw on an invalid polymer or a repeated
        // polymer id before any field changes.
        ComplexNotationParser.getPolymers(newNotation);
        notation = newNotation;
        // The field is rewritten only when the change came from somewhere else, such as the
        // compound loader.
        if (!NOTATION_VIEW.equals(ownerCode)) {
            notationField.setText(newNotation);
        }
        updatePolymerPanels();
    }

    /** Rebuilds the polymer panels from the notation, the monomer cache and the nucleotide templates. */
    public void updatePolymerPanels() {
        // Starts from an empty panel each time, so polymers that were removed from the notation
        // disappear.
        polymerPanel.removeAll();
        MonomerCache cache = MonomerFactory.getInstance().getMonomerCache();
        Map<String, Map<String, String>> templates = NucleotideFactory.getInstance().getNucleotideTemplates();
        // Collects each unknown monomer once, as "TYPE id", in the order first seen. The contains
        // check keeps duplicates out at the cost of a linear search.
        List<String> unknown = new ArrayList<String>();
        Map<String, String> polymers = ComplexNotationParser.getPolymers(notation);
        for (Map.Entry<String, String> polymer : polymers.entrySet()) {
            // The type comes from the polymer id, for example RNA for RNA2, and is the first key
            // into the monomer cache.
            String type = ComplexNotationParser.getPolymerType(polymer.getKey());
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
            panel.setBorder(BorderFactory.createTitledBorder(polymer.getKey()));
            for (String unit : ComplexNotationParser.getUnits(polymer.getValue())) {
                // Shows a nucleotide symbol when the whole unit text equals a template's notation;
                // otherwise it shows the unit as written.
                JLabel label = new JLabel(nucleotideSymbol(templates, unit));
                label.setBorder(BorderFactory.createLineBorder(Color.GRAY));
                StringBuilder names = new StringBuilder();
                for (String id : ComplexNotationParser.getMonomerIds(unit)) {
                    // For example, in RNA1{R(A)P} the unit R(A)P looks up R, A and P under RNA.
                    // One miss turns the whole label red.
                    Monomer monomer = cache.getMonomer(type, id);
                    if (monomer == null) {
                        label.setForeground(Color.RED);
                        if (!unknown.contains(type + " " + id)) {
                            unknown.add(type + " " + id);
                        }
                    }
                    // The tooltip joins, with commas, each monomer's name, or its id followed by
                    // "(unknown)" when the cache lacks it.
                    names.append(names.length() > 0 ? ", " : "").append(monomer == null ? id + " (unknown)" : monomer.getName());
                }
                label.setToolTipText(names.toString());
                panel.add(label);
            }
            polymerPanel.add(panel);
        }
        // For example, two polymers with one missing RNA monomer X give "2 polymer(s); unknown
        // monomers: [RNA X]", which uses the list's own toString.
        status.setText(polymers.size() + " polymer(s)" + (unknown.isEmpty() ? "" : "; unknown monomers: " + unknown));
        // revalidate lays out the new child panels and repaint clears the old ones from the
        // screen.
        polymerPanel.revalidate();
        polymerPanel.repaint();
    }

    /**
     * Walks every template in map order and returns the key of the first nucleotide whose notation
     * equals the unit exactly. If two templates share a notation, the symbol from the earlier one
     * wins.
     */
    private static String nucleotideSymbol(Map<String, Map<String, String>> templates, String unit) {
        for (Map<String, String> template : templates.values()) {
            for (Map.Entry<String, String> nucleotide : template.entrySet()) {
                if (nucleotide.getValue().equals(unit)) {
                    return nucleotide.getKey();
                }
            }
        }
        return unit;
    }

    /** Opens the editor. */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MacromoleculeEditor editor = new MacromoleculeEditor();
                // On its own, the editor only disposes its frame on close; when started from main,
                // closing the frame ends the program.
                editor.getFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                editor.getFrame().setVisible(true);
            }
        });
    }
}
