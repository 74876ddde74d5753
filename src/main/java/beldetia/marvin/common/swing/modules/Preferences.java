/*
 * A modal preferences dialog for a panel's background, implicit hydrogen level, color scheme,
 * rendering style and bond spacing. show loads the panel's current values into controls and blocks
 * at setVisible until the dialog is disposed or closed. It then calls the panel's
 * closePreferences, whichever way the dialog ended. OK passes the chosen values to apply; Cancel
 * discards them.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The preferences dialog of a panel: default background, implicit hydrogens, color scheme,
 * rendering style and bond spacing. OK applies them to the panel and to the user settings.
 */
public class Preferences implements CallbackIface, DispOptConsts
{
	private MolPanel molPanel = null;

	/**
	 * Verbs: setMolPanel, show.
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("setMolPanel"))
			molPanel = (MolPanel)arg;
		else if (verb.equals("show"))
			show();
		return null;
	}

	private void show()
	{
		final MolPanel mp = molPanel;
		Window w = SwingUtilities.getWindowAncestor(mp);
		// Modal, so setVisible blocks until the dialog closes; the owner is the panel's frame if
		// it sits in one, otherwise none.
		final JDialog d = new JDialog(w instanceof Frame ? (Frame)w : null, "Preferences", true);
		// A one-element array lets the final listener below replace the chosen color.
		final Color[] bg = {mp.getMolbg()};
		final JButton bgButton = new JButton("  ");
		bgButton.setBackground(bg[0]);
		bgButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// A null result from the chooser keeps the previous color.
				Color c = mp.showBackgroundColorChooserDialog(d, bg[0]);
				if (c != null)
					bgButton.setBackground(bg[0] = c);
			}
		});
		final JComboBox implicitH = new JComboBox(IMPLICITH_LEVELS);
		implicitH.setSelectedItem(mp.getImplicitH());
		// The combo shows display names, while COLOR_SCHEMES keeps the values at the same index,
		// so OK maps the selection back by index.
		String[] schemeNames = new String[COLOR_SCHEMES.length];
		for (int i=0; i<schemeNames.length; i++)
			schemeNames[i] = DispOptsActions.getColorSchemeName(COLOR_SCHEMES[i]);
		final JComboBox scheme = new JComboBox(schemeNames);
		// If the panel's scheme is not in the list, the first entry stays selected.
		for (int i=0; i<COLOR_SCHEMES.length; i++)
			if (COLOR_SCHEMES[i].equals(mp.getColorScheme()))
				scheme.setSelectedIndex(i);
		final JComboBox rendering = new JComboBox(RENDERING_STYLES);
		rendering.setSelectedItem(mp.getRendering());
		// Range 0.05 to 1.0 in steps of 0.01; SpinnerNumberModel throws IllegalArgumentException
		// if the panel's current spacing lies outside that range.
		final SpinnerNumberModel spacing = new SpinnerNumberModel(mp.getBondSpacing(), 0.05, 1.0, 0.01);

		// Two columns of label and control, with as many rows as are added.
		JPanel p = new JPanel(new GridLayout(0, 2, 8, 6));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		p.add(new JLabel("Background:"));
		p.add(bgButton);
		p.add(new JLabel("Implicit hydrogens:"));
		p.add(implicitH);
		p.add(new JLabel("Color scheme:"));
		p.add(scheme);
		p.add(new JLabel("Rendering:"));
		p.add(rendering);
		p.add(new JLabel("Bond spacing:"));
		p.add(new JSpinner(spacing));

		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				apply(bg[0], (String)implicitH.getSelectedItem(), COLOR_SCHEMES[scheme.getSelectedIndex()],
					  (String)rendering.getSelectedItem(), spacing.getNumber().doubleValue());
				d.dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				d.dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		d.getContentPane().add(p, BorderLayout.CENTER);
		d.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		d.getRootPane().setDefaultButton(ok);
		d.pack();
		d.setLocationRelativeTo(mp);
		d.setVisible(true);
		// Reached only after the dialog is gone, for OK, Cancel and the close box alike.
		mp.closePreferences(this);
	}

	/**
	 * Sets the values on the panel and as its defaults.
	 */
	void apply(Color bg, String implicitH, String scheme, String rendering, double spacing)
	{
		MolPanel mp = molPanel;
		// The background goes through doBg only.
		mp.doBg(bg);
		// Implicit hydrogens, color scheme and rendering are each stored as the default and then
		// set as the current value.
		mp.setDefaultImplicitH(implicitH);
		mp.setImplicitH(implicitH);
		mp.setDefaultColorScheme(scheme);
		mp.setColorScheme(scheme);
		mp.setDefaultRendering(rendering);
		mp.setRendering(rendering);
		// Bond spacing is set only as the current value, with no default call.
		mp.setBondSpacing(spacing);
	}
}
