package beldetia.struc.graphics;

import beldetia.struc.CEdge;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class is the general editable line for representing the electron flow.
 * The first point is always the source of electron flow. A half arrow head is used
 * at the sink end when a single electron is moved.
 * The arrow flags indicate whether one electron, or a pair of them is moved.
 *
 * <p><b><a href="See_Also">See Also: </a></b>
 * <b>MolVector Design</b>
 */
public class MEFlow extends MPolyline {
	/**
	 * This class has no fields of its own. The MPolyline state is serialized by the superclass, so
	 * writeObject here writes only a version byte.
	 */
	private static final long serialVersionUID = 891769518407563834L;
	/**
	 * this constant indicates that the first point is the source of the
	 * electron flow.<br /> */
	public static final int E_SOURCE = 0;

	/**
	 * this constant indicates that the first point is the sink of the
	 * electron flow <br /> */
	public static final int E_SINK = 1;


	/** Creates a new empty MEFlow instance. By default, number of electrons is 2. */
	public MEFlow()
	{
		this(null, null, 2);
	}

	/**
	 * Creates a new empty MEFlow instance with the specified number of electrons.
	 *
	 * @param numElectrons the number of electrons, 1 or 2
	 */
	public MEFlow(int numElectrons)
	{
		this(null, null, numElectrons);
	}

	/**
	 * Creates a new MEFlow instance with the specified parameters.
	 *
	 * @param p1 the first point of the flow line
	 * @param p2 the second point of the flow line, the position of the arrow
	 * @param numElectron the number of electrons, 1 or 2
	 */
	public MEFlow(MPoint p1, MPoint p2, int numElectron)
	{
		super(p1, p2, null, null);
		// Only 1 gives a half arrow head. Any other value gives flags 0, which getNumElectrons
		// reads back as 2.
		setArrowFlags(HEAD, (numElectron == 1) ? ARROW_HALF_LEFT : 0);
		// Every new flow gets the same head length, head width and arc angle.
		setArrowLength(HEAD, 0.6);
		setArrowWidth(HEAD, 0.5);
		setArcAngle(150.0);
	}

	/**
	 * returns the number of point references used to describe the electron flow.
	 * Always 2 in this class
	 *
	 * @return the number of point references
	 */
	public int getPointRefCount()
	{
		return(2);
	}

	/**
	 * returns the number of electrons the model describes,
	 * detected from the actual arrow flags.
	 *
	 * @return the number of electrons described
	 */
	public int getNumElectrons()
	{
		// Either half head (left or right) means one electron; every other head counts as two.
		int heads = getArrowFlags(HEAD) & ARROW_HALF_MASK;
		return((heads == ARROW_HALF_LEFT) || (heads == ARROW_HALF_RIGHT)
			? 1 : 2);
	}

	/**
	 * The copy constructor. Allows to create a copy of an MObject with all the
	 * set parameters.
	 *
	 * @param eflow the MEflow object to be copied
	 */
	protected MEFlow(MEFlow eflow)
	{
		// Copies only the superclass state, since this class adds no fields.
		super(eflow);
	}

	
	/**
	 * Returns the molecule object referenced by the given point.
	 *
	 * @return the atom, if the point refers to a single atom;
	 * 		   the edge between the first two atoms, if there is one;
	 * 		   otherwise the atom array; null if the point is not an atom set point
	 */
	
	public Object getMolObject(int index)
	{
		// Indices of 2 or more yield null without touching the point refs.
		MPoint p = (index < getPointRefCount()) ? getPointRef(index, null) : null;
		if (p != null && (p instanceof MAtomSetPoint)) {
			MolAtom [] as = ((MAtomSetPoint) p).getAtoms();
			// With two or more atoms, only the first two are checked for a connecting edge. The
			// whole array is returned when they are not bonded.
			if (as.length == 1)
				return as[0];
			CEdge edge = as[0].getEdgeTo(as[1]);
			return (edge != null) ? (Object) edge : (Object) as;
		}
		return null;
	}

	public Object clone()
	{
		return(new MEFlow(this));
	}

	private void writeObject(ObjectOutputStream os)
		throws IOException
	{
		os.writeByte(0); // version number
	}

	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		int versionNr = in.readByte();
		if (versionNr > 0)
			throw new IOException("Cannot deserialize EFlow object with " +
			        "future version (" + versionNr + ")");
	}
}
