/*
 * Sends a nucleotide registration request as a plain-text mail built from a MailInfo, doing the
 * send on a worker thread. The outcome is reported in a dialog over the nucleotide manager. done
 * runs on the event thread once sendMail has returned or thrown. get() rethrows any failure, whose
 * message is shown and then logged.
 */
package com.pelletix.rtc.notation.editor.worker;

import com.pelletix.pgrd.lmr.webservice.client.ServiceTokenManager;
import com.pelletix.ri.rtc.util.MailClient;
import com.pelletix.rtc.notation.editor.data.MailInfo;
import com.pelletix.rtc.notation.editor.manager.NucleotideManager;

import java.awt.Cursor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jdesktop.swingworker.SwingWorker;

public class NucleotideMailWorker extends SwingWorker<Void, Void>{
	private NucleotideManager manager;
	private MailInfo mailInfo;
	
	public NucleotideMailWorker(NucleotideManager manager, MailInfo mailInfo){
		this.manager = manager;
		this.mailInfo = mailInfo;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		MailClient mailClient = new MailClient(mailInfo.getFrom(), mailInfo.getTo(), mailInfo.getCc(), mailInfo.getSubject(), "text/plain", mailInfo.getMessage());
		mailClient.sendMail();
		return null;
	}

    @Override
    protected void done() {
    	try {
    		// Reset before get() so the cursor is restored even when sending failed.
    		manager.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        	get();
        	// After a successful send, the first CC address is stored on ServiceTokenManager; an
        	// empty CC array skips this.
        	if (mailInfo.getCc().length > 0) ServiceTokenManager.getInstance().setEmail(mailInfo.getCc()[0]);
            JOptionPane.showMessageDialog(manager, 
            		"Successfully sent nucleotide registration request to administrators", 
            		"Nucleotide Request Success", 
            		JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(manager, 
            		"Error sending nucleotide registration request to administrators\n" + e.getMessage(),
                    "Nucleotide Request Failure", 
                    JOptionPane.ERROR_MESSAGE); 
            Logger.getLogger(NucleotideMailWorker.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
