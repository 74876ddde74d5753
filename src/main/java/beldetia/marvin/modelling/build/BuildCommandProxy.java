/*
 * Lets a plan node reuse another command's build. The original molecule and the child-failure
 * check come from the target, and invokeBuild copies the target's coordinates and energies and
 * returns its state.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.struc.myMolecule;

/** Stands for another command that builds the same node; the target is built once and shared. */
public class BuildCommandProxy extends BuildCommand {
  private final BuildCommand target;
  private final BuildSequence.ProxyBuild node;

  public BuildCommandProxy(BuildCommand parent, BuildCommand target, BuildSequence.ProxyBuild nd) {
    this.target = target;
    this.node = nd;
    setParentCommand(parent);
  }

  void initProgressMonitor() {
  }

  myMolecule getOrigMol() {
    return target.getOrigMol();
  }

  boolean hasDirectBuildChildFailed() {
    return target.hasDirectFragmentBuildChildFailed_0();
  }

  BuildSequence.Build getCommand() {
    return node;
  }

  int invokeBuild(int maxnconf) {
    // A target that already succeeded with at least maxnconf conformers is reused without building
    // it again.
    if (target.getState() != STATE_SUCCESS || target.getCoordinates().length < maxnconf)
      target.build(maxnconf);
    coords = target.getCoordinates();
    energies = target.getEnergies();
    return target.getState();
  }
}
