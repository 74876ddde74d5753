package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Help contents in a JavaHelp window, if the panel's help set is present.
 */
public class JavaHelp implements CallbackIface
{
	private MolPanel molPanel = null;
	private JDialog dialog = null;

	/**
	 * Verbs: setMolPanel, doJavaHelp (builds the window), getHelpDialog (the window, or
	 * <code>null</code> if there is no help set).
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("setMolPanel"))
			molPanel = (MolPanel)arg;
		else if (verb.equals("doJavaHelp"))
			doJavaHelp();
		else if (verb.equals("getHelpDialog"))
			return dialog;
		return null;
	}

	private void doJavaHelp()
	{
		String loc = molPanel.getHelpSetLocation();
		URL url = loc == null ? null : getClass().getResource("/"+loc);
		if (url == null)
			return;
		try {
			HelpSet hs = new HelpSet(getClass().getClassLoader(), url);
			java.awt.Window w = SwingUtilities.getWindowAncestor(molPanel);
			dialog = new JDialog(w instanceof java.awt.Frame ? (java.awt.Frame)w : null, hs.getTitle());
			JHelp jh = new JHelp(hs);
			jh.setPreferredSize(new Dimension(700, 500));
			dialog.getContentPane().add(jh);
			dialog.pack();
		} catch (Exception ex) {
			molPanel.getErrorDisplay().error("Cannot open the help set "+loc, ex);
			dialog = null;
		}
	}
}
