package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Point class is designed to work together with MPolyline class.
 * Until it is moved, its location is the middle location computed by the parent
 * MPolyline for its position in the point array.<br /><br />
 * Moving or transforming the point adjusts the arc angle of the parent line.
 *
 * <p><b><a href="See_Also">See Also: </a></b>
 * <b>MolVector Design</b>
 */
public class MMidPoint extends MPoint {
	/**
	 * writeObject stores the index and parent but not xyzSet. A deserialized point therefore
	 * reports the computed middle location again.
	 */
	private static final long serialVersionUID = 5307361876930807239L;
	/**
	 * this value stores at which position inside the point array this point lies. */
	protected transient int polylinePointIndex;
	/**
	 * interface to the parent MPolyline. */
	protected transient MPolyline parentLine;
	/**
	 * whether the point has been moved away from its computed middle location. */
	private transient boolean xyzSet = false;

	/**
	 * The constructor in use.
	 *	Sets position info to the MMidPoint object. The actual location
	 *  is given by the parentLine.getMidPointLocation() function.
	 */
	protected MMidPoint(MPolyline parentLine, int polylinePointIndex,
						double x, double y, double z)
	{
		super(x, y, z);
		this.polylinePointIndex = polylinePointIndex;
		this.parentLine = parentLine;
	}

	/**
	 * The copy constructor.
	 *
	 * @param mmp the object to be copied
	 */
	protected MMidPoint(MMidPoint mmp)
	{
		super(mmp);
		this.polylinePointIndex = mmp.polylinePointIndex;
		this.parentLine = mmp.parentLine;
        xyzSet = mmp.xyzSet;
	}

	/**
	 * Compares the object with another one.
	 *
	 * @param obj the object to be tested
	 * @return true of the objects has the same parent and with
	 * 		   the same position in the point array
	 */
	public boolean equals(Object obj)
	{
		// Equality depends only on the parent's identity and the index, not on the location.
		return(obj instanceof MMidPoint && equals((MMidPoint)obj));
	}

	/**
	 * See {@link #equals(Object v)}.
	 */
	public boolean equals(MMidPoint v)
	{
		return(this.polylinePointIndex == v.polylinePointIndex &&
			this.parentLine == v.parentLine);
	}

	public Object clone()
	{
		// A clone is always a Sticky, so it reports the computed middle location even if this
		// point had been moved.
		return(new MMidPoint.Sticky(this));
	}

	/**
	 * Returns whether the point can be selected at the moment.
	 *
	 * @return true if the parent line is not selected and it is not adding
	 *         an internal point at another position
	 */
	public boolean isSelectableNow()
	{
		// Cannot be selected when parent is selected or when the polyline
		// is creating a new point.
		MPolyline polyline = parentLine;
		// With no parent the point is never selectable.
		return(polyline != null &&
			!polyline.isSelected() &&
			(polyline.internalPointAddCount == 0 ||
				polyline.internalPointPos == polylinePointIndex));
	}

	/**
	 * Returns whether the given object is the parent line of this point.
	 *
	 * @param parent
	 * @return true if related struc is parent of this object
	 */
	public boolean isChildOf(MObject parent)
	{
		return(parentLine == parent);
	}

	/**
	 * See {@link #MMidPoint(MPolyline,int,double,double,double)}.
	 *
	 * @return the position of the object inside the points array
	 */
	public int getPositionInPolyline()
	{
		return(polylinePointIndex);
	}

	/**
	 * Returns the parent polyline.
	 *
	 * @return the parent line, or null if the point is not attached
	 */
	public MPolyline getParentLine()
	{
		return(parentLine);
	}

	/**
	 * Sets the parent polyline.
	 */
	void setParentLine(MPolyline parentStruc)
	{
		this.parentLine = parentStruc;
	}

	/**
	 * used by MPolyline when this point is inserted between 'points' array.
	 */
	public void addNotify()
	{
		// The value of internalPointPos has to be set before the internal
		// points are filled with the interpolated values.
		((MPolyline)parentLine).internalPointPos = polylinePointIndex;
		((MPolyline)parentLine).internalPointAddCount++;
	}

	/**
	 * Called when this point is removed; resets the insert position of the
	 * parent line when no more internal points are being added.
	 */
	public void removeNotify()
	{
		// Must be paired with addNotify. The insert position resets to 0 once the count returns to
		// zero.
		if (--((MPolyline)parentLine).internalPointAddCount == 0) {
			((MPolyline)parentLine).internalPointPos = 0;
		}
	}

	/**
	 * Returns the dragged location if the point has been moved,
	 * otherwise the middle location computed by the parent line.
	 */
	public void getLocation(DPoint3 dstLoc, CTransform3D t)
	{
		// xyzSet becomes true on the first setLocation or transform call.
		if (!xyzSet)
			getFixedLocation(dstLoc, t);
		else
			getDraggedLocation(dstLoc, t);
	}

	private DPoint3 getDraggedLocation(CTransform3D t)
	{
		DPoint3 dstLoc = new DPoint3( 0, 0, 0);
		getDraggedLocation(dstLoc, t);
		return(dstLoc);
	}

	/**
	 * @see beldetia.struc.MPoint#getLocation(DPoint3, CTransform3D)
	 */
	private void getDraggedLocation(DPoint3 dstLoc, CTransform3D t)
	{
		super.getLocation(dstLoc, t);
	}

	/**
	 * Used by getLocation() to return the middle location computed by the
	 * parent line for this point.
	 *
	 * @see beldetia.struc.MPoint#getLocation(DPoint3, CTransform3D)
	 */
	protected void getFixedLocation(DPoint3 dstLoc, CTransform3D t)
	{
		int idx0 = polylinePointIndex;
		int len = parentLine.getPointCount();
		// Indices wrap by point count; with 4 points, index 4 asks for the midpoint at index 0.
		dstLoc.set(parentLine.getMidPointLocation(idx0 % len, t));
	}

	/**
	 * @see beldetia.struc.MPoint#setLocation(DPoint3, CTransform3D)
	 */
	public void setLocation(DPoint3 p, CTransform3D t)
	{
		// Stores the new coordinates first, then updates the parent arc.
		super.setLocation(p, t);
		correctArcAngle(t);
	}

	/**
	 * @see beldetia.struc.MPoint#transform(CTransform3D,int,CTransform3D)
	 */
	public void transform(CTransform3D t, int opt, CTransform3D t2)
	{
		super.transform(t, opt, t2);
		// The arc is corrected with t2, not t.
		correctArcAngle(t2);
	}

	/**
	 * Returns a string representation of the object.
	 *
	 * @return a string representation of this object.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append('[');
		sb.append(parentLine.toString());
		sb.append(',');
		sb.append(polylinePointIndex);
		sb.append(']');
		return(sb.toString());
	}

	private void correctArcAngle(CTransform3D t)
	{
		int idx0 = polylinePointIndex;
		MPolyline parent = parentLine;
		int len = parent.getPointCount();
		// The arc is fitted over the segment from point idx0 to the next point, wrapping after the
		// last one (index 3 of 4 uses points 3 and 0). The last argument is -1.0 when t reverses
		// orientation (2D determinant not positive), otherwise 1.0.
		parent.transformArc(
			parent.getPointRef(idx0 % len, t).getLocation(t),
			parent.getPointRef((idx0 + 1) % len, t).getLocation(t),
			getDraggedLocation(t),
			(t == null || t.determinant2D() > 0) ? 1.0 : -1.0);
		// From here on, getLocation returns the stored coordinates instead of the computed middle.
		xyzSet = true;
	}

	private void writeObject(ObjectOutputStream os)
		throws IOException
	{
		os.writeByte(0); // version number
		os.writeInt(polylinePointIndex);
		// parentLine is written as an object, so the parent polyline is serialized together with
		// this point.
		os.writeObject(parentLine);
	}

	private void readObject(ObjectInputStream is)
		throws ClassNotFoundException, IOException
	{
		int versionNr = is.readByte();
		// Only versions above 0 are rejected.
		if (versionNr > 0)
			throw new IOException("Cannot deserialize middle point object with " +
				"future version (" + versionNr + ")");
		polylinePointIndex = is.readInt();
		parentLine = (MPolyline)is.readObject();
	}


	/**
	 * A sticky point is like a middle point, but its location is always
	 * the middle location computed by the parent line.
	 *
	 * @see MMidPoint
	 */
	public static class Sticky extends MMidPoint {
		private static final long serialVersionUID = 3223068581543532992L;

		/**
		 * The constructor in use, see {@link MMidPoint#MMidPoint(MPolyline,int,double,double,double)}.
		 */
		public Sticky(MPolyline parentStruc, int polylinePointIndex)
		{
			// The coordinates start at 0 and are never read, since getLocation always asks the
			// parent.
			super(parentStruc, polylinePointIndex, 0, 0, 0);
		}


		/**
		 * The copy constructor.
		 */
		protected Sticky(MMidPoint s)
		{
			super(s);
		}

		public Object clone()
		{
			return(new MMidPoint.Sticky(this));
		}

		/**
		 * location is always supposed to lie at the position
		 * read from the parent point array
		 *
		 * @param dstLoc
		 * @param t
		 */
		public void getLocation(DPoint3 dstLoc, CTransform3D t)
		{
			// Ignores xyzSet. setLocation and transform still change the parent arc, but this
			// point keeps reporting the computed middle.
			getFixedLocation(dstLoc, t);
		}
	}
}
