package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * MChemicalStruct is the MObject wrapper to store the molecule graph
 * (the atoms and bonds) in a GC object.
 *
 * <p><b><a href="See_Also">See Also: </a></b>
 * <b>MolVector Design</b>
 */
public class MChemicalStruct extends MObject {
	/**
	 * The graph field is transient; writeObject and readObject carry it after a version byte
	 * instead.
	 */
	private static final long serialVersionUID = 7098670860634457343L;
	/**
	 * stores the actual molecule graph */
	private transient MoleculeGraph moleculeGraph;

	/**
	 * The constructor in use.
	 *
	 * @param _moleculegraph the graph to be wrapped */
	public MChemicalStruct(MoleculeGraph _moleculegraph)
	{
		super(null, null, null);
		moleculeGraph = _moleculegraph;
	}

	/**
	 * The copy constructor.
	 * Clones the internal molecule graph.
	 *
	 * @param s the structure to be cloned */
	protected MChemicalStruct(MChemicalStruct s)
	{
		super(s);
		// The copy gets its own graph object from clone(), so it never shares the source's graph
		// reference.
		moleculeGraph = (MoleculeGraph)s.getMoleculeGraph().clone();
	}

	/**
	 * Returns the internal molecule graph for accessing the atoms and bonds.
	 * The returned graph can be modified.
	 *
	 * @return the internal molecule graph
	 */
	public MoleculeGraph getMoleculeGraph()
	{
		return(moleculeGraph);
	}

	/**
	 * Creates a copy of the structure.
	 *
	 * @return the cloned structure
	 */
	public Object clone()
	{
		return(new MChemicalStruct(this));
	}

	/**
	 * Whether the graph is empty or not.
	 */
	public boolean isEmpty()
	{
		return(moleculeGraph.isEmpty());
	}

	/**
	 * Returns the number of points of the graph, always return the atom count
	 * of the graph, see {@link #getPoint(int)}.
	 *
	 * @return the total number of points inside the molecule graph.
	 */
	public int getPointCount()
	{
		return(moleculeGraph.getAtomCount());
	}

	/**
	 * Returns the location of the i-th atom as a new point.
	 *
	 * @param i index of the point to be retrieved
	 * @return the point represented as an MPoint object
	 */
	public MPoint getPoint(int i)
	{
		// A new MPoint is built on every call from the atom location.
		return(new MPoint(moleculeGraph.getAtom(i).getLocation()));
	}

	/**
	 * Tests whether the wrapped molecule graph contains the atom.
	 *
	 * @param atom the atom to search for
	 * @return true if found the atom inside the molecule
	 */
	public boolean containsAtom(MolAtom atom)
	{
		return(moleculeGraph.contains(atom));
	}

	/**
	 * Only t is applied to the graph; n and t2 are ignored.
	 */
	public void transform(CTransform3D t, int n, CTransform3D t2)
	{
		moleculeGraph.transform(t);
	}

	public void calcCenter(DPoint3 center, CTransform3D t)
	{
		// The center is computed in graph coordinates and then, if t is given, mapped through it.
		moleculeGraph.calcCenter(center);
		if (t != null)
			t.transform(center);
	}

	public double distanceFrom(double x, double y, CTransform3D t)
	{
		return(distanceFrom(moleculeGraph, x, y, t));
	}

	/**
	 * See {@link #distanceFrom(double x, double y, CTransform3D t)}.
	 *
	 * @param g the molecule
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param t the applied transformation if it is necessary
	 * @return distance between (x,y) coordinate pair and the molecule
	 */
	public static double distanceFrom(MoleculeGraph g, double x, double y, CTransform3D t)
	{
		// Stays Double.MAX_VALUE when the graph has no atoms and no bond hits. Distances are
		// measured in the x-y plane only; z is ignored.
		double r = Double.MAX_VALUE;
		// Atoms and bonds are taken from getGraphUnion(), not directly from g.
		g = g.getGraphUnion();
		DPoint3 p1 = new DPoint3();

		// Check atoms
		for (int i = 0; i < g.getAtomCount(); i++) {
			g.getAtom(i).getLocation(p1);
			if (t != null)
				t.transform(p1);
			double dx = p1.x - x;
			double dy = p1.y - y;
			double r1 = Math.sqrt(dx * dx + dy * dy);
			if (r1 < r)
				r = r1;
		}

		// Check bonds
		DPoint3 p2 = new DPoint3();
		for (int i = 0; i < g.getBondCount(); i++) {
			MolBond b = g.getBond(i);
			b.getAtom1().getLocation(p1);
			b.getAtom2().getLocation(p2);

			if (t != null) {
				t.transform(p1);
				t.transform(p2);
			}

			// Get distance from bond with simple geometry
			double vx1 = x - p1.x;
			double vy1 = y - p1.y;
			double vx2 = x - p2.x;
			double vy2 = y - p2.y;
			double vbx = p2.x - p1.x;
			double vby = p2.y - p1.y;
			double r1 = Math.sqrt(vbx * vbx + vby * vby);
			vbx /= r1;
			vby /= r1;
			double cross1 = vx1 * vbx + vy1 * vby;
			if (cross1 > 0) {
				double cross2 = vx2 * vbx + vy2 * vby;
				if (cross2 < 0) {
					double dotBik = vx1 * -vby + vy1 * vbx;
					r1 = Math.abs(dotBik);
					if (r1 < r)
						r = r1;
				}
			}
		}

		return(r);
	}

	/**
	 * Sets the selected state of the object and of all its atoms.
	 *
	 * @param b whether the object should be selected or not
	 */
	public void setSelected(boolean b)
	{
		// Both the object flag and every atom of the graph union are set.
		super.setSelected(b);
		setSelected(moleculeGraph, b);
	}

	/**
	 * Sets the selected status of the atoms inside the molecule.
	 *
	 * @param g the molecule to be modified
	 * @param b whether the molecule should be selected or not
	 */
	public static void setSelected(MoleculeGraph g, boolean b)
	{
		g = g.getGraphUnion();
		for (int i = 0; i < g.getAtomCount(); i++)
			g.getAtom(i).setSelected(b);
	}

	public boolean hasSelection()
	{
		return(hasSelection(moleculeGraph));
	}

	/**
	 * Searches through the molecule graph. The graph has a selection if at
	 * least one of its atoms is selected.
	 * See {@link #hasSelection()}.
	 *
	 * @param g the molecule graph
	 * @return true if there is a selected atom inside the graph
	 */
	public static boolean hasSelection(MoleculeGraph g)
	{
		g = g.getGraphUnion();
		for (int i = 0; i < g.getAtomCount(); i++)
			if (g.getAtom(i).isSelected())
				return(true);
		return(false);
	}

	public void unselectContents()
	{
		// Only atom flags are cleared; the object's own selected flag is left as it is.
		MoleculeGraph g = moleculeGraph.getGraphUnion();
		for (int i = 0; i < g.getAtomCount(); i++)
			g.getAtom(i).setSelected(false);
	}

	public ArrayList getReactionArrows()
	{
		ArrayList list = null;

		// An RgMolecule is unwrapped to its root first. Returns null, not an empty list, when the
		// root is not an RxnMolecule.
		MoleculeGraph root = moleculeGraph;
		if (moleculeGraph instanceof RgMolecule)
			root = ((RgMolecule)moleculeGraph).getRoot();
		if (root instanceof RxnMolecule)
			list = ((RxnMolecule)root).getReactionArrowList();

		return(list);
	}

	private void writeObject(ObjectOutputStream os)
		throws IOException
	{
		// Layout is one version byte, then the graph object; readObject must read in the same
		// order.
		os.writeByte(0); // Version number
		os.writeObject(moleculeGraph);
	}

	private void readObject(ObjectInputStream is)
		throws ClassNotFoundException, IOException
	{
		int versionNr = is.readByte();
		// Only versions above 0 are rejected.
		if (versionNr > 0)
			throw new IOException("Cannot deserialize molecule graph object " +
				"with future version (" + versionNr + ")");
		moleculeGraph = (MoleculeGraph)is.readObject();
	}
}
