package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A window showing molecules in a viewer panel, from which one can be chosen: the chosen
 * molecule replaces the source cell of the parent panel (e.g. a conformer of its molecule).
 */
public class MolsFrame extends JDialog implements CallbackIface
{
	private static final long serialVersionUID = 1L;

	private MolPanel parent = null;
	private int sourceCell = 0;
	private ViewPanel viewPanel = null;
	private final JButton select = new JButton();

	public MolsFrame(Dialog owner)
	{
		super(owner);
	}

	public MolsFrame(Frame owner)
	{
		super(owner);
	}

	/**
	 * Verbs: setTitle, setSelectButton (its label; without it there is no Select button), setParent (the panel to update), setSourceCell
	 * (Integer), setViewPanel, build, show.
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("setTitle"))
			setTitle((String)arg);
		else if (verb.equals("setSelectButton"))
			select.setText((String)arg);
		else if (verb.equals("setParent"))
			parent = (MolPanel)arg;
		else if (verb.equals("setSourceCell"))
			sourceCell = ((Integer)arg).intValue();
		else if (verb.equals("setViewPanel"))
			viewPanel = (ViewPanel)arg;
		else if (verb.equals("build"))
			build();
		else if (verb.equals("show")) {
			if (parent != null)
				parent.showWindow(this);
			else
				setVisible(true);
		}
		return null;
	}

	private void build()
	{
		select.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				select();
			}
		});
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		JPanel buttons = new JPanel();
		if (select.getText().length() > 0)
			buttons.add(select);
		buttons.add(close);
		getContentPane().add(viewPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Puts a copy of the chosen molecule (the first if none is chosen) in the parent's cell.
	 */
	void select()
	{
		int i = Math.max(0, viewPanel.getSelectedIndex());
		Molecule m = viewPanel.getM(i);
		if (m != null && parent != null) {
			Molecule copy = m.cloneMolecule();
			parent.updateMol(sourceCell, copy);
			parent.updateConformerGrinvCC(copy);
		}
		close();
	}

	private void close()
	{
		if (parent != null)
			parent.unregWindow(this);
		else
			dispose();
	}
}
