/*
 * Shows a cell's molecule as text in a format chosen from a combo box, and reads edited text back.
 * The panel sends setMolPanel and setIndex, then show with a document. show selects the format
 * that matches the molecule's input format, fills the text area and asks the panel to show the
 * window. Changing the format redraws the text, and Apply imports the text and hands the result to
 * the panel at the stored index. Close and the window's close box both call the panel's
 * closeEditSource.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The source window: the molecule of a cell as text in a chosen format. "Apply" reads the
 * edited text back into the cell.
 */
public class EditMolfileFrame extends JFrame implements CallbackIface
{
	private static final long serialVersionUID = 1L;
	/**
	 * The combo box index matches this array, and show compares the input format with each entry
	 * by prefix without stopping, so the last matching entry wins.
	 */
	private static final String[] FORMATS = {"mol", "mrv", "sdf", "smiles", "xyz"};

	private MolPanel molPanel = null;
	private int index = 0;
	private Molecule mol = null;
	private final JTextArea text = new JTextArea(24, 60);
	private final JComboBox format = new JComboBox(FORMATS);

	public EditMolfileFrame()
	{
		super("Source");
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		JPanel top = new JPanel();
		top.add(new JLabel("Format:"));
		top.add(format);
		format.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				showSource();
			}
		});
		JButton apply = new JButton("Apply");
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				apply();
			}
		});
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				molPanel.closeEditSource(EditMolfileFrame.this);
			}
		});
		JPanel bottom = new JPanel();
		bottom.add(apply);
		bottom.add(close);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		// The close box only reaches the listener below, so the panel decides what becomes of the
		// frame.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				molPanel.closeEditSource(EditMolfileFrame.this);
			}
		});
		pack();
	}

	/**
	 * Verbs: setMolPanel, setIndex (the cell), show (the document).
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("setMolPanel"))
			molPanel = (MolPanel)arg;
		else if (verb.equals("setIndex"))
			index = ((Integer)arg).intValue();
		else if (verb.equals("show")) {
			MDocument doc = (MDocument)arg;
			mol = doc.getPrimaryMolecule();
			String in = mol.getInputFormat();
			// With no input format the combo keeps its previous selection, at first "mol".
			if (in != null)
				for (int i=0; i<FORMATS.length; i++)
					if (in.toLowerCase().startsWith(FORMATS[i]))
						format.setSelectedIndex(i);
			showSource();
			molPanel.showWindow(this);
		}
		return null;
	}

	private void showSource()
	{
		// Before the first show there is no molecule, so the format listener does nothing.
		if (mol == null)
			return;
		try {
			text.setText(mol.toFormat((String)format.getSelectedItem()));
			text.setCaretPosition(0);
		} catch (RuntimeException ex) {
			// Clearing the text means Apply cannot read text from the previous format under the
			// new format name.
			text.setText("");
			molPanel.getErrorDisplay().error("Cannot show the molecule in "+format.getSelectedItem()+" format", ex);
		}
	}

	private void apply()
	{
		try {
			Molecule m = MolImporter.importMol(text.getText(), (String)format.getSelectedItem());
			// Text without coordinates, such as SMILES, gives dimension 0 and is cleaned into 2D
			// first.
			if (m.getDim() == 0)
				m.clean(2, null);
			// Storing the applied molecule makes later format changes show it and not the old one.
			mol = m;
			molPanel.updateMol(index, m);
		} catch (MolFormatException ex) {
			molPanel.getErrorDisplay().error("Cannot read the edited molecule", ex);
		}
	}
}
