package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Collections;

/**
 * A fuse whose parts overlap in their anchors or are joined by bonds between anchors: the two
 * parts are not built apart; their union is built directly.
 */
public class OABuildCommand extends BuildCommand {
  private final BuildSequence.BuildFuse fuse;

  public OABuildCommand(BuildCommand parent, BuildSequence.BuildFuse fuse) {
    this.fuse = fuse;
    setParentCommand(parent);
  }

  void initProgressMonitor() {
  }

  myMolecule getOrigMol() {
    return fuse.getMol();
  }

  boolean hasDirectBuildChildFailed() {
    return false;
  }

  BuildSequence.Build getCommand() {
    return fuse;
  }

  int invokeBuild(int maxnconf) {
    return searchConformers(Collections.singletonList(startGeometry()), maxnconf);
  }
}
