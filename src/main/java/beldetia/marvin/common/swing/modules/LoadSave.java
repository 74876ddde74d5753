/*
 * Opens and saves a panel's molecule files, remembering the last file or directory as the
 * chooser's starting point. setCommand passes file, format, command and molecule. "open" asks for
 * a file if none is given and starts the panel's loader; any other command saves. Saving picks the
 * target, takes the format from the extension when none is given, and writes MRV through an export
 * module with the panel's GUI settings or other formats through an exporter. The save runs on a
 * new thread unless setInNewThread turned that off.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;

/**
 * Opening and saving molecule files for a panel: the file chooser and the writing.
 * The command array of "setCommand" is indexed by MolPanel.LS_FILE, LS_FMT, LS_CMD, LS_MOL and
 * LS_MOLCOUNT; the commands are "open", "save" and "saveAs".
 */
public class LoadSave implements CallbackIface
{
	private MolPanel molPanel = null;
	private File file = null;
	/**
	 * By default the save runs on a thread of its own.
	 */
	private boolean inNewThread = true;
	private JFileChooser chooser = null;

	/**
	 * Verbs: setMolPanel, setFile, getFile, setInNewThread (Boolean), setCommand (Object[5]).
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("setMolPanel"))
			molPanel = (MolPanel)arg;
		else if (verb.equals("setFile"))
			file = (File)arg;
		else if (verb.equals("getFile"))
			return file;
		else if (verb.equals("setInNewThread"))
			inNewThread = ((Boolean)arg).booleanValue();
		else if (verb.equals("setCommand"))
			command((Object[])arg);
		return null;
	}

	private JFileChooser getChooser()
	{
		if (chooser == null)
			chooser = new JFileChooser();
		// A remembered directory becomes the chooser's current directory; a remembered file is
		// preselected.
		if (file != null) {
			if (file.isDirectory())
				chooser.setCurrentDirectory(file);
			else
				chooser.setSelectedFile(file);
		}
		return chooser;
	}

	private void command(Object[] a)
	{
		File f = (File)a[MolPanel.LS_FILE];
		String fmt = (String)a[MolPanel.LS_FMT];
		String cmd = (String)a[MolPanel.LS_CMD];
		final Molecule mol = (Molecule)a[MolPanel.LS_MOL];
		if (cmd.equals("open")) {
			if (f == null) {
				if (getChooser().showOpenDialog(molPanel) != JFileChooser.APPROVE_OPTION)
					return;
				f = chooser.getSelectedFile();
			}
			file = f;
			molPanel.startLoader(f.getPath(), fmt, 0, false);
			return;
		}
		if (mol == null) {
			molPanel.getErrorDisplay().warning("Save", "No molecule to save.");
			return;
		}
		// The chooser opens when the command brings no file and either it is "saveAs", no file is
		// remembered, or the remembered one is a directory; otherwise the remembered file is
		// overwritten.
		if (f == null && (cmd.equals("saveAs") || file == null || file.isDirectory())) {
			if (getChooser().showSaveDialog(molPanel) != JFileChooser.APPROVE_OPTION)
				return;
			f = chooser.getSelectedFile();
		} else if (f == null)
			f = file;
		final File out = f;
		// An explicit format wins; otherwise "x.smi" gives "smiles".
		final String format = fmt != null ? fmt : formatOf(f.getName());
		Runnable r = new Runnable() {
			public void run()
			{
				molPanel.beginHourglass();
				try {
					if (format.startsWith("mrv"))
						writeMrv(out, format, mol);
					else
						write(out, format, new Molecule[] {mol});
					// The remembered file changes only after a successful write, and the panel is
					// then told through setFileFromLoadSave.
					file = out;
					molPanel.callback("setFileFromLoadSave", null);
				} catch (Exception ex) {
					molPanel.getErrorDisplay().error("Cannot save "+out, ex);
				} finally {
					// In finally, so the hourglass ends on failure too.
					molPanel.endHourglass();
				}
			}
		};
		if (inNewThread)
			new Thread(r, "save "+f.getName()).start();
		else
			r.run();
	}

	/**
	 * @return the format named by the file extension, "mrv" if there is none
	 */
	static String formatOf(String name)
	{
		// Examples: "a.SD" gives "sdf", "a.b.cml" gives "cml", and both "notes" (no dot) and "x."
		// (empty extension) give "mrv".
		int i = name.lastIndexOf('.');
		String ext = i < 0 ? "" : name.substring(i+1).toLowerCase();
		if (ext.equals("sd"))
			return "sdf";
		if (ext.equals("mdl"))
			return "mol";
		if (ext.equals("smi"))
			return "smiles";
		return ext.length() == 0 ? "mrv" : ext;
	}

	/**
	 * Writes MRV with the panel's display settings as document GUI properties, if the user
	 * settings ask for that.
	 */
	private void writeMrv(File f, String format, Molecule mol) throws Exception
	{
		MolExportModule m = MFileFormatUtil.createExportModule(format);
		// Called before open, so whatever it stores is in place before any output is produced.
		molPanel.storeGlobalGUIProperties(m);
		OutputStream os = new FileOutputStream(f);
		try {
			put(os, m.open(format));
			put(os, m.convert(mol));
			put(os, m.close());
		} finally {
			os.close();
		}
	}

	private static void put(OutputStream os, Object o) throws java.io.IOException
	{
		// Byte arrays are written as they are, other objects as UTF-8 text, and null results are
		// skipped.
		if (o instanceof byte[])
			os.write((byte[])o);
		else if (o != null)
			os.write(o.toString().getBytes("UTF-8"));
	}

	static void write(File f, String format, Molecule[] mols) throws Exception
	{
		OutputStream os = new FileOutputStream(f);
		try {
			MolExporter ex = new MolExporter(os, format);
			// Null entries are skipped; the exporter is closed before the stream, and the stream
			// closes even when writing throws.
			for (int i=0; i<mols.length; i++)
				if (mols[i] != null)
					ex.write(mols[i]);
			ex.close();
		} finally {
			os.close();
		}
	}
}
