package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * A molecule on the clipboard, as text in a molecule format (MRV unless another is asked for),
 * and reading a molecule back from the clipboard.
 */
public class MolSelection implements Transferable, CallbackIface
{
	private static final DataFlavor[] FLAVORS = {DataFlavor.stringFlavor};

	protected Molecule mol = null;
	protected String format = "mrv";
	private String text = null;

	public MolSelection()
	{
	}

	public MolSelection(Molecule mol)
	{
		this.mol = mol;
	}

	/**
	 * Verbs: init (<code>Object[]{mol, Integer debug, MolPanel, MolPainter}</code>), copy
	 * (<code>Object[]{mol, debug, panel, painter, format}</code>: puts the molecule on the panel's
	 * clipboard), paste (<code>Object[]{debug, panel}</code>: the clipboard's molecule or
	 * <code>null</code>).
	 */
	public Object callback(String verb, Object arg)
	{
		Object[] a = (Object[])arg;
		if (verb.equals("init"))
			mol = (Molecule)a[0];
		else if (verb.equals("copy")) {
			mol = (Molecule)a[0];
			text = null;
			if (a.length > 4 && a[4] != null)
				format = (String)a[4];
			MolPanel mp = (MolPanel)a[2];
			mp.getMClipboard().setContents(this, mp);
		} else if (verb.equals("paste")) {
			MolPanel mp = (MolPanel)a[1];
			Clipboard cb = mp.getMClipboard();
			return moleculeFromTransferable(cb.getContents(this), ((Integer)a[0]).intValue(), mp);
		}
		return null;
	}

	/**
	 * @return the text put on the clipboard
	 */
	protected String getText()
	{
		if (text == null)
			text = mol.toFormat(format);
		return text;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return (DataFlavor[])FLAVORS.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor f)
	{
		return DataFlavor.stringFlavor.equals(f);
	}

	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException
	{
		if (!isDataFlavorSupported(f))
			throw new UnsupportedFlavorException(f);
		return getText();
	}

	/**
	 * Reads a molecule from a structure flavour or the text of a transferable; molecules without coordinates are
	 * cleaned in 2D.
	 *
	 * @return the molecule, <code>null</code> if there is none (an unreadable text is reported)
	 */
	public static Molecule moleculeFromTransferable(Transferable t, int debug, MolPanel mp)
	{
		DataFlavor f = DataFlavor.stringFlavor;
		for (DataFlavor g : t == null ? new DataFlavor[0] : t.getTransferDataFlavors())
			if (g.getPrimaryType().equals("chemical") && g.getRepresentationClass() == String.class) {
				f = g; // a structure flavour (MRV, molfile) before plain text
				break;
			}
		if (t == null || !t.isDataFlavorSupported(f))
			return null;
		String s;
		try {
			s = (String)t.getTransferData(f);
		} catch (Exception ex) {
			if (debug > 0)
				ex.printStackTrace();
			return null;
		}
		if (s == null || s.trim().length() == 0)
			return null;
		try {
			Molecule m = MolImporter.importMol(s.trim().indexOf('\n') < 0 ? s.trim() : s);
			if (m.getDim() == 0)
				m.clean(2, null);
			return m;
		} catch (MolFormatException ex) {
			if (mp != null)
				mp.getErrorDisplay().error("The clipboard does not hold a molecule", ex);
			return null;
		}
	}
}
