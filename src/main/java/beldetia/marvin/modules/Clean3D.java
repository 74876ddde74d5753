package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.build.FragClean;
import beldetia.marvin.modelling.diag.DiagModules;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

/**
 * The 3D clean module: builds 3D coordinates (and, on request, conformers) for a molecule.
 * Callbacks: "clean" (argument: Object[]{Molecule, String options}) runs the clean and returns
 * Boolean success; "checkDescriptorPresence" (Molecule) returns non-null if the molecule holds
 * stored conformers; "calcConformers" (Molecule) returns them as Molecule[], or null if there are
 * none or if the structure changed since (the stale conformers are then removed).
 */
public class Clean3D extends MarvinModule implements CallbackIface {
  /** Stopwatches of the engine's stages; null while timing is off. */
  public static Stopper OPT_stopper_OAtrigger = null;
  public static Stopper OPT_stopper_equivalences = null;
  public static Stopper OPT_stopper_Optimization = null;
  public static Stopper OPT_stopper_MD = null;
  /** Debug switch: the build reports failure without building. */
  public static boolean OPT_DEBUG_SKIPBUILD = false;
  /** Method of the old optimizer (Optimization.METHOD_*). */
  public static int OPT_TO_USE = Optimization.METHOD_CG;

  /** Adds up the time spent between start and stop. */
  public static class Stopper {
    private long total, started = -1;

    public void start() {
      started = System.nanoTime();
    }

    public void stop() {
      if (started >= 0)
        total += System.nanoTime() - started;
      started = -1;
    }

    public double getSeconds() {
      return total / 1e9;
    }
  }

  public Object callback(String verb, Object arg) {
    if ("clean".equals(verb)) {
      Object[] a = (Object[]) arg;
      return Boolean.valueOf(clean((Molecule) a[0], (String) a[1]));
    }
    if ("checkDescriptorPresence".equals(verb))
      return ConformersDescriptor.getConformersDescriptor((Molecule) arg, true) != null ? Boolean.TRUE : null;
    if ("calcConformers".equals(verb)) {
      Molecule mol = (Molecule) arg;
      if (ConformersDescriptor.getConformersDescriptor(mol, true) == null)
        return null;
      if (!ConformersDescriptor.check(mol)) {
        ConformersDescriptor.invalidate(mol);
        return null;
      }
      return ConformerEquivalenceUtils.getFullConformers(mol);
    }
    throw new IllegalArgumentException("Unknown Clean3D callback: " + verb);
  }

  /**
   * Cleans mol in 3D with the options (see CleanArgs; null for the defaults). The options and the
   * trace of a run are static, so one clean runs at a time.
   * @return true on success, when the molecule has its new coordinates
   * @throws IllegalArgumentException for a bad option string
   */
  public static synchronized boolean clean(Molecule mol, String opts) {
    try {
      CleanArgs.parse(TextUtils.tokenizeOptions(opts, null));
      if (CleanArgs.diag != null) {
        new DiagModules(CleanArgs.diag, mol).invoke();
        return true;
      }
      if (mol.getAtomCount() == 0)
        return true;
      if (mol.getDim() == 0)
        mol.clean(2, null);
      return FragClean.startClean(mol, CleanArgs.params, null, CleanArgs.addHydrogens, CleanArgs.checkStereo,
                                  CleanArgs.maxnconf, CleanArgs.minnconf, true, CleanArgs.conformerFile != null,
                                  CleanArgs.conformerFile);
    } finally {
      if (CleanArgs.getDebug() != null)
        CleanArgs.getDebug().close();
      CleanArgs.cltracer = null;
    }
  }
}
