/*
 * Downloads the monomer database in the background, merges it into the MonomerFactory singleton's
 * cache and saves that cache, then refreshes the monomer manager on the event thread. The steps in
 * doInBackground run in a fixed order: build a MonomerCache from the XML, merge it, save it. An
 * exception at any step skips the remaining steps and reaches done through get(), which reports it
 * in an error dialog with its message and logs it.
 */
package com.pelletix.rtc.notation.editor.worker;

import com.pelletix.pgrd.lmr.webservice.client.MonomerClient;
import com.pelletix.pgrd.lmr.webservice.client.ServiceTokenManager;
import com.pelletix.rtc.notation.MonomerFactory;
import com.pelletix.rtc.notation.editor.manager.MonomerManager;
import com.pelletix.rtc.notation.model.MonomerCache;

import java.awt.Cursor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdesktop.swingworker.SwingWorker;

public class MonomerDBUpdater extends SwingWorker<Void, Void>{
	private MonomerManager manager;
	
	public MonomerDBUpdater(MonomerManager manager){
		this.manager = manager;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		// Uses the current token directly, without the initialization check that
		// CompoundNotationLoader performs.
		String monomerDB = MonomerClient.getMonomerDB(ServiceTokenManager.getInstance().getToken(), "RTC Notation");
		MonomerCache cache = MonomerFactory.getInstance().buildMonomerCacheFromXML(monomerDB);
		MonomerFactory.getInstance().merge(cache);
		MonomerFactory.getInstance().saveMonomerCache();
		return null;
	}

    @Override
    protected void done() {
    	try {
    		// Reset first so the cursor is restored on both the success and the failure path.
    		manager.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        	get();
        	// Reached only when get() did not throw, so the view reloads from the merged cache
        	// while keeping the polymer type currently shown.
        	manager.refreshContent(manager.getPolymerType());
        	manager.getEditor().updatePolymerPanels();
            JOptionPane.showMessageDialog(
            		manager, 
            		"Successfully updated monomer DB from remote database", 
            		"Update Success", 
            		JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
        	JOptionPane.showMessageDialog(
        			this.manager, 
        			"Error updating monomer DB from remote database\n" + e.getMessage(),
                    "Update Failure", 
                    JOptionPane.ERROR_MESSAGE); 
            Logger.getLogger(MonomerDBUpdater.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
