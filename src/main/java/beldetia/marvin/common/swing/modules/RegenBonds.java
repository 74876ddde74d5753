package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Regenerates the bonds of a panel's molecules from the atom distances: two atoms are bonded
 * if they are closer than the sum of their covalent radii times the bond fudge factor, and an
 * atom gets at most its maximum number of bonds (the nearest neighbours first).
 */
public class RegenBonds implements CallbackIface
{
	/** Covalent radii (Angstrom) by atomic number; 0 = not listed. */
	private static final double[] RCOV = new double[120];

	static {
		double[][] r = {{1, 0.31}, {5, 0.84}, {6, 0.76}, {7, 0.71}, {8, 0.66}, {9, 0.57}, {11, 1.66},
			{12, 1.41}, {14, 1.11}, {15, 1.07}, {16, 1.05}, {17, 1.02}, {19, 2.03}, {20, 1.76},
			{26, 1.32}, {29, 1.32}, {30, 1.22}, {34, 1.20}, {35, 1.20}, {53, 1.39}};
		for (int i=0; i<r.length; i++)
			RCOV[(int)r[i][0]] = r[i][1];
	}

	private double bondFudge = 1.12;
	private boolean guessBonds = false;
	private int[] maxBonds = null;

	/**
	 * Verbs: show (<code>Object[]{MolPanel, Integer type, Double fudge, Boolean guess, int[] maxBonds}</code>:
	 * asks for the settings and regenerates the bonds of all cells), getBondFudge, getGuessBonds,
	 * getMaxBonds.
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("show")) {
			Object[] a = (Object[])arg;
			bondFudge = ((Double)a[2]).doubleValue();
			guessBonds = ((Boolean)a[3]).booleanValue();
			maxBonds = (int[])a[4];
			show((MolPanel)a[0]);
		} else if (verb.equals("getBondFudge"))
			return Double.valueOf(bondFudge);
		else if (verb.equals("getGuessBonds"))
			return Boolean.valueOf(guessBonds);
		else if (verb.equals("getMaxBonds"))
			return maxBonds;
		return null;
	}

	private void show(MolPanel mp)
	{
		SpinnerNumberModel fm = new SpinnerNumberModel(bondFudge, 0.5, 2.0, 0.01);
		JCheckBox guess = new JCheckBox("Guess multiple bonds from the lengths", guessBonds);
		JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
		p.add(new JLabel("Bond if distance < fudge factor x (sum of covalent radii)"));
		JPanel fp = new JPanel();
		fp.add(new JLabel("Fudge factor:"));
		fp.add(new JSpinner(fm));
		p.add(fp);
		p.add(guess);
		Window w = SwingUtilities.getWindowAncestor(mp);
		if (JOptionPane.showConfirmDialog(w instanceof Frame ? w : mp, p, "Regenerate Bonds",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		bondFudge = fm.getNumber().doubleValue();
		guessBonds = guess.isSelected();
		for (int i=0; i<mp.getMolCount(); i++) {
			MDocument doc = mp.getDocument(i);
			Molecule m = doc == null ? null : doc.getPrimaryMolecule();
			if (m != null) {
				synchronized (m.getLock()) {
					regenBonds(m, bondFudge, guessBonds, maxBonds);
				}
				mp.repaintMolComponent(i);
			}
		}
	}

	private static double radius(MolAtom a)
	{
		int z = a.getAtno();
		return z < RCOV.length && RCOV[z] > 0 ? RCOV[z] : 1.5;
	}

	/**
	 * Replaces the bonds of <code>m</code> by the ones its atom distances give.
	 *
	 * @param maxBonds maximum bond count by atomic number, may be <code>null</code>
	 */
	static void regenBonds(Molecule m, double fudge, boolean guess, int[] maxBonds)
	{
		m.removeAllEdges();
		int n = m.getAtomCount();
		java.util.List pairs = new java.util.ArrayList();
		for (int i=0; i<n; i++)
			for (int j=i+1; j<n; j++) {
				MolAtom a = m.getAtom(i), b = m.getAtom(j);
				double dx = a.getX()-b.getX(), dy = a.getY()-b.getY(), dz = a.getZ()-b.getZ();
				double d = Math.sqrt(dx*dx+dy*dy+dz*dz);
				double lim = fudge*(radius(a)+radius(b));
				if (d > 0.4 && d < lim)
					pairs.add(new double[] {d, i, j, d/(radius(a)+radius(b))});
			}
		java.util.Collections.sort(pairs, new java.util.Comparator() {
			public int compare(Object x, Object y)
			{
				return Double.compare(((double[])x)[0], ((double[])y)[0]);
			}
		});
		int[] count = new int[n];
		for (int k=0; k<pairs.size(); k++) {
			double[] p = (double[])pairs.get(k);
			int i = (int)p[1], j = (int)p[2];
			MolAtom a = m.getAtom(i), b = m.getAtom(j);
			if (maxBonds != null && (count[i] >= max(maxBonds, a) || count[j] >= max(maxBonds, b)))
				continue;
			int type = MolBond.SINGLE;
			if (guess && a.getAtno() != 1 && b.getAtno() != 1)
				type = p[3] < 0.84 ? MolBond.TRIPLE : p[3] < 0.91 ? MolBond.DOUBLE : MolBond.SINGLE;
			m.add(new MolBond(a, b, type));
			count[i]++;
			count[j]++;
		}
	}

	private static int max(int[] maxBonds, MolAtom a)
	{
		int z = a.getAtno();
		return z < maxBonds.length ? maxBonds[z] : Integer.MAX_VALUE;
	}
}
