package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Saves all molecules of a panel into one file (SDF, SMILES, MRV, ... by the extension).
 */
public class MultiMoleculeSave implements CallbackIface
{
	private MolPanel molPanel = null;
	private File file = null;

	/**
	 * Verbs: setMolPanel, setFile, setMols (asks for the file and writes them).
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("setMolPanel"))
			molPanel = (MolPanel)arg;
		else if (verb.equals("setFile"))
			file = (File)arg;
		else if (verb.equals("setMols"))
			save((Molecule[])arg);
		return null;
	}

	private void save(Molecule[] mols)
	{
		JFileChooser fc = new JFileChooser(file);
		fc.setDialogTitle("Save "+mols.length+" molecules");
		if (fc.showSaveDialog(molPanel) != JFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		String fmt = LoadSave.formatOf(f.getName());
		if (fmt.equals("mol"))
			fmt = "sdf";
		molPanel.beginHourglass();
		try {
			LoadSave.write(f, fmt, mols);
			file = f.getParentFile();
		} catch (Exception ex) {
			molPanel.getErrorDisplay().error("Cannot save "+f, ex);
		} finally {
			molPanel.endHourglass();
		}
	}
}
