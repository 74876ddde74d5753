/*
 * Runs the user role configuration off the event thread. Back on the event thread, it opens the
 * monomer manager only if ServiceTokenManager reports itself initialized afterwards. done
 * separates three outcomes. If initialized, the manager is set up, the polymer panels are
 * refreshed and the manager is shown. If neither initialized nor cancelled, an authentication
 * warning appears. If cancelled, nothing is shown.
 */
package com.pelletix.rtc.notation.editor.worker;

import com.pelletix.pgrd.lmr.webservice.client.ServiceTokenManager;
import com.pelletix.rtc.notation.editor.manager.MonomerManager;
import com.pelletix.rtc.notation.editor.utility.UserRoleConfig;

import java.awt.Cursor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdesktop.swingworker.SwingWorker;

public class MonomerManagerLauncher extends SwingWorker<Void, Void> {
    private MonomerManager manager;

    public MonomerManagerLauncher(MonomerManager manager){
        this.manager = manager;
    }

    @Override
    protected Void doInBackground() throws Exception {
    	// The token manager state that done inspects is read only after this call has finished.
    	UserRoleConfig.config(); // init user role
        return null;
    }

    @Override
    protected void done() {
    	// Placed outside the try so the frame's cursor is reset on every path, including
    	// exceptions.
    	manager.getEditor().getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    	try{
    		get();
    		if(ServiceTokenManager.getInstance().isInitialized()){ // successfully initialized
    			manager.customInit();
            	manager.getEditor().updatePolymerPanels();
            	manager.setVisible(true);
            } else if (!ServiceTokenManager.getInstance().isCancelled()) { // not cancelled by user
            	JOptionPane.showMessageDialog(manager.getEditor().getFrame(), 
            	        "Unable to authenticate your NT credentials", "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }catch (Exception e){
            Logger.getLogger(MonomerManagerLauncher.class.getName()).log(Level.SEVERE, null, e);
            // An exception shows the warning under the same condition as the normal path, so a
            // cancellation stays silent even when the configuration threw.
            if(!ServiceTokenManager.getInstance().isInitialized() && !ServiceTokenManager.getInstance().isCancelled()){
            	JOptionPane.showMessageDialog(manager.getEditor().getFrame(), 
            	        "Unable to authenticate your NT credentials", "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}
