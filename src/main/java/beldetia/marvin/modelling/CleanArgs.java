package beldetia.marvin.modelling;

import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.util.myList;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The options of one 3D clean run, parsed from the rows of TextUtils.tokenizeOptions, with the
 * verbose level and the debug writer and tracer of the run.
 * <ul>
 * <li>S{fast|normal|fine|hyperfine}: optimization tolerance
 * <li>[conformers]{n}: search up to n conformers and store them in the molecule
 * <li>[noH]: build without the implicit hydrogens
 * <li>[optimizer]{1|2}: 1 the old (conjugate gradient) optimizer, 2 the gradient optimizer
 * <li>[writeconformers]{name}: write the conformers of fragment i to name.i.sdf
 * <li>V{n} or [verbose]{n}: verbose level on the error stream
 * <li>[debug]{n}: HTML trace in DEBUG/main/debug.html, n = visualisation level (0..3)
 * <li>[diag]{name}{param}: run a diagnostic module instead of the clean
 * </ul>
 */
public class CleanArgs {
  public static Tracer cltracer = null;
  public static int verboseLevel = 0;
  public static Instrumentation inst = null;
  public static BooleanSupplier cleanCanceller = null;

  public static final int OPT_LIMITS_FAST = 0;
  public static final int OPT_LIMITS_NORMAL = 1;
  public static final int OPT_LIMITS_FINE = 2;
  /** Gradient RMS limits of the final optimization, by speed. */
  public static final double[] OPT_LIMITS_VALUES = {0.05, 0.01, 0.001};
  public static int OPT_LIMITS_FINALOPT = OPT_LIMITS_NORMAL;
  public static double OPT_FINALSTEP_MINRMSD = 0.1;
  public static boolean OPT_FRAGCLEAN_HYPERFINE = false;
  public static int OPT_OPTIMIZERTOUSE = 2;

  public static myList params = null;
  public static boolean addHydrogens = true;
  public static boolean checkStereo = false;
  public static int maxnconf = 1;
  public static int minnconf = 0;
  public static String conformerFile = null;
  public static String[] diag = null;

  private static int verboseDepth = 0;

  /** Sets every option back to its default and closes the trace of an earlier run. */
  public static void reset() {
    if (cltracer != null && cltracer.getDebug() != null)
      cltracer.getDebug().close();
    cltracer = null;
    verboseLevel = 0;
    verboseDepth = 0;
    inst = new Instrumentation();
    OPT_LIMITS_FINALOPT = OPT_LIMITS_NORMAL;
    OPT_FINALSTEP_MINRMSD = 0.1;
    OPT_FRAGCLEAN_HYPERFINE = false;
    OPT_OPTIMIZERTOUSE = 2;
    params = new myList();
    addHydrogens = true;
    checkStereo = false;
    maxnconf = 1;
    minnconf = 0;
    conformerFile = null;
    diag = null;
  }

  /**
   * Sets the options from tokenized option rows.
   * @throws IllegalArgumentException for an unknown option or a bad argument
   */
  public static void parse(String[][] rows) {
    reset();
    for (int i = 0; i < rows.length; i++) {
      String[] row = rows[i];
      String name = row[0];
      String arg = row.length > 1 ? row[1] : "";
      if (name.equals("S")) {
        if (arg.equals("fast"))
          OPT_LIMITS_FINALOPT = OPT_LIMITS_FAST;
        else if (arg.equals("normal") || arg.equals(""))
          OPT_LIMITS_FINALOPT = OPT_LIMITS_NORMAL;
        else if (arg.equals("fine"))
          OPT_LIMITS_FINALOPT = OPT_LIMITS_FINE;
        else if (arg.equals("hyperfine")) {
          OPT_LIMITS_FINALOPT = OPT_LIMITS_FINE;
          OPT_FRAGCLEAN_HYPERFINE = true;
        } else
          throw badOption(row, "speed must be fast, normal, fine or hyperfine");
        params.add(new FuseBuilder.CleanParams(OPT_LIMITS_VALUES[OPT_LIMITS_FINALOPT]));
      } else if (name.equals("conformers")) {
        checkStereo = true;
        maxnconf = number(row, 1, 1000);
        minnconf = maxnconf;
      } else if (name.equals("noH")) {
        addHydrogens = false;
      } else if (name.equals("optimizer")) {
        OPT_OPTIMIZERTOUSE = number(row, 1, 2);
      } else if (name.equals("writeconformers")) {
        if (arg.length() == 0)
          throw badOption(row, "a file name is needed");
        conformerFile = arg;
      } else if (name.equals("V") || name.equals("verbose")) {
        verboseLevel = number(row, 0, 9);
      } else if (name.equals("debug")) {
        int level = arg.length() == 0 ? 1 : number(row, 0, 3);
        try {
          cltracer = new Tracer(new debugPrintout("debug.html"), level);
        } catch (IOException e) {
          throw new IllegalArgumentException("Cannot open the debug page: " + e.getMessage(), e);
        }
      } else if (name.equals("diag")) {
        diag = row;
      } else {
        throw badOption(row, "unknown option");
      }
    }
  }

  private static int number(String[] row, int min, int max) {
    String arg = row.length > 1 ? row[1] : "";
    try {
      int v = Integer.parseInt(arg);
      if (v >= min && v <= max)
        return v;
    } catch (NumberFormatException e) {
      // reported below
    }
    throw badOption(row, "a number from " + min + " to " + max + " is needed");
  }

  private static IllegalArgumentException badOption(String[] row, String why) {
    String msg = "Bad clean option \"" + row[0] + "\"" + (row.length > 1 ? " {" + row[1] + "}" : "") + ": " + why;
    reportError(msg);
    return new IllegalArgumentException(msg);
  }

  public static debugPrintout getDebug() {
    return cltracer == null ? null : cltracer.getDebug();
  }

  public static Tracer getTracer() {
    return cltracer;
  }

  public static int getVerboseLevel() {
    return verboseLevel;
  }

  public static boolean doVerbose() {
    return verboseLevel > 0;
  }

  public static void verbose(String s) {
    if (verboseLevel > 0) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < verboseDepth; i++)
        sb.append("  ");
      System.err.println(sb.append(s));
    }
  }

  public static void verboseInc(String s) {
    verbose(s);
    verboseDepth++;
  }

  public static void verboseDec(String s) {
    if (verboseDepth > 0)
      verboseDepth--;
    if (s != null && s.length() > 0)
      verbose(s);
  }

  public static void reportError(String s) {
    System.err.println("ERROR: " + s);
    if (getDebug() != null)
      getDebug().reportError(s);
  }

  public static void reportException(String s, Exception e) {
    reportError(s + ": " + e);
  }
}
