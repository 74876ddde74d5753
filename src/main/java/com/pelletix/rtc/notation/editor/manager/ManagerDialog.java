/*
 * Base dialog for the monomer and nucleotide managers. It is a non-modal dialog owned by the
 * editor's frame and holds a table whose cells cannot be edited. Subclasses fill tableModel and
 * call build with their two button actions. Only the first call lays anything out; later calls
 * return false, so a subclass can reopen its dialog and only refresh the rows.
 */
package com.pelletix.rtc.notation.editor.manager;

import com.pelletix.rtc.notation.editor.editor.MacromoleculeEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * What both managers show: a read-only list, an update button and a registration request button.
 */
abstract class ManagerDialog extends JDialog {
    private final MacromoleculeEditor editor;
    protected final DefaultTableModel tableModel;
    private boolean built;

    ManagerDialog(MacromoleculeEditor editor, String title, String... columns) {
        // Passing false makes the dialog non-modal, so the editor stays usable while a manager is
        // open.
        super(editor.getFrame(), title, false);
        this.editor = editor;
        // Overriding isCellEditable stops the JTable from starting cell edits; rows change only
        // through the model.
        tableModel = new DefaultTableModel(columns, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    public MacromoleculeEditor getEditor() {
        return editor;
    }

    /** Lays out the list and the buttons the first time; gives whether it did. */
    protected boolean build(ActionListener update, ActionListener request) {
        // The built flag lets callers run build on every opening without adding a second copy of
        // the table and buttons.
        if (built) {
            return false;
        }
        built = true;
        JButton updateButton = new JButton("Update from Database");
        updateButton.addActionListener(update);
        JButton requestButton = new JButton("Request Registration...");
        requestButton.addActionListener(request);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(updateButton);
        buttons.add(requestButton);
        getContentPane().add(new JScrollPane(new JTable(tableModel)), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(600, 400);
        setLocationRelativeTo(editor.getFrame());
        return true;
    }
}
