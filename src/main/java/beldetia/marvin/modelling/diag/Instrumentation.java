package beldetia.marvin.modelling.diag;

import java.util.ArrayList;
import java.util.List;

/** Collects the anomalies of a clean run (non-converged or failed optimizations). */
public class Instrumentation {
  public static class Flag {
    public String toString() {
      return getClass().getSimpleName();
    }
  }

  public static class OptimizerNotConvergedFlag extends Flag {
  }

  public static class OptimizerExceptionFlag extends Flag {
  }

  private final List flags = new ArrayList();

  public void addFlag(Flag f) {
    flags.add(f);
  }

  public List getFlags() {
    return flags;
  }
}
