package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <b>MMoleculeMovie</b> holds a sequence of molecules shown as frames.
 *
 * <p><b><a href="See_Also">See Also: </a></b>
 * <b>MolVector Design</b>
 */
public class MMoleculeMovie extends MObject {
	private static final long serialVersionUID = 6476041884742537582L;
	/**
	 * currentFrameIndex is not written by writeObject, so it is 0 after deserialization.
	 */
	private transient int currentFrameIndex;
	private transient Molecule[] molecules;


	public MMoleculeMovie(Molecule[] molecules)
	{
		super(null, null, null);
		currentFrameIndex = 0;
		// Null or empty input becomes one empty frame, so a frame at index 0 exists after
		// construction.
		if (molecules == null || molecules.length == 0) {
			this.molecules = new Molecule[1];
			this.molecules[0] = new Molecule();
		} else {
			int length = molecules.length;
			this.molecules = new Molecule[length];
			// Only references are copied; the molecules themselves are shared with the caller.
			System.arraycopy(molecules, 0, this.molecules, 0, length);
		}
	}

	/**
	 * The copy constructor. Used by clone.
	 */
	protected MMoleculeMovie(MMoleculeMovie src)
	{
		super(src);
		currentFrameIndex = src.currentFrameIndex;
		int length = src.molecules.length;
		molecules = new Molecule[length];
		// Each frame is cloned so the copy does not share molecule objects with the source.
		for (int i = 0; i < length; i++)
			molecules[i] = (Molecule)src.molecules[i].clone();
	}

	public int getMoleculeCount()
	{
		return(molecules.length);
	}

	public Molecule getMolecule(int index)
	{
		return(molecules[index]);
	}

	public Molecule[] getMolecules()
	{
		Molecule[] mols = new Molecule[molecules.length];
		// Returns a new array that holds the same molecule objects.
		System.arraycopy(molecules, 0, mols, 0, mols.length);
		return(mols);
	}

	/**
	 * Returns the zero-based index of the displayed molecule.
	 */
	public int getCurrentFrameIndex()
	{
		return(currentFrameIndex);
	}

	/**
	 * Sets the zero-based index of the displayed molecule.
	 */
	public void setCurrentFrameIndex(int frameIndex)
	{
		// Not range-checked. A value outside 0..getMoleculeCount()-1 makes later current-frame
		// accesses throw ArrayIndexOutOfBoundsException.
		currentFrameIndex = frameIndex;
	}

	/**
	 * Returns the currently visible molecule.
	 */
	public Molecule getCurrentMolecule()
	{
		return(molecules[currentFrameIndex]);
	} 

	/**
	 * Creates a copy with all molecules cloned.
	 */
	public Object clone()
	{
		return(new MMoleculeMovie(this));
	}

	public boolean isEmpty()
	{
		// Two or more frames never count as empty, even if every frame is empty.
		return(molecules.length == 1 &&
			molecules[0].isEmpty());
	}

	public int getPointCount()
	{
		// getPointCount, getPoint and distanceFrom use only the current frame. Containment,
		// transform and selection cover all frames.
		return(molecules[currentFrameIndex].getAtomCount());
	}

	/**
	 * Returns the location of the i-th atom of the current molecule.
	 */
	public MPoint getPoint(int i)
	{
		Molecule mol = molecules[currentFrameIndex];
		MPoint point = new MPoint(mol.getAtom(i).getLocation());
		return(point);
	}

	public boolean containsAtom(MolAtom atom)
	{
		for (int i = 0; i < molecules.length; i++)
			if (molecules[i].contains(atom))
				return(true);
		return(false);
	}


	/**
	 * Transforms all molecules of the movie.
	 */
	public void transform(CTransform3D t, int opt, CTransform3D t2)
	{
		// opt and t2 are ignored.
		for (int i = 0; i < molecules.length; i++)
			molecules[i].transform(t);
	}

	public void calcCenter(DPoint3 center, CTransform3D t)
	{
		DPoint3 molCenter = new DPoint3(0, 0, 0);
		int len = molecules.length;
		// Frame centers are summed in center, starting from (0,0,0), and then divided by the
		// frame count. Centers (0,0,0) and (2,4,0) give (1,2,0).
		center.x = 0;
		center.y = 0;
		center.z = 0;
		for (int i = 0; i < len; i++) {
			molecules[i].calcCenter(molCenter);
			center.x += molCenter.x;
			center.y += molCenter.y;
			center.z += molCenter.z;
		}
		center.x /= len;
		center.y /= len;
		center.z /= len;
		if (t != null) {
			t.transform(center);
		}
	}

	/**
	 * Returns the distance of the point from the current molecule.
	 */
	public double distanceFrom(double x, double y, CTransform3D t)
	{
		return(MChemicalStruct.distanceFrom(molecules[currentFrameIndex], x, y, t));
	}

	public void setSelected(boolean b)
	{
		super.setSelected(b);
		for (int i = 0; i < molecules.length; i++)
			MChemicalStruct.setSelected(molecules[i], b);
	}

	public boolean hasSelection()
	{
		for (int i = 0; i < molecules.length; i++)
			if (MChemicalStruct.hasSelection(molecules[i]))
				return(true);
		return(false);
	}

	public void unselectContents()
	{
		for (int i = 0; i < molecules.length; i++)
			MChemicalStruct.setSelected(molecules[i], false);
	}


	private void writeObject(ObjectOutputStream os)
		throws IOException
	{
		os.writeByte(0); // version number
		// Layout is version byte, frame count, then each molecule; readObject follows the same
		// order.
		os.writeInt(molecules.length);
		for (int i = 0; i < molecules.length; i++)
			os.writeObject(molecules[i]);
	}

	private void readObject(ObjectInputStream is)
		throws ClassNotFoundException, IOException
	{
		int versionNr = is.readByte();
		// Only versions above 0 are rejected.
		if (versionNr > 0)
			throw new IOException("Cannot deserialize molecule animation with " +
				"future version (" + versionNr + ")");
		int length = is.readInt();
		molecules = new Molecule[length];
		for (int i = 0; i < length; i++)
			molecules[i] = (Molecule)is.readObject();
	}
}
