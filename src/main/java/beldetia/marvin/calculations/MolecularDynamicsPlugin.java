/*
 * Runs a molecular dynamics simulation on one input molecule and exposes the sampled trajectory
 * frames as the plugin's results. setParameters reads the parameters, then checks them by applying
 * them to a throwaway simulation, so that bad values fail before any run. run adds explicit
 * hydrogens and builds 3D coordinates where needed, then simulates and keeps the frames that the
 * result getters serve. A failed run leaves no frames and sets the error message.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Properties;

/**
 * Molecular dynamics of a molecule in the 3D clean's force field. The molecule gets its
 * hydrogens as atoms and, unless it is already 3D with all its hydrogens, a 3D clean; the
 * trajectory's frames (every samplinginterval steps) are the results.
 * Parameters: integrator (velocityverlet, stabilizedvelocityverlet, leapfrog), temperature (K),
 * stepno, steptime (fs), samplinginterval (steps).
 */
public class MolecularDynamicsPlugin extends CalculatorPlugin {
  private String integrator = "velocityverlet";
  private double temperature = 300;
  private int steps = 1000;
  private String stepTime = "1";
  private int sampling = 10;
  private Molecule input;
  /**
   * Starts empty so the result count is 0 before the first successful run.
   */
  private Molecule[] frames = new Molecule[0];
  private String error = "";

  /**
   * Each key falls back to the current field value, so a later call without a key keeps the
   * earlier setting.
   */
  public void setParameters(Properties params) throws PluginException {
    super.setParameters(params);
    integrator = params.getProperty("integrator", integrator).trim();
    temperature = number(params, "temperature", temperature);
    steps = (int) number(params, "stepno", steps);
    stepTime = params.getProperty("steptime", stepTime).trim();
    // The cast truncates: samplinginterval 2.9 becomes 2 and 0.5 becomes 0, which the next check
    // rejects; stepno is truncated the same way.
    sampling = (int) number(params, "samplinginterval", sampling);
    if (sampling < 1)
      throw new PluginException("The sampling interval must be at least 1 step: " + sampling);
    // An MDException from the throwaway simulation on an empty Molecule surfaces here as a
    // PluginException instead of at run time. The sampling interval is not passed to it, since the
    // check above covers it.
    try {
      MolecularDynamics check = new MolecularDynamics(new Molecule());
      check.setIntegrator(integrator);
      check.setTimeStep(stepTime);
      check.setStepNo(steps);
      check.setTemperature(temperature);
    } catch (MDException e) {
      throw new PluginException(e.getMessage());
    }
  }

  /**
   * Gives def only when the key is absent; a present value that is not a number after trimming
   * throws instead of falling back.
   */
  private static double number(Properties p, String key, double def) throws PluginException {
    String s = p.getProperty(key);
    if (s == null)
      return def;
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      throw new PluginException("Bad " + key + ": " + s);
    }
  }

  /**
   * Kept as given, not copied, so run adds hydrogens and coordinates to the caller's molecule
   * itself.
   */
  protected void setInputMolecule(Molecule mol) throws PluginException {
    input = mol;
  }

  public boolean run() throws PluginException {
    // Reset first so that a failing run never leaves the previous run's frames or message behind.
    error = "";
    frames = new Molecule[0];
    Molecule m = input;
    // hydrogenize reports whether it added atoms; a molecule that is already 3D is cleaned again
    // only when hydrogens were added.
    boolean added = m.hydrogenize(true);
    if (m.getDim() != 3 || added)
      m.clean(3, null);
    // When the clean still gives no 3D structure, run returns false with a message rather than
    // throwing.
    if (m.getDim() != 3) {
      error = "No 3D structure could be built.";
      return false;
    }
    try {
      MolecularDynamics md = new MolecularDynamics(m);
      md.setIntegrator(integrator);
      md.setTimeStep(stepTime);
      md.setStepNo(steps);
      md.setTemperature(temperature);
      md.setSamplingInterval(sampling);
      // Every setter runs before InitMD, so the simulation starts with this plugin's values.
      md.InitMD();
      md.RunMD();
      List<Molecule> f = md.getFrames();
      frames = f.toArray(new Molecule[0]);
      return true;
    } catch (MDException e) {
      // Simulation errors give a false result with the message, so callers read getErrorMessage
      // rather than catch.
      error = e.getMessage();
      return false;
    }
  }

  public String getErrorMessage() {
    return error;
  }

  public Object[] getResultTypes() {
    return new Object[] {"frames"};
  }

  /**
   * Gives the same count for any type, since frames is the only result type.
   */
  public int getResultCount(Object type) {
    return frames.length;
  }

  public int getResultDomain(Object type) {
    return 0;
  }

  public Object getResult(Object type, int index) throws PluginException {
    // An index outside 0 to frames.length - 1 throws ArrayIndexOutOfBoundsException.
    return frames[index];
  }

  public String getResultAsString(Object type, int index, Object result) throws PluginException {
    return ((Molecule) result).toFormat("cxsmiles");
  }

  /**
   * Gives the last frame, the end of the trajectory; with no frames, such as before a successful
   * run, this throws.
   */
  public Molecule getResultMolecule() throws PluginException {
    if (frames.length == 0)
      throw new PluginException("No frames.");
    return frames[frames.length - 1];
  }

  public Molecule[] getResultMolecules() throws PluginException {
    // Returns the internal array itself, so changes a caller makes to it show in later getResult
    // calls.
    return frames;
  }
}
