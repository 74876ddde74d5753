package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The conformers of a molecule: the build results per fragment, and their combination for the
 * whole molecule, stored in the molecule as the property object "Clean3DConformersDescriptor"
 * together with a signature of the structure, so that a later change of the structure makes the
 * stored conformers stale.
 */
public class ConformersDescriptor {
  public static final String KEY = "Clean3DConformersDescriptor";

  private final Molecule mol;
  private Molecule work;
  private SelectionMolecule[] frags;
  private int[][] fragToWork;
  private double[][][][] fragCoords;
  private double[][] fragEnergies;
  private double[][][] coords;
  private double[][] energy;
  private String signature;

  /** A descriptor for mol; the fragments are found when first asked for. */
  public ConformersDescriptor(Molecule m) {
    mol = m;
  }

  /**
   * The fragments to build: the molecule's connected parts, with the implicit hydrogens made
   * explicit unless the clean runs without hydrogens.
   */
  public SelectionMolecule[] getFrags() {
    if (frags == null) {
      work = mol.cloneMolecule();
      if (CleanArgs.addHydrogens)
        work.hydrogenize(true);
      frags = work.findFrags();
      fragToWork = new int[frags.length][];
      for (int f = 0; f < frags.length; f++) {
        fragToWork[f] = new int[frags[f].getAtomCount()];
        for (int i = 0; i < fragToWork[f].length; i++)
          fragToWork[f][i] = work.indexOf(frags[f].getAtom(i));
      }
      fragCoords = new double[frags.length][][][];
      fragEnergies = new double[frags.length][];
    }
    return frags;
  }

  /** The conformers [conformer][fragment atom][xyz] and energies of fragment f. */
  public void storeResults(int f, double[][][] c, double[] e) {
    getFrags();
    fragCoords[f] = c;
    fragEnergies[f] = e;
    coords = null;
  }

  /** Moves the fragments apart along x, 3 A between their boxes, centred on the x axis. */
  public void placeFragments() {
    double offset = 0;
    for (int f = 0; f < frags.length; f++) {
      if (fragCoords[f] == null || fragCoords[f].length == 0)
        continue;
      double[][] c0 = fragCoords[f][0];
      double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
      double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
      for (int i = 0; i < c0.length; i++)
        for (int k = 0; k < 3; k++) {
          min[k] = Math.min(min[k], c0[i][k]);
          max[k] = Math.max(max[k], c0[i][k]);
        }
      double[] shift = {offset - min[0], -(min[1] + max[1]) / 2, -(min[2] + max[2]) / 2};
      for (int k = 0; k < fragCoords[f].length; k++)
        for (int i = 0; i < fragCoords[f][k].length; i++)
          for (int x = 0; x < 3; x++)
            fragCoords[f][k][i][x] += shift[x];
      offset += max[0] - min[0] + 3;
    }
    coords = null;
  }

  /** Combines the fragments: conformer k takes conformer k of every fragment that has it, else its last. */
  private void combine() {
    if (coords != null)
      return;
    int n = mol.getAtomCount();
    int nc = 1;
    for (int f = 0; f < frags.length; f++)
      if (fragCoords[f] != null)
        nc = Math.max(nc, fragCoords[f].length);
    coords = new double[n][nc][];
    energy = new double[1][nc];
    for (int i = 0; i < n; i++)
      for (int k = 0; k < nc; k++)
        coords[i][k] = new double[] {mol.getAtom(i).getX(), mol.getAtom(i).getY(), mol.getAtom(i).getZ()};
    for (int f = 0; f < frags.length; f++) {
      if (fragCoords[f] == null || fragCoords[f].length == 0)
        continue;
      for (int k = 0; k < nc; k++) {
        int kk = Math.min(k, fragCoords[f].length - 1);
        energy[0][k] += fragEnergies[f][kk];
        for (int i = 0; i < fragToWork[f].length; i++) {
          int w = fragToWork[f][i];
          if (w >= 0 && w < n)
            coords[w][k] = fragCoords[f][kk][i].clone();
        }
      }
    }
  }

  /**
   * Writes conformer 0 into target (the source molecule when null) and makes it 3D. With
   * addHydrogens the hydrogens of the build are added to it as atoms too.
   */
  public void writeCoordsBack(Molecule target, boolean writeBack, boolean addHydrogens) {
    if (!writeBack)
      return;
    if (target == null)
      target = mol;
    combine();
    if (addHydrogens && work.getAtomCount() > target.getAtomCount()) {
      target.hydrogenize(true);
      for (int f = 0; f < frags.length; f++)
        if (fragCoords[f] != null && fragCoords[f].length > 0)
          for (int i = 0; i < fragToWork[f].length; i++) {
            int w = fragToWork[f][i];
            if (w >= 0 && w < target.getAtomCount()) {
              double[] p = fragCoords[f][0][i];
              target.getAtom(w).setXYZ(p[0], p[1], p[2]);
            }
          }
    } else {
      for (int i = 0; i < target.getAtomCount() && i < coords.length; i++)
        target.getAtom(i).setXYZ(coords[i][0][0], coords[i][0][1], coords[i][0][2]);
    }
    target.setDim(3);
  }

  /** Stores this descriptor in the source molecule. */
  public void storeInSourceStructure() {
    combine();
    signature = signature(mol);
    mol.setPropertyObject(KEY, this);
  }

  /** Writes the conformers of fragment f (all of them for conf -1) to an SD file. */
  public void writeConformer(String fname, int f, int conf) {
    try (Writer w = new FileWriter(fname)) {
      double[][][] c = fragCoords[f];
      if (c == null)
        return;
      for (int k = 0; k < c.length; k++) {
        if (conf >= 0 && k != conf)
          continue;
        Molecule m = frags[f].cloneMolecule();
        ConformerEquivalenceUtils.setMolCoordinates(m, c[k]);
        m.setDim(3);
        m.setProperty("ENERGY", String.valueOf(fragEnergies[f][k]));
        w.write(m.toFormat("sdf"));
      }
    } catch (IOException e) {
      CleanArgs.reportException("Cannot write " + fname, e);
    }
  }

  /** The coordinates [atom][conformer][xyz]. */
  public double[][][] getCoords() {
    return coords;
  }

  /** Row 0: the energy of each conformer (kcal/mol). */
  public double[][] getEnergy() {
    return energy;
  }

  /** A text made of the atoms and bonds, to tell whether the structure changed. */
  static String signature(Molecule m) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < m.getAtomCount(); i++)
      sb.append(m.getAtom(i).getAtno()).append(',');
    sb.append('|');
    for (int b = 0; b < m.getBondCount(); b++) {
      MolBond bd = m.getBond(b);
      sb.append(m.indexOf(bd.getAtom1())).append('-').append(m.indexOf(bd.getAtom2())).append(':')
        .append(bd.getType()).append(',');
    }
    return sb.toString();
  }

  /** True if the molecule holds conformers of its present structure. */
  public static boolean check(Molecule m) {
    Object o = m.getPropertyObject(KEY);
    return o instanceof ConformersDescriptor && signature(m).equals(((ConformersDescriptor) o).signature);
  }

  /** Removes the stored conformers. */
  public static void invalidate(Molecule m) {
    m.setPropertyObject(KEY, null);
  }

  /** The stored descriptor; null if there is none, or if it is stale and evenIfChanged is off. */
  public static ConformersDescriptor getConformersDescriptor(Molecule m, boolean evenIfChanged) {
    Object o = m.getPropertyObject(KEY);
    if (!(o instanceof ConformersDescriptor))
      return null;
    return evenIfChanged || check(m) ? (ConformersDescriptor) o : null;
  }

  /**
   * The stored conformers as molecules, each with its "ENERGY" property; null without a
   * descriptor of the present structure (unless evenIfChanged).
   */
  public static Molecule[] getConformers(Molecule m, boolean evenIfChanged) {
    ConformersDescriptor d = getConformersDescriptor(m, evenIfChanged);
    if (d == null || d.coords == null)
      return null;
    int nc = d.coords.length == 0 ? 0 : d.coords[0].length;
    Molecule[] r = new Molecule[nc];
    for (int k = 0; k < nc; k++) {
      Molecule c = m.cloneMolecule();
      for (int i = 0; i < c.getAtomCount() && i < d.coords.length; i++)
        c.getAtom(i).setXYZ(d.coords[i][k][0], d.coords[i][k][1], d.coords[i][k][2]);
      c.setDim(3);
      c.setProperty("ENERGY", String.valueOf(d.energy[0][k]));
      r[k] = c;
    }
    return r;
  }

  /** Stores the given conformers [conformer][atom][xyz] and energies in m. */
  public static void createAndStoreConformersDescriptor(Molecule m, double[][][] c, double[] e) {
    ConformersDescriptor d = new ConformersDescriptor(m);
    int n = m.getAtomCount();
    d.coords = new double[n][c.length][];
    d.energy = new double[1][c.length];
    for (int k = 0; k < c.length; k++) {
      for (int i = 0; i < n; i++)
        d.coords[i][k] = c[k][i].clone();
      d.energy[0][k] = e == null ? 0 : e[k];
    }
    d.signature = signature(m);
    m.setPropertyObject(KEY, d);
  }
}
