package beldetia.marvin.modelling.struc;

/** A set of conformers of one structure: coordinates [conformer][atom][xyz] and energies. */
public interface Multiconformer {
  int getConfCount();

  double[] getEnergies();

  double[][] getCoordinates(int conf);

  void setCoordinates(double[][][] c);

  /** Keeps the conformers perm[0], perm[1], ... in that order. */
  void applyConfPerm(int[] perm);
}
