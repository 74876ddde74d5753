package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Collections;

/** The direct build of a plan leaf, and the parameter sets of a clean run. */
public class FuseBuilder {
  /** One parameter set of the clean: the gradient RMS limit of its optimizations. */
  public static class CleanParams {
    private final double optimizationLimit;

    public CleanParams(double optimizationLimit) {
      this.optimizationLimit = optimizationLimit;
    }

    public void printout(debugPrintout dp) {
      dp.println("Optimization limit (gradient RMS): " + optimizationLimit);
    }
  }

  /** Builds the conformers of a leaf's atoms from the molecule's start geometry. */
  public static class DirectFragmentBuildCommand extends BuildCommand {
    private final BuildSequence.BuildFrag node;

    public DirectFragmentBuildCommand(BuildCommand parent, BuildSequence.BuildFrag nd, debugPrintout printout) {
      node = nd;
      setParentCommand(parent);
      if (printout != null)
        nd.printout(printout, nd.getMol());
    }

    void initProgressMonitor() {
    }

    myMolecule getOrigMol() {
      return node.getMol();
    }

    boolean hasDirectBuildChildFailed() {
      return getState() == STATE_FAIL;
    }

    BuildSequence.Build getCommand() {
      return node;
    }

    int invokeBuild(int maxnconf) {
      return searchConformers(Collections.singletonList(startGeometry()), maxnconf);
    }
  }
}
