/*
 * Refreshes both the monomer database and the nucleotide templates from remote services in one
 * background task, then updates the nucleotide manager on the event thread. The monomer cache is
 * built from XML, merged into the MonomerFactory singleton and saved before the templates are
 * requested. If the template fetch fails, the saved monomer update therefore stays in place. Only
 * the error dialog reports the failure. Any exception reaches done through get() and is shown with
 * its message and logged.
 */
package com.pelletix.rtc.notation.editor.worker;

import com.pelletix.pgrd.lmr.webservice.client.MonomerClient;
import com.pelletix.pgrd.lmr.webservice.client.NotationClient;
import com.pelletix.pgrd.lmr.webservice.client.ServiceTokenManager;
import com.pelletix.rtc.notation.MonomerFactory;
import com.pelletix.rtc.notation.NucleotideFactory;
import com.pelletix.rtc.notation.editor.manager.NucleotideManager;
import com.pelletix.rtc.notation.editor.utility.XMLConverter;
import com.pelletix.rtc.notation.model.MonomerCache;
import com.pelletix.rtc.notation.tools.NucleotideSequenceParser;

import java.awt.Cursor;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdesktop.swingworker.SwingWorker;

public class NucleotideTemplatesUpdater extends SwingWorker<Void, Void>{
	private NucleotideManager manager;
	
	public NucleotideTemplatesUpdater(NucleotideManager manager){
		this.manager = manager;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		// One token is fetched once and reused for both remote calls.
		String token = ServiceTokenManager.getInstance().getToken();
        
		// monomer DB
    	String monomerDB = MonomerClient.getMonomerDB(token, "RTC Notation");
    	// Same build, merge and save sequence as MonomerDBUpdater, so monomers referenced by newly
    	// fetched templates are already in the cache.
    	MonomerCache cache = MonomerFactory.getInstance().buildMonomerCacheFromXML(monomerDB);
    	MonomerFactory.getInstance().merge(cache);
    	MonomerFactory.getInstance().saveMonomerCache();
    	
        // nucleotide templates
    	String templatesXMl = NotationClient.getNucleotideTemplates(token);
        // The templates XML is parsed into an element and then into a raw Map. That Map replaces
        // the factory's templates wholesale before being saved.
        Map nucleotideTemplates = NucleotideSequenceParser.getNucleotideTemplates(XMLConverter.getElementFromString(templatesXMl));
        NucleotideFactory.getInstance().setNucleotideTemplates(nucleotideTemplates);
        NucleotideFactory.getInstance().saveNucleotideTemplates();
        
		return null;
	}

    @Override
    protected void done() {
    	try {
    		// Reset before get() so the cursor is restored even if either update failed.
    		manager.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        	get();
        	// Runs only after both updates succeeded, so the manager reloads from the saved
        	// templates.
        	manager.refreshContent();
        	manager.getEditor().updatePolymerPanels();
            JOptionPane.showMessageDialog(manager, 
            		"Successfully updated nucleotide templates from remote database", 
            		"Update Success", 
            		JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
        	JOptionPane.showMessageDialog(
        			this.manager, 
        			"Error updating nucleotide templates from remote database\n" + e.getMessage(),
                    "Update Failure", 
                    JOptionPane.ERROR_MESSAGE); 
            Logger.getLogger(NucleotideTemplatesUpdater.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
