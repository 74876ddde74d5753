/*
 * Shows the monomers of the monomer cache one polymer type at a time in the shared table, with a
 * combo box to switch types. customInit builds the dialog once and refreshes it on every call. The
 * update button starts MonomerDBUpdater. The request button opens RegistrationRequestForm and, if
 * the user confirms, starts MonomerMailWorker. refreshContent rebuilds both the type list and the
 * rows from the cache.
 */
package com.pelletix.rtc.notation.editor.manager;

import com.pelletix.rtc.notation.MonomerFactory;
import com.pelletix.rtc.notation.editor.data.MailInfo;
import com.pelletix.rtc.notation.editor.editor.MacromoleculeEditor;
import com.pelletix.rtc.notation.editor.worker.MonomerDBUpdater;
import com.pelletix.rtc.notation.editor.worker.MonomerMailWorker;
import com.pelletix.rtc.notation.model.Monomer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists the monomers of the local monomer cache by polymer type; updates the cache from the
 * registration service and mails registration requests for new monomers.
 */
public class MonomerManager extends ManagerDialog {
    /**
     * These types are always offered in the box, even when the cache holds no monomer of that
     * type.
     */
    private static final String[] POLYMER_TYPES = {"PEPTIDE", "RNA", "CHEM"};

    private final JComboBox<String> typeBox = new JComboBox<String>();

    public MonomerManager(MacromoleculeEditor editor) {
        super(editor, "Monomer Manager", "ID", "Name", "Structure");
    }

    public void customInit() {
        // build returns true only on its first call. The type selector and its listener are added
        // just then, so repeated calls keep one of each.
        boolean first = build(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new MonomerDBUpdater(MonomerManager.this).execute();
            }
        }, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The form is prefilled with the selected type and empty lines for the user to
                // complete. A cancelled form gives null and nothing is sent.
                MailInfo info = RegistrationRequestForm.show(MonomerManager.this, "Monomer registration request",
                        "Polymer type: " + getPolymerType() + "\nMonomer id: \nName: \nStructure (SMILES): \n");
                if (info != null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    new MonomerMailWorker(MonomerManager.this, info).execute();
                }
            }
        });
        if (first) {
            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
            top.add(new JLabel("Polymer type:"));
            top.add(typeBox);
            typeBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Events that arrive with no selected item are skipped.
                    if (typeBox.getSelectedItem() != null) {
                        showMonomers(getPolymerType());
                    }
                }
            });
            getContentPane().add(top, BorderLayout.NORTH);
        }
        // The first opening shows PEPTIDE; later openings keep the type the user last chose.
        refreshContent(typeBox.getSelectedItem() == null ? POLYMER_TYPES[0] : getPolymerType());
    }

    public String getPolymerType() {
        return (String) typeBox.getSelectedItem();
    }

    /** Reloads the polymer types and shows the monomers of the given type. */
    public void refreshContent(String polymerType) {
        // The TreeSet merges the cache's types with the fixed three and sorts them, for example
        // CHEM, PEPTIDE, RNA. A type found only in the cache also appears.
        TreeSet<String> types = new TreeSet<String>(MonomerFactory.getInstance().getMonomerCache().getPolymerTypes());
        for (String type : POLYMER_TYPES) {
            types.add(type);
        }
        typeBox.setModel(new DefaultComboBoxModel<String>(types.toArray(new String[0])));
        // A new DefaultComboBoxModel selects its first entry, so the requested type is selected
        // again here.
        typeBox.setSelectedItem(polymerType);
        showMonomers(polymerType);
    }

    private void showMonomers(String polymerType) {
        // Clears the old rows first. A type the cache does not know gives an empty map and
        // therefore an empty table.
        tableModel.setRowCount(0);
        for (Monomer monomer : MonomerFactory.getInstance().getMonomerCache().getMonomers(polymerType).values()) {
            tableModel.addRow(new Object[] {monomer.getId(), monomer.getName(), monomer.getSmiles()});
        }
    }
}
