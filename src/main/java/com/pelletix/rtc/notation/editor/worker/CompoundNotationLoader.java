/*
 * Fetches the text notation for one compound number off the Swing event thread and merges it into
 * the notation already open in the editor. doInBackground makes sure the shared
 * ServiceTokenManager singleton is initialized, then passes its token and the formatted compound
 * number to NotationClient. done runs back on the event thread, restores the cursor and hands the
 * result to ModelController together with the owner code. A null or blank reply produces a warning
 * instead of an update. Any exception thrown by the fetch is rethrown by get() and ends in an
 * error dialog plus a log entry.
 */
package com.pelletix.rtc.notation.editor.worker;

import com.pelletix.dtc.utils.cnf.CNFHelper;
import com.pelletix.pgrd.lmr.webservice.client.NotationClient;
import com.pelletix.pgrd.lmr.webservice.client.ServiceTokenManager;
import com.pelletix.rtc.notation.editor.controller.ModelController;
import com.pelletix.rtc.notation.editor.editor.MacromoleculeEditor;
import com.pelletix.rtc.notation.tools.ComplexNotationParser;

import java.awt.Cursor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdesktop.swingworker.SwingWorker;

public class CompoundNotationLoader extends SwingWorker<String, Void> {
    private MacromoleculeEditor editor;
    private String compoundNumber;
    /**
     * Owner code passed unchanged to ModelController.notationUpdated along with the new notation.
     */
    private String _ownerCode;
    
    public CompoundNotationLoader(MacromoleculeEditor editor, String compoundNumber, String ownerCode){
        this.editor = editor;
        this.compoundNumber = compoundNumber;
        _ownerCode = ownerCode;
    }
    
    @Override
    protected String doInBackground() throws Exception {
        // Initialization is done lazily here, on the worker thread, so the first load can trigger
        // it without blocking the UI.
        if(!ServiceTokenManager.getInstance().isInitialized()){
            ServiceTokenManager.getInstance().initialize();
        }
        return NotationClient.getTextNotation(ServiceTokenManager.getInstance().getToken(), "RTC Notation", CNFHelper.formatCompoundNumber(compoundNumber));
    }

    
    @Override
    protected void done() {
        try {
            // The cursor is reset before get() so that it is restored even when the background
            // call failed.
            editor.getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            String notation = get();
            // Null and whitespace-only results are handled alike: a reply of "  " trims to length
            // 0, shows the warning and leaves the editor's notation unchanged.
            if(null == notation || notation.trim().length() == 0){
                JOptionPane.showMessageDialog(editor.getFrame(), "No structure found for compound " + compoundNumber, "Compound loading warning", JOptionPane.WARNING_MESSAGE);
            } else {                
                String originalNotation = editor.getNotation();
                String updatedNotation = null;
                // When the editor already holds notation, the fetched structure is combined with
                // it rather than replacing it; a blank existing notation is ignored and the
                // fetched one is used as is.
                if(null != originalNotation && originalNotation.trim().length() > 0){ // there is existing notation
                    updatedNotation = ComplexNotationParser.getCombinedComlexNotation(originalNotation, notation);
                } else {
                    updatedNotation = notation;
                }               
                ModelController.notationUpdated(updatedNotation, _ownerCode);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(editor.getFrame(), e.getMessage(), "Erroring Loading Compound Number", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(CompoundNotationLoader.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
