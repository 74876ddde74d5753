/*
 * Geometry helpers for molecules whose atom positions are double[][] rows of x, y, z. They measure
 * and compare dihedral (torsion) angles in radians and rotate chosen atoms about a bond axis. The
 * small vector helpers (cross product, copy, in-place scale and subtract) feed both dihedral
 * routines: getDihedral builds three bond vectors from four atoms and hands them to getDihedByVec,
 * and getDihedralMy does the same through getDihedByVecMy. rigidRotate writes into the array it is
 * given.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.V;

import java.text.DecimalFormat;

/**
 * Molecule geometry functions
 *
 */
public class MolGeom {


	/**
	 * Wraps the difference into [-π, π] so angles either side of ±π compare as close: 3.0 and -3.0
	 * give 6.0, then 6.0 - 2π ≈ -0.283.
	 */
	public static double dihedralDifference(double d1, double d2){
		double d = d1 - d2;

		while(d > Math.PI){
			d -= 2 * Math.PI;
		}
		while(d < - Math.PI){
			d += 2 * Math.PI;
		}
		return d;
	}

	/**
	 * mean square deviation of two dihedral arrays.
	 * @param d1
	 * @param d2
	 * @return msd
	 */
	public static double msdForDihedralAngles(double []d1, double []d2){
		// Returns -1.0 for arrays of different length. Two empty arrays give 0/0, which is NaN.
		// Example: {0.1} and {-0.1} differ by 0.2, so the result is 0.04.
		double sum = 0;
		if(d1.length != d2.length){
			return -1.0;
		}

		for(int i=0; i<d1.length; i++){
			double d = dihedralDifference(d1[i], d2[i]);
			sum += (d*d);
		}
		return sum/d1.length;
	}

    /**
     * Writes the cross product V1 × V2 into normvec, which must be a separate array from both
     * inputs.
     */
    protected static void getVector3D(double[] V1, double[] V2, double[] normvec)
    {
        normvec[0] = (V1[1]) * (V2[2]) - (V1[2]) * (V2[1]);
        normvec[1] = (V1[2]) * (V2[0]) - (V1[0]) * (V2[2]);
        normvec[2] = (V1[0]) * (V2[1]) - (V1[1]) * (V2[0]);
    }

    protected static void cpVec(double[] v1, double[] v2)
    {
        for (int i = 0; i < v1.length; i++) v2[i] = v1[i];
    }

    protected static void mul(double[] v, double d)
    {
        for (int i = 0; i < v.length; i++) v[i] *= d;
    }

    protected static double getLength(double[] v)
    {
        return Math.sqrt(V.dot(v));
    }

    /**
     * Changes v1 in place and returns it, so callers first copy coordinates into scratch arrays
     * with cpVec.
     */
    protected static double[] substr(double[] v1, double[] v2)
    {
        for(int i=0; i<v1.length; i++) v1[i] -= v2[i];
        return v1;
    }

    /**
     * True only for |d| strictly below 1e-5.
     */
    protected static boolean ifzero(double d)
    {
        final double epsilon = 1.E-5;
        if( (-epsilon < d) && (epsilon > d) ) return true;
        else return false;
    }

    /**
     * Builds the vectors p1-p2, p3-p2 and p4-p3 and scales each to unit length before
     * getDihedByVecMy reads them.
     */
    protected static double getDihedralMy(int p1, int p2, int p3, int p4, double[][] dpoints)
    {
        double[] v1 = new double[3];
        double[] v2 = new double[3];
        double[] v3 = new double[3];
        double[] pln1 = new double[3];
        double[] pln2 = new double[3];
        cpVec(dpoints[p1],v1);
        cpVec(dpoints[p3],v3);
        cpVec(dpoints[p4],v2);
        substr(v1,(dpoints[p2]));
        substr(v3,(dpoints[p2]));
        substr(v2,(dpoints[p3]));
        mul(v1,1.0/getLength(v1));
        mul(v3,1.0/getLength(v3));
        mul(v2,1.0/getLength(v2));
        return getDihedByVecMy(v1,v2,v3,pln1,pln2,new double[3]);
    }


	/**
	 * Converts radians to degrees with three decimals: π/2 gives "90.000", with the separator set
	 * by the default locale.
	 */
	public static String forHumans(double angle) {
	   return (new DecimalFormat("0.000")).format(Math.toDegrees(angle));
	}

    private static double getDihedByVecMy(double[] u, double[] v, double[] w, double[] temp,
			double[] normv, double[] proj)
	{
		// temp and normv are the normals of the two planes, u × w and v × w.
		getVector3D(u,w,temp);
		getVector3D(v,w,normv);

		// d1 and d2 start as bond-angle cosines and become their sines. Clamping keeps rounding
		// from pushing 1 - d² below zero.
		double d1 = Math.max(-1, Math.min(1,V.dot(u,w) ));
		double d2 = Math.max(-1, Math.min(1,-1*V.dot(v,w) ));
		d1 = 1-d1*d1;
		d2 = 1-d2*d2;
		d1 = Math.sqrt(d1);
		d2 = Math.sqrt(d2);
		// A sine near zero means a straight bond angle with no defined plane. This path reports it
		// as an IllegalArgumentException, unlike the checked exception in getDihedByVec.
		if(ifzero(d1) || ifzero(d2)){
			try{
				throw new Exception("linear bondangle!");
			}catch(Exception e){
				System.err.println(e.getMessage());
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		d1 = V.dot(temp,normv)/(d1*d2);
		d1 = Math.min( 1, Math.max(-1,d1) );
		// Due to coordinate inaccuracy cosfi
		// can be larger then [-1,1] interval -> error

		getVector3D(normv, temp, proj);
		// The sign comes from which way the normals' cross product points along w. It is positive
		// when that projection is negative.
		double dihed = V.dot(w, proj);
		int sign = 0;

		if(dihed < 0) {
			sign = 1;
		} else {
			sign = -1;
		}

		return Math.acos(d1) * sign;
    }


	/**
	 * @param atomArray atomArray[i][4]: consists 4 atom indices
	 * @param coord coord[atomid][3]: array for coordinates
	 * @param normalize set TRUE to normalize the bond vectors and check for linear bond angles else set FALSE
	 * @return dihedrals
	 * @throws LinearBondAngleException
	 */
	public static double[] getDihedrals(int [][]atomArray, double[][] coord, boolean normalize)
	throws LinearBondAngleException{
		double []dihedrals = new double[atomArray.length];
		for(int i=0; i<dihedrals.length; i++){
			// The first straight bond angle throws and abandons the whole array.
			dihedrals[i] = getDihedral(atomArray[i][0], atomArray[i][1], atomArray[i][2], atomArray[i][3], coord, normalize);
		}
		return dihedrals;
	}

	protected static boolean ifLinear(double d)
	{
		// For unit vectors, a dot product within 1e-5 of ±1 means they are parallel or
		// antiparallel.
		double val = 1 - Math.abs(d);
		if(ifzero(val)){
			return true;
		} else{
			return false;
		}
	}


	/** Returns the signed dihedral angle (A-B-C-D) in radians. */
	public static double getDihedral(int atomID1, int atomID2, int atomID3, int atomID4,
		double[][] coord, boolean normalize) throws LinearBondAngleException
	{
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] v3 = new double[3];
		double[] pln1 = new double[3];
		double[] pln2 = new double[3];

		// Each coordinate row is copied before subtracting, because substr would otherwise
		// overwrite the caller's coordinates.
		cpVec(coord[atomID2],v1);
		cpVec(coord[atomID3],v3);
		cpVec(coord[atomID4],v2);
		substr(v1,(coord[atomID1]));
		substr(v3,(coord[atomID2]));
		substr(v2,(coord[atomID3]));

		if(normalize){
			mul(v1,1.0/getLength(v1));
			mul(v3,1.0/getLength(v3));
			mul(v2,1.0/getLength(v2));
		}
		//v1 = c1 - c0
		//v3 = c2 - c1
		//v2 = c3 - c2

		return getDihedByVec(v1, v3, v2, pln1, pln2, normalize);
	}

	/** Returns the signed dihedral angle defined by the bond vectors u, v, w in radians. */
	public static double getDihedByVec(double[] u, double[] v, double[] w, double[] temp,
			double[] normv, boolean normalize) throws LinearBondAngleException
	{
		// Only unit vectors give a dot product that is a cosine, so the straight-angle check runs
		// only when normalize is set.
		if(normalize){
			double d;
			d = V.dot(u,v);
			if(ifLinear(d)) {
				throw new LinearBondAngleException("linear bondangle (uw): " + MolGeom.forHumans(Math.acos(d)) +"\n"+ u[0]+" "+u[1]+" "+u[2] +"\n"+ " 0 0 0 \n"+ v[0]+" "+v[1]+" "+v[2] + "\n");
			}
			d = V.dot(v,w);
			if(ifLinear(d)){
				throw new LinearBondAngleException("linear bondangle (wv): " + MolGeom.forHumans(Math.acos(d)) +"\n"+ v[0]+" "+v[1]+" "+v[2] +"\n"+ " 0 0 0 \n"+ w[0]+" "+w[1]+" "+w[2] + "\n");
			}
		}
		getVector3D(v,w,normv);
		getVector3D(u,v,temp);

		// Gives atan2 the scaled sine term |v|·u·(v×w) and the cosine term (u×v)·(v×w). This
		// yields the full signed range (-π, π] without the acos clamping used in getDihedByVecMy.
		double help = getLength(v) * V.dot(u,normv);

		double sumsq = V.dot(temp, normv);

		return Math.atan2(help, sumsq);
	}

    /** rotates along a given dihedral angle
     * @param posArray double[][]
     * @param atomIdxs int[]
     * @param dihedral double
     * @param idx0 int
     * @param idx1 int
     */
    public static double[][]rigidRotate(double [][]posArray, int []atomIdxs, double dihedral,
                                      int idx0, int idx1){
        double dihed = 0.0;
		// Rotating by the negated angle about start→end with the right-hand rule. With a z axis
		// and dihedral π/2, the point (1,0,0) relative to start ends at (0,-1,0).
		dihed = dihedral * -1.0;

        double []temp = new double[3];
        double []start = posArray[idx0];
        double []end = posArray[idx1];

        int a, col;
        a = 0;
		temp[a] = end[a] - start[a];
		a++;
		temp[a] = end[a] - start[a];
		a++;
		temp[a] = end[a] - start[a];
        // The axis is made unit length before the loop, because the rotation matrix below assumes
        // that.
        mul(temp,1.0/getLength(temp)); // vector along axis to be transformed

        double n1, n2, n3;
        double cosinus = Math.cos(dihed);
        double sinus = Math.sin(dihed);
        double one_cosinus = 1 - cosinus;

        // Only the listed atoms move, and they move in posArray itself. The same array is
        // returned.
        for (col = 0; col < atomIdxs.length; col++) {
			// position relative to the axis start
			n1 = posArray[atomIdxs[col]][0] - start[0];
			n2 = posArray[atomIdxs[col]][1] - start[1];
			n3 = posArray[atomIdxs[col]][2] - start[2];

			posArray[atomIdxs[col]][0] = n1 * (cosinus + one_cosinus * temp[0] * temp[0])
			  + n2 * (one_cosinus * temp[0] * temp[1] - temp[2] * sinus)
			  + n3 * (one_cosinus * temp[0] * temp[2] + temp[1] * sinus);
			posArray[atomIdxs[col]][1] = n1 * (one_cosinus * temp[0] * temp[1] + temp[2] * sinus)
			  + n2 * (cosinus + one_cosinus * temp[1] * temp[1])
			  + n3 * (one_cosinus * temp[1] * temp[2] - temp[0] * sinus);
			posArray[atomIdxs[col]][2] = n1 * (one_cosinus * temp[0] * temp[2] - temp[1] * sinus)
			  + n2 * (one_cosinus * temp[1] * temp[2] + temp[0] * sinus)
			  + n3 * (cosinus + one_cosinus * temp[2] * temp[2]);

			// translate back
			a = 0;        posArray[atomIdxs[col]][a] += start[a];
			a++;        posArray[atomIdxs[col]][a] += start[a];
			a++;        posArray[atomIdxs[col]][a] += start[a];

		}
		return (posArray);
	}

	/**
	 * Checked exception that getDihedByVec throws when consecutive bond vectors are collinear.
	 */
	public static class LinearBondAngleException extends Exception
	{
		public LinearBondAngleException()
		{
		}

		public LinearBondAngleException(String message)
		{
			super(message);
		}
	}
}
