package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * 3D Conformer manipulating and handling functions needed for 3D cleaning
 */
public class ConformerEquivalenceUtils {
	// current x y and z positions must
	// be previously stored in baseCoord
	double tolerance = 0.1;
	/**
	 * The base conformer is added to selectedConformers in init and stays at index 0, so
	 * addConformer rejects any geometry that matches it.
	 */
	Molecule baseMolecule = null;
	double [][]baseCoord = null;
	Vector selectedConformers = null;
	Substructure3DSearch cSS = null;
	JQuatFit jQF = null;
	public static final double R_joule     = 8.314472;
	public static final double R_kcal      =  0.001987;

	public ConformerEquivalenceUtils(Molecule m) throws CloneNotSupportedException{
		init(m, 0.0);
	}

	public ConformerEquivalenceUtils(Molecule m, double tolerance) throws CloneNotSupportedException{
		init(m, tolerance);
	}

	/**
	 * Works on a property-free clone, so later changes to m do not reach the base molecule. A
	 * tolerance of zero or less keeps the default 0.1.
	 */
	void init(Molecule m, double tolerance) throws CloneNotSupportedException{

		baseMolecule = m.cloneMolecule();
		baseMolecule.clearProperties();
		baseCoord = getMolCoordinates(baseMolecule);

		cSS = new Substructure3DSearch();
		cSS.setQuery(baseMolecule);

		jQF = new JQuatFit(baseCoord);

		if( tolerance >0 ){
			this.tolerance = tolerance;
		}

		selectedConformers = new Vector();
		selectedConformers.addElement(new Conformer(baseMolecule, getMolCoordinates(baseMolecule), getMolEnergy(m)));
	}

	// coord[i][j] are the coordinates in 3D space,  0 <= i < number of atoms in molecules
	// j = 0 ==> x position, j = 1 y position, j = 2 z position
	public void setBaseCoordinates(double[][]coord){
		// An array of a different length is not kept as baseCoord but is still written into
		// baseMolecule, so coord must not have more rows than the molecule has atoms.
		if(coord.length == baseCoord.length){
			baseCoord = coord;
		}
		setMolCoordinates(baseMolecule, coord);
		// all pre-stored conformers are stored in reference to this base conformer
	}


	public static double[][] getMolCoordinates(Molecule m){
		return getMolCoordinates(m, null);
	}

	/**
	 * Fills coord0 in place when it is given, copying only its first coord0.length atoms. Each row
	 * must have room for x, y and z.
	 */
	public static double[][] getMolCoordinates(Molecule m, double[][] coord0){
		DPoint3 [] points = m.getPoints();
		double [][] coord = coord0;
		if(coord == null){
			coord = new double[points.length][3];
		}

		for(int i = 0; i<coord.length; i++){
			coord[i][0] = points[i].x;
			coord[i][1] = points[i].y;
			coord[i][2] = points[i].z;
		}
		return coord;
	}

	/**
	 * A missing ENERGY property reads as 0.0. A value that is not a number makes Double.valueOf
	 * throw NumberFormatException.
	 */
	public static double getMolEnergy(Molecule m){
		String energy = m.getProperty("ENERGY");
		if(energy == null){
			return 0.0;
		} else{
			return Double.valueOf(energy).doubleValue();
		}
	}

	/**
	 *	replaces 3D coordinates of molecule with coord
	 */
	public static void setMolCoordinates(Molecule m, double[][] coord){
		DPoint3 point = new DPoint3();
		// Row i goes to atom i, so coord must not have more rows than the molecule has atoms.
		for(int i = 0; i<coord.length; i++){
			point.x = coord[i][0];
			point.y = coord[i][1];
			point.z = coord[i][2];
			m.getAtom(i).setLocation(point);
		}
	}

	/**
	 * Returns the xyz atom coordinates of all conformers stored in
	 * a given molecule's conformer descriptor.
	 * <br>Return values:
	 * <br>null = no valid conformer descriptor available or invalid molecule
	 * <br>an array of double[] type xyz coordinates array's.
	 */
	public static double [][][] getMolCoordinateArray(Molecule mol){
		// Only single-fragment molecules are handled. Any larger fragment count returns null.
		if(mol.getFragCount() > 1){
			System.err.println("More than one fragments found.");
			return null;
		}

		// Without a descriptor, the current coordinates come back as the only conformer, so the
		// result has at least one entry here.
		if(! ConformersDescriptor.check(mol)){
			System.err.println("No valid conformer descriptor found.");
			double[][][]retVal= new double[1][][];
			retVal[0] = getMolCoordinates(mol);
			return retVal;
		}

		double[][][] id = null;
		id = ConformersDescriptor.getConformersDescriptor(mol, false).getCoords();

		if(id == null || id[0] == null){
			return null;
		}

		// The descriptor stores [atom][conformer][xyz], and this swaps the first two indices. For
		// example, 20 atoms and 5 conformers give id 20x5x3 and data 5x20x3.
		double [][][] data = new double[id[0].length][id.length][3];
		for(int i=0; i<data.length; i++){
			for(int j=0; j<data[i].length; j++){
				data[i][j][0] = id[j][i][0];
				data[i][j][1] = id[j][i][1];
				data[i][j][2] = id[j][i][2];
			}
		}
		return data;
	}

	/**
	 * Returns all stored conformers in a given molecule's conformer descriptor.
	 */
	public static Molecule[] getFullConformers(Molecule mol){

		if(mol.getFragCount() > 1){
			System.err.println("More than one fragments found.");
			return null;
		}

		// Without a descriptor, the input molecule itself is returned, not a copy.
		if(! ConformersDescriptor.check(mol)){
			Molecule[] mArray = new Molecule[1];
			mArray[0] = mol;
			return mArray;
		}

		return ConformersDescriptor.getConformers(mol, false);
	}


	/**
	 * Returns all stored conformers in a given molecule's conformer descriptor.
	 * The molecules clean3DConformersDescriptor property is not set for each conformer (set to null).
	 */
	public static Molecule[] getSimpleConformers(Molecule mol){

		if(mol.getFragCount() > 1){
			System.err.println("More than one fragments found.");
			return null;
		}

		if(! ConformersDescriptor.check(mol)){
			Molecule[] mArray = new Molecule[1];
			mArray[0] = mol;
			return mArray;
		}
		Molecule[] mArray =ConformersDescriptor.getConformers(mol, false);

		for(int i=0; i<mArray.length; i++){
			mArray[i].setPropertyObject("Clean3DConformersDescriptor", null);
		}
		return mArray;
	}

	/**
	 * Replaces 3D coordinate Array in the molecule's conformers descriptor property block.
	 *
	 * @param coord 3D coordinate Array[conformers][atoms][3]
	 * @return molecule with added coord
	 */
	public static Molecule setMolCoordinateArray(Molecule m, double[][][] coord, double[] energy){
		if(m.getFragCount() > 1){
			System.err.println("More than one fragments found.");
			return null;
		}
		new ConformersDescriptor(m);
		ConformersDescriptor.createAndStoreConformersDescriptor(m, coord, energy);
		return m;
	}

	public static double[] getMolEnergyArray(Molecule mol){
		if(mol.getFragCount() > 1){
			System.err.println("More than one fragments found.");
			return null;
		}

		if(! ConformersDescriptor.check(mol)){
			System.err.println("No valid conformer descriptor found.");
			double[]retVal = new double[1];
			retVal[0] = getMolEnergy(mol);
			return retVal;
		}

		// Only the first row of the energy table is used, with one value per conformer.
		return ConformersDescriptor.getConformersDescriptor(mol, false).getEnergy()[0];
	}

	/**
	*	Get the population of different structure at a given temperature
	* in kcal/mol units
	*/
	public static double []getConformerEquilibrium(Molecule mol, double temperature){
		return getConformerEquilibrium(getMolEnergyArray(mol), R_kcal, temperature);
	}

	/**
	*	Get the population of different structure at a given temperature
	* in kcal/mol units
	*/
	public static double []getConformerEquilibrium(Molecule[] mArray, double temperature){
		double []energy = new double[mArray.length];
		for(int i = 0; i<energy.length; i++){
			energy[i] = getMolEnergy(mArray[i]);
		}
		return getConformerEquilibrium(energy, R_kcal, temperature);
	}

	/**
	*	Get the population of different structure at a given temperature
	*/
	public static double []getConformerEquilibrium(double [] energy, double  R, double temperature){
		// Boltzmann populations p_i = exp((Emin - E_i)/(R*T)) / sum. Subtracting the minimum makes
		// the largest term exactly 1, so exp cannot overflow and the sum is at least 1. For
		// example, energies 0 and 1 kcal/mol at 298 K with R_kcal give RT of about 0.592 and
		// populations of about 0.844 and 0.156. Energy and R must use the same units, and T must
		// be positive. An empty array fails at energy[0].
		double []population = new double[energy.length];
		double minimum = energy[0];
		for(int i = 1; i<energy.length; i++){
			if(minimum > energy[i]){
				minimum = energy[i];
			}
		}
		double sum = 0;
		for(int i = 0; i<energy.length; i++){
			population[i] = Math.exp((minimum - energy[i])/(R*temperature));
			sum += population[i];
		}
        for(int i = 0; i<energy.length; i++){
            population[i] /= sum;
		}

		ErrPrint.errPrint("Populations:", population);
		return population;
	}



	/**
	 * returns all conformers as Conformer objects stored in
	 * the conformers descriptor of mol
	 */
	public Conformer[] getMolConformers(Molecule mol) throws CloneNotSupportedException{
		// eArray needs an entry for each conformer in cArray. Both have one entry when no
		// descriptor exists, and both are null for several fragments.
		double [][][] cArray= getMolCoordinateArray(mol);
		double [] eArray= getMolEnergyArray(mol);

		if(cArray == null){
			return null;
		}

		Conformer[] retArray = new Conformer[cArray.length];
		for(int i = 0; i<retArray.length; i++){
			retArray[i] = new Conformer(mol, cArray[i], eArray[i]);
		}
		return retArray;
	}

	/**
	 * stores the given conformers in
	 * the conformers descriptor of mol
	 */
	public static Molecule setMolConformers(Molecule mol, Conformer[] confArray) {
		// Conformers are stored in confArray order, and each coords array is stored as it is.
		double [][][] cArray= new double[confArray.length][][];
		double [] eArray= new double[confArray.length];

		for(int i = 0; i<confArray.length; i++){
			cArray[i] = confArray[i].coords;
			eArray[i] = confArray[i].energy;
		}
		new ConformersDescriptor(mol);
		ConformersDescriptor.createAndStoreConformersDescriptor(mol, cArray, eArray);
		return mol;
	}

	/**
	 * Holds a property-free clone of the molecule and the conformer's energy. Array clone() is
	 * shallow, so coords has its own outer array but shares its rows with the caller.
	 */
	public class Conformer{
		public Molecule m = null;
		public double[][] coords = null;
		public double energy = 0;

		Conformer(Molecule mol, double[][] coord, double energy) throws CloneNotSupportedException{
			m = mol.cloneMolecule();
			m.clearProperties();
			m.setDim(0);
			this.coords = (double[][])coord.clone();
			this.energy = energy;

		}
	}


	/**
	 * Returns true if conformer is different from all stored conformers
	 */
	public boolean addConformer(Molecule mol, double[][]coord, double energy)
	throws CloneNotSupportedException{

		// mol must contain baseMolecule as a substructure. If it does not, the result is false,
		// the same as for a duplicate.
		cSS.setTarget(mol);

		if(cSS.findFirst()){
			int []match = cSS.getResult();

			defaultIndeces(coord.length);

			Substructure3DSearch substructure3DSearch = new Substructure3DSearch();
			substructure3DSearch.setQuery(mol);
			substructure3DSearch.setQueryCoordinates(coord);
			// Geometry is compared with this.tolerance: 0.1 unless the constructor got a positive
			// value.
			substructure3DSearch.setIgnoreGeometryMatching(false, tolerance);
			substructure3DSearch.setIgnoreExactMatching(false);

			ErrPrint.errPrint(match);
			// Stops with false at the first stored conformer that matches geometrically, including
			// the base conformer.
			for(int i=0; i<selectedConformers.size(); i++){
				Conformer conformer = (Conformer)selectedConformers.elementAt(i);
				substructure3DSearch.setTarget(conformer.m);
				substructure3DSearch.setTargetCoordinates(conformer.coords);
				if(substructure3DSearch.findFirst()){
					System.err.println("Conformer is already stored.");
					return false;
				}
			}
			// store it.
			// rearrange coordinates to match baseMolecules atom order
			double [][]c2store = new double[coord.length][];

			// Row i takes the row of match[i], the atom that matched base atom i. The rows are
			// shared with coord, not copied.
			for(int i=0; i<coord.length; i++){
				c2store[i] = coord[match[i]];
			}

			selectedConformers.addElement(new Conformer(mol, c2store, energy));
			return true;
		} else{
			return false;
		}
	}

	public boolean addConformer(Conformer conformer)
	throws CloneNotSupportedException{
		return addConformer(conformer.m, conformer.coords, conformer.energy);
	}


	/**
	 * collect all equivalent 3D positions of two fuse rings in
	 * Substructure3DSearch
	 * @param origMol : molecule (original orientation)
	 * @param coord : array of coordinates [atom count][x,y,z]
	 * @return double[][][]
	 */
    public static double[][][]getFuseCoordinatePositions(Molecule origMol, double[][]coord, int []matchingIndeces){
		// Builds the distinct coordinate sets obtained by permuting coord with each self-match of
		// origMol. The input coord is always the first entry. Returns null for null coord, a
		// failed search or more than 1000 matches. Checked throwables leave unwrapped.
		try{
        if(coord == null) return(null);
        if(CleanArgs.verboseLevel > 0 ){
            CleanArgs.verbose("Enter getFuseCoordinatePositions.");
        }

        double[][][] resultCoord = null;

        Substructure3DSearch substructure3DSearch = new Substructure3DSearch();
        substructure3DSearch.setMolecules(origMol, origMol);
        substructure3DSearch.setHighPriorityQueryAtoms(matchingIndeces);
        substructure3DSearch.setIgnoreExactMatching(false);

        if(! substructure3DSearch.search()){
            if(CleanArgs.verboseLevel > 0 ){
                CleanArgs.verbose("Too many possibilities in Substructure3DSearch");
            }
            return(null);
        }

        int resultCount = substructure3DSearch.getResultCount();
        if(CleanArgs.verboseLevel > 0 ){
            CleanArgs.verbose("Initial search is done in getFuseCoordinatePositions, found: "+resultCount);
        }
        if(resultCount == 1){
            resultCoord = new double[1][][];
            resultCoord[0] = coord;
            return(resultCoord);
        }

		if(resultCount > 1000) {
            if(CleanArgs.verboseLevel > 0 ){
                CleanArgs.verbose("Too many possibilities ("+resultCount+") found Substructure3DSearch.");
            }
			return(null);
		}

        Vector positionVector = new Vector();

        Substructure3DSearch positionSearch = new Substructure3DSearch();
        positionSearch.setMolecules(origMol, origMol);
        positionSearch.setIgnoreGeometryMatching(false, 0.1);
        positionSearch.setIgnoreExactMatching(false);
        positionSearch.setQueryCoordinates(coord);


        positionVector.addElement(coord);
        for(int i = 0; i<resultCount; i++){
            int[]match = substructure3DSearch.getResult(i);
            boolean exists = false;

			// preselect the possible positions of the ring using the given indeces
			int []fixMatch1 =  match.clone();
			for(int j =0; j<fixMatch1.length; j++){
				// Only the atoms listed in matchingIndeces are fixed to themselves. Every other
				// atom is left at -1.
				fixMatch1[j] = -1;
			}
			for(int j =0; j<matchingIndeces.length; j++){
				fixMatch1[matchingIndeces[j]] = matchingIndeces[j];
			}

			double [][]testCoord = new double[coord.length][coord[0].length];
			for(int j=0; j<coord.length; j++){
				// Rows are copied, so each new position has its own rows and does not share them
				// with coord.
				testCoord[j] = ((double[])coord[match[j]]).clone();
			}

			// coordinate superposition
			JQuatFit f= new JQuatFit(testCoord);
			positionSearch.setQueryCoordinates(testCoord);

            int [][]fixedPairs = new int[2][];
            fixedPairs[0] = matchingIndeces;
            fixedPairs[1] = matchingIndeces;

            for(int j = 0; j<positionVector.size(); j++){
                // Only positions that fit within 0.1 are checked atom by atom. The first geometric
                // match marks testCoord as already known.
                if(f.quatfit(((double[][])positionVector.elementAt(j)), fixedPairs) < 0.1){
                    positionSearch.setTarget(origMol);
                    positionSearch.setTargetCoordinates((double[][])positionVector.elementAt(j));
                    positionSearch.setFrozenMatch(fixMatch1);
                    exists = positionSearch.findFirst();
                    if(exists) break;
                }
            }

            if(! exists){
                int []matchingIndeces2 = new int[matchingIndeces.length];
                for(int j=0; j<matchingIndeces2.length; j++){
                    matchingIndeces2[j] = match[matchingIndeces[j]];
                }

				if(CleanArgs.verboseLevel > 1){
					CleanArgs.verbose("Adding new position.");
				}
                positionVector.addElement(testCoord);
            }
        }
        resultCoord = new double[positionVector.size()][][];
        for(int i=0; i<resultCoord.length; i++){
            resultCoord[i] = (double[][])positionVector.elementAt(i);
        }

        if(CleanArgs.verboseLevel > 0 ){
            CleanArgs.verbose("Leave getFuseCoordinatePositions.");
        }
        return (resultCoord);
		}catch(Throwable t){
			throw rethrowUnchecked(t);
		}
    }

	/// returns an Array of atom indeces (from 0 to atomCount-1 )
	public static int[] defaultIndeces(int atomCount){
		int []indeces = new int[atomCount];
		for(int i=0; i<atomCount; i++){
			indeces[i] = i;
		}
		return indeces;
	}

	// rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T{
		// T is inferred as RuntimeException at the call site, so a checked Throwable passes
		// through without a throws clause or wrapping. This method never returns normally; its
		// return type only lets callers write "throw".
		throw (T) thrown;
	}

}
