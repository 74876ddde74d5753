package beldetia.marvin.modelling.struc;

import java.util.List;

/** The stereo centres whose arrangement a build must keep. */
public class StereoRequirements {
  /** A centre, its four ligands and the sign of their signed volume. */
  public static class Requirement {
    private final int centre;
    private final int[] ligands;
    private final double sign;

    Requirement(int centre, int[] ligands, double sign) {
      this.centre = centre;
      this.ligands = ligands;
      this.sign = sign;
    }

    public int getCentre() {
      return centre;
    }

    public int[] getLigands() {
      return ligands;
    }

    public double getSign() {
      return sign;
    }

    /** True if the coordinates have the required arrangement. */
    public boolean isKept(double[][] c) {
      return Math.signum(myMolecule.volume(c[ligands[0]], c[ligands[1]], c[ligands[2]], c[ligands[3]])) == sign;
    }

    public String toString() {
      return "centre " + centre + " ligands " + java.util.Arrays.toString(ligands) + (sign > 0 ? " +" : " -");
    }
  }

  private final Requirement[] reqs;

  StereoRequirements(myMolecule m, List<Requirement> list) {
    reqs = list.toArray(new Requirement[0]);
  }

  public int getSize() {
    return reqs.length;
  }

  public Object get(int i) {
    return reqs[i];
  }

  public Requirement getRequirement(int i) {
    return reqs[i];
  }

  /** The centre atoms. */
  public int[] getParityCenters() {
    int[] c = new int[reqs.length];
    for (int i = 0; i < c.length; i++)
      c[i] = reqs[i].getCentre();
    return c;
  }
}
