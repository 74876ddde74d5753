/*
 * Runs molecular dynamics on a copy of a 3D molecule. InitMD must come first: it copies the
 * coordinates and sets up the force field, masses and random starting velocities. RunMD then
 * advances the shared position, velocity and force arrays. A frame with TIME and ENERGY properties
 * is kept every sampling interval, and a non-finite energy aborts the run.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Molecular dynamics of a 3D molecule in the clean's force field (Opt3D.Dreiding), with a
 * velocity Verlet or leapfrog integrator; the "stabilized" velocity Verlet rescales the
 * velocities to the set temperature at each step. Units: A, fs, amu, kcal/mol, K.
 */
public class MolecularDynamics {
  /** kcal/mol/A/amu in A/fs^2. */
  static final double ACC = 4.184e-4;
  /** Boltzmann constant in kcal/mol/K. */
  static final double KB = 0.0019872041;

  /**
   * The names setIntegrator accepts. They are matched ignoring case and stored in this spelling,
   * so RunMD can compare them with equals.
   */
  public static final String[] INTEGRATORS = {"velocityverlet", "stabilizedvelocityverlet", "leapfrog"};

  private final Molecule source;
  private myMolecule mol;
  private Opt3D.Dreiding ff;
  private double timeStep = 1;
  private int steps = 1000;
  private double temperature = 300;
  private String integrator = "velocityverlet";
  private int samplingInterval = 0;
  private int debugLevel = 0;
  /**
   * A fixed seed repeats the starting velocities for the same molecule and temperature.
   */
  private long seed = 1;
  /**
   * x is the myMolecule's own coordinate array, so moving atoms changes mol.coord. f holds the
   * forces, the negated energy gradient.
   */
  private double[][] x, v, f;
  private double[] mass;
  private final List<Molecule> frames = new ArrayList<Molecule>();
  private double lastTemperature, lastPotential;

  /** @param m a molecule with 3D coordinates (they are taken as they are) */
  public MolecularDynamics(Molecule m) {
    source = m;
  }

  /** The time step in fs. */
  public void setTimeStep(String fs) throws MDException {
    try {
      timeStep = Double.parseDouble(fs.trim());
    } catch (NumberFormatException e) {
      throw new MDException("Bad time step: " + fs);
    }
    // The negated test also rejects NaN, which parseDouble accepts.
    if (!(timeStep > 0) || timeStep > 10)
      throw new MDException("The time step must be above 0 and at most 10 fs: " + fs);
  }

  public void setStepNo(int n) throws MDException {
    if (n < 0)
      throw new MDException("Negative step count: " + n);
    steps = n;
  }

  /** level > 0 reports the temperature and energies on the error stream every sampling step. */
  public void setDebugLevel(int level, String unused) {
    debugLevel = level;
  }

  public void setTemperature(double t) throws MDException {
    // NaN fails t >= 0 and is rejected. Zero is allowed.
    if (!(t >= 0))
      throw new MDException("Negative temperature: " + t);
    temperature = t;
  }

  public void setIntegrator(String name) throws MDException {
    for (String s : INTEGRATORS)
      if (s.equalsIgnoreCase(name)) {
        integrator = s;
        return;
      }
    throw new MDException("Unknown integrator: " + name);
  }

  /** A frame is kept every n steps (0: none). */
  public void setSamplingInterval(int n) {
    samplingInterval = n;
  }

  /** Sets up the force field and Maxwell-Boltzmann velocities at the set temperature. */
  public void InitMD() throws MDException {
    if (source.getAtomCount() == 0)
      throw new MDException("Empty molecule");
    mol = new myMolecule(source, null);
    for (int i = 0; i < mol.atomCount; i++) {
      mol.coord[i][0] = source.getAtom(i).getX();
      mol.coord[i][1] = source.getAtom(i).getY();
      mol.coord[i][2] = source.getAtom(i).getZ();
    }
    ff = new Opt3D.Dreiding(mol, null);
    int n = mol.atomCount;
    x = mol.coord;
    mass = new double[n];
    for (int i = 0; i < n; i++)
      mass[i] = Math.max(1.0, PeriodicSystem.getMass(mol.anum[i]));
    Random r = new Random(seed);
    v = new double[n][3];
    // Each component has standard deviation sqrt(KB*T/m*ACC) in A/fs. For mass 1 at 300 K, this is
    // sqrt(0.59616*4.184e-4), about 0.0158.
    for (int i = 0; i < n; i++)
      for (int k = 0; k < 3; k++)
        v[i][k] = r.nextGaussian() * Math.sqrt(KB * temperature / mass[i] * ACC);
    // Drift is removed before scaling, so removing it does not pull the temperature off target.
    removeDrift();
    // At temperature 0 the factor is 0 and every velocity becomes zero.
    scaleTo(temperature);
    f = new double[n][3];
    // The first half kick in RunMD needs the forces at the starting positions.
    lastPotential = forces();
    frames.clear();
  }

  /** Runs the steps; returns a copy of the molecule at the last step. */
  public Molecule RunMD() throws MDException {
    if (ff == null)
      throw new MDException("InitMD was not called");
    boolean leapfrog = integrator.equals("leapfrog");
    boolean stabilized = integrator.equals("stabilizedvelocityverlet");
    int n = mol.atomCount;
    double dt = timeStep;
    // Leapfrog keeps velocities half a step behind the positions, so they are moved back half a
    // step once before the loop.
    if (leapfrog)
      for (int i = 0; i < n; i++)
        for (int k = 0; k < 3; k++)
          v[i][k] -= 0.5 * dt * f[i][k] / mass[i] * ACC;
    for (int s = 1; s <= steps; s++) {
      if (leapfrog) {
        for (int i = 0; i < n; i++)
          for (int k = 0; k < 3; k++) {
            v[i][k] += dt * f[i][k] / mass[i] * ACC;
            x[i][k] += dt * v[i][k];
          }
        lastPotential = forces();
      } else {
        // Velocity Verlet: a half kick with the old forces, a drift, new forces, then a second
        // half kick.
        for (int i = 0; i < n; i++)
          for (int k = 0; k < 3; k++) {
            v[i][k] += 0.5 * dt * f[i][k] / mass[i] * ACC;
            x[i][k] += dt * v[i][k];
          }
        lastPotential = forces();
        for (int i = 0; i < n; i++)
          for (int k = 0; k < 3; k++)
            v[i][k] += 0.5 * dt * f[i][k] / mass[i] * ACC;
        if (stabilized)
          scaleTo(temperature);
      }
      lastTemperature = currentTemperature();
      // The frames kept so far stay in the list when this throws.
      if (Double.isNaN(lastPotential) || Double.isInfinite(lastPotential))
        throw new MDException("The run became unstable at step " + s + "; use a smaller time step");
      // With interval 100 and dt 0.5, frames are kept at steps 100, 200 and so on, with TIME 50,
      // 100 and so on.
      if (samplingInterval > 0 && s % samplingInterval == 0) {
        Molecule fr = snapshot();
        fr.setProperty("TIME", String.valueOf(s * dt));
        fr.setProperty("ENERGY", String.valueOf(lastPotential));
        frames.add(fr);
        if (debugLevel > 0)
          System.err.println("step " + s + " T=" + lastTemperature + " E=" + lastPotential);
      }
    }
    return snapshot();
  }

  /** The frames kept by the last run. */
  public List<Molecule> getFrames() {
    return frames;
  }

  public double getKineticTemperature() {
    return lastTemperature;
  }

  private Molecule snapshot() {
    // Each frame is a clone of the source with the current positions. Only the atoms both
    // molecules have are copied.
    Molecule m = source.cloneMolecule();
    for (int i = 0; i < m.getAtomCount() && i < mol.atomCount; i++)
      m.getAtom(i).setXYZ(x[i][0], x[i][1], x[i][2]);
    m.setDim(3);
    return m;
  }

  private double forces() {
    double[][] g = new double[mol.atomCount][3];
    // ff.energy fills g with the gradient, and the forces are its negation.
    double e = ff.energy(x, g);
    for (int i = 0; i < mol.atomCount; i++)
      for (int k = 0; k < 3; k++)
        f[i][k] = -g[i][k];
    return e;
  }

  private double kinetic() {
    double e = 0;
    for (int i = 0; i < mol.atomCount; i++)
      e += 0.5 * mass[i] * (v[i][0] * v[i][0] + v[i][1] * v[i][1] + v[i][2] * v[i][2]) / ACC;
    return e;
  }

  private double currentTemperature() {
    // 3N−3 degrees of freedom, because drift is removed; for example, 10 atoms give 27. The floor
    // of 1 avoids dividing by zero for one atom.
    int dof = Math.max(1, 3 * mol.atomCount - 3);
    return 2 * kinetic() / (dof * KB);
  }

  private void scaleTo(double t) {
    double now = currentTemperature();
    if (now <= 0)
      return;
    // Kinetic energy goes with speed squared, hence the square root. Going from 600 K to 300 K
    // gives a factor of about 0.707.
    double s = Math.sqrt(t / now);
    for (int i = 0; i < mol.atomCount; i++)
      for (int k = 0; k < 3; k++)
        v[i][k] *= s;
  }

  private void removeDrift() {
    double[] p = new double[3];
    double mt = 0;
    for (int i = 0; i < mol.atomCount; i++) {
      mt += mass[i];
      for (int k = 0; k < 3; k++)
        p[k] += mass[i] * v[i][k];
    }
    // Subtracting total momentum over total mass leaves zero net momentum.
    for (int i = 0; i < mol.atomCount; i++)
      for (int k = 0; k < 3; k++)
        v[i][k] -= p[k] / mt;
  }
}
