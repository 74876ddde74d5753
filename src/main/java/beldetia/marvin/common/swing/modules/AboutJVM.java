package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows the Java environment the program runs in.
 */
public class AboutJVM implements CallbackIface
{
	/**
	 * Verb: show (the parent component).
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("show"))
			JOptionPane.showMessageDialog((Component)arg, getText(), "About Java", JOptionPane.INFORMATION_MESSAGE);
		return null;
	}

	/**
	 * @return the Java version, vendor, virtual machine, operating system and memory
	 */
	static String getText()
	{
		Runtime rt = Runtime.getRuntime();
		return "Java "+System.getProperty("java.version")+" ("+System.getProperty("java.vendor")+")\n"+
			System.getProperty("java.vm.name")+" "+System.getProperty("java.vm.version")+"\n"+
			System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch")+"\n"+
			"Memory: "+(rt.totalMemory()-rt.freeMemory())/1048576+" MB used of "+rt.maxMemory()/1048576+" MB";
	}
}
