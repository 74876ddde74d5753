/*
 * Lists every nucleotide of every local template as one table row: template name, symbol and
 * notation. customInit builds the dialog on its first call and refreshes the rows on every call.
 * The update button starts NucleotideTemplatesUpdater, and the request button sends a confirmed
 * registration form to NucleotideMailWorker.
 */
package com.pelletix.rtc.notation.editor.manager;

import com.pelletix.rtc.notation.NucleotideFactory;
import com.pelletix.rtc.notation.editor.data.MailInfo;
import com.pelletix.rtc.notation.editor.editor.MacromoleculeEditor;
import com.pelletix.rtc.notation.editor.worker.NucleotideMailWorker;
import com.pelletix.rtc.notation.editor.worker.NucleotideTemplatesUpdater;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

/**
 * Lists the local nucleotide templates; updates them (and the monomer cache) from the registration
 * service and mails registration requests for new nucleotides.
 */
public class NucleotideManager extends ManagerDialog {
    public NucleotideManager(MacromoleculeEditor editor) {
        super(editor, "Nucleotide Manager", "Template", "Symbol", "Notation");
    }

    public void customInit() {
        // build's result is ignored because this dialog adds nothing beyond the shared table and
        // buttons.
        build(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new NucleotideTemplatesUpdater(NucleotideManager.this).execute();
            }
        }, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The form is prefilled with empty Template, Symbol and Notation lines. A
                // cancelled form returns null and no worker starts.
                MailInfo info = RegistrationRequestForm.show(NucleotideManager.this, "Nucleotide registration request",
                        "Template: \nSymbol: \nNotation: \n");
                if (info != null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    new NucleotideMailWorker(NucleotideManager.this, info).execute();
                }
            }
        });
        refreshContent();
    }

    /** Shows the local nucleotide templates. */
    public void refreshContent() {
        // Clears the old rows so that repeated refreshes do not duplicate them. Rows follow the
        // iteration order of the template maps the factory returns.
        tableModel.setRowCount(0);
        for (Map.Entry<String, Map<String, String>> template : NucleotideFactory.getInstance().getNucleotideTemplates().entrySet()) {
            for (Map.Entry<String, String> nucleotide : template.getValue().entrySet()) {
                tableModel.addRow(new Object[] {template.getKey(), nucleotide.getKey(), nucleotide.getValue()});
            }
        }
    }
}
