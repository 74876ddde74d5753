/*
 * Dumps debug data as text. Molecules go out as SDF on standard output, with a numbered tag line
 * on standard error. Int or double arrays are printed to standard error in right-aligned columns.
 * The shorter overloads pass null for the missing message or coordinates.
 */
package beldetia.marvin.modelling.debug;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

public class ErrPrint {
	static int molID =0;

	public static void errPrint(beldetia.struc.Molecule mol) {
		errPrint(null, mol);
	}
	public static void errPrint(beldetia.struc.Molecule mol, double[][] conf) {
		errPrint(null, mol, conf);
	}
	
	public static void errPrint(String msg, beldetia.struc.Molecule mol) {
		errPrint(msg, mol, (double[][]) null);
	}
	public static void errPrint(String msg, beldetia.struc.Molecule mol, double[][] conf) {
		Molecule molcopy =null;
		// molID grows on each molecule dump, so the [n] tag on stderr matches the nth SDF record
		// on stdout.
		molID++;
		if (msg !=null) System.err.println(msg+"["+molID+"]");
		else System.err.println("["+molID+"]");

		// When coordinates are given, they are written into the cloneMolecule result rather than
		// into mol itself.
		if (conf !=null) {
			molcopy = mol.cloneMolecule();
			setMolCoordinates(molcopy, conf);
		}
		else {
			molcopy = mol;
		}
		try {
			System.out.print(molcopy.exportToFormat("sdf"));
		}
		catch (Exception e) {System.err.println(e.getMessage());}
	}

	public static void setMolCoordinates(Molecule mol, double[][] conf)
	{
		DPoint3 loc = new DPoint3();
		// Row j of conf sets atom j, so each row needs at least three values and conf may not have
		// more rows than mol has atoms.
		for (int j=0; j<conf.length; j++) {
			loc.x = conf[j][0];
			loc.y = conf[j][1];
			loc.z = conf[j][2];
			mol.getAtom(j).setLocation(loc);
		}
	}

	public static void errPrint(int[] arr){
		errPrint(null, arr);
	}
	public static void errPrint(String msg, int[] arr){
		if (msg !=null) System.err.println(msg);
		for(int i=0;i<arr.length;i++) 
			System.err.print(int2Str(4,arr[i])); 
		System.err.println();
	}

	public static void errPrint(double[] arr){
		errPrint(null, arr);
	}
	public static void errPrint(String msg, double[] arr){
		if (msg !=null) System.err.println(msg);
	for(int i=0;i<arr.length;i++) System.err.print(" "+double2Str(9,arr[i])); System.err.println();}

	public static void errPrintAtomList(int[] arr){ errPrintAtomList(null, arr); }
	public static void errPrintAtomList(String msg, int[] arr){
		if (msg !=null) System.err.println(msg);
	// Indices are shifted by one for display, so atom 0 prints as "   1".
	for(int i=0;i<arr.length;i++) System.err.print(int2Str(4,arr[i]+1));System.err.println();
	}
	public static String int2Str(int len, int i){
		String retval=String.valueOf(i);
		// Pads on the left only: int2Str(4,7) gives "   7", while a longer value stays whole and
		// widens its column.
		while (retval.length() < len)
			retval = " " +retval;
		return retval;
	}

	public static String double2Str(int len, double i){
		String retval=String.valueOf(i);
		while (retval.length() < len)
			retval = " " +retval;
		return retval;
	}

};
