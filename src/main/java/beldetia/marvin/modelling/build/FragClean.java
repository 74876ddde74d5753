/*
 * Cleans a molecule's 3D geometry fragment by fragment. startClean splits the molecule into
 * fragments through ConformersDescriptor, hands them to MultiFragBuildCommand, runs the build and
 * on success writes coordinates and optional conformer files back. Each fragment's BuildSequence
 * tree is turned into BuildCommand objects by the recursive createBuildCommand dispatcher,
 * starting from createRootBuildCommand. Proxy nodes in one tree share a single target command
 * through the static proxyTargets list, which is emptied after each root command is created and
 * replaced when a MultiFragBuildCommand is constructed. FragFragFuseBuildCommand joins two child
 * commands with a FragFragFuser.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.Vector;

public class FragClean {
  /**
   * Shared targets of proxy nodes, reused by createProxyBuildCommand while one fragment tree is
   * built; it is static, so the sharing spans every call until the list is emptied.
   */
  static Vector proxyTargets = new Vector();
  /**
   * Class objects for the runtime type checks in createBuildCommand, each loaded on first use and
   * then kept.
   */
  static Class buildFragClass;
  static Class buildFuseClass;
  static Class simpleBuildClass;

  /**
   * Returns true only when every fragment subtree builds with STATE_SUCCESS; coordinates are
   * written to the molecule, and conformer files are produced, only in that case.
   */
  public static boolean startClean(Molecule mol, myList paramsList, ProgressMonitor progressMonitor,
			    boolean addHydrogen, boolean checkStereo,
			    int maxnconf, int minnconf, boolean writeBack, boolean writeConformers,
			    String fname) {

    debugPrintout printout = CleanArgs.getDebug();
    // The returned tracer is not kept; only the call itself is made here.
    CleanArgs.getTracer();
    
    if (printout != null) {
      printout.println("StartClean() invoked");
      if (paramsList != null) {
	printout.incLevel("Parameters:");
	for (int ii = 0; ii < paramsList.size(); ii++) {
	  FuseBuilder.CleanParams param = (FuseBuilder.CleanParams) paramsList.get(ii);
	  param.printout(printout);
	}
	printout.decLevel();
      }
    }

    ConformersDescriptor cores = new ConformersDescriptor(mol);
    SelectionMolecule[] frames = cores.getFrags();
    
    // Build the build trees:
    
    if (printout != null)
      printout.println("Init build tree");

    MultiFragBuildCommand result = new MultiFragBuildCommand(frames, cores, minnconf, 
							     paramsList, addHydrogen);
    
    if (printout != null)
      printout.println("Invoke startBuild()");

    // Without stereo checking the conformer request is always forced to 1; with it, any value
    // below 1 is raised to 1, so build never sees a count below 1 (for example 0 becomes 1 with a
    // warning).
    if (checkStereo && maxnconf < 1) {
      maxnconf = 1;
      System.err.println("WARNING! Set expectedConformerCount to 1");
    }
    if (!checkStereo)
      maxnconf = 1;

    
    boolean success = result.build(maxnconf) == BuildCommand.STATE_SUCCESS;

    if (printout != null)
      printout.println("success="+success);

    // Invalidation runs whether or not the build succeeded.
    ConformersDescriptor.invalidate(mol);
    
    if (success) {
      // Fragments are placed before coordinates are written back, so the written coordinates
      // reflect the placed fragments.
      cores.placeFragments();
      cores.writeCoordsBack(null, writeBack, false);
      
      if (checkStereo)
	cores.storeInSourceStructure();
      
      if (writeConformers) {
	for (int i = 0; i < cores.getFrags().length; i++) {
	  // Each fragment gets its own file named from the base name and fragment index, for example
	  // "out.0.sdf", "out.1.sdf".
	  cores.writeConformer(fname+"."+i+".sdf", i, -1);
	}
      }

    }
    return success;
  }

  /**
   * Wraps a shared target command in a BuildCommandProxy. The target is found by comparing each
   * stored command's getCommand() with the proxy's base node; if none matches, one is created with
   * no parent, stored for later proxies and told to skip stereo checks.
   */
  static BuildCommand createProxyBuildCommand(BuildCommand parent, BuildSequence.ProxyBuild nd,
					      myMolecule frag, myList paramList,
					      debugPrintout printout) {

    if (printout != null)
      printout.println("Cerate Proxy");

    BuildSequence.Build command = nd.getBase();
    BuildCommand result = null;
    for (int ii = 0; ii < proxyTargets.size(); ii++) {
      BuildCommand cmd = (BuildCommand)proxyTargets.get(ii);
      if (cmd.getCommand().equals(command)) {
	result = (BuildCommand)proxyTargets.get(ii);
	break;
      }
    }

    if (result == null) {
      result = createBuildCommand(null, command, frag, paramList, printout);
      proxyTargets.add(result);
      result.doSkipStereoChecks();
    }
    
    return new BuildCommandProxy(parent, result, nd);
  }

  static BuildCommand createDirectBuildCommand(BuildCommand parent, BuildSequence.BuildFrag nd, myMolecule mol, myList paramList, debugPrintout printout) {
    // A fragment node that already carries a command returns that same command object instead of a
    // new one.
    if (nd.getOtherCommand() != null) {
      if (printout != null) {
	printout.println("Fragment query");
	nd.printout(printout, mol);
      }
      return nd.getOtherCommand();
    }
    
    return new FuseBuilder.DirectFragmentBuildCommand(parent, nd, printout);
  }

  /**
   * Chooses the fuse strategy: any resolved overlapping anchors or ghost bonds lead to an
   * OABuildCommand, timed by the stopper when one is set; otherwise a FragFragFuseBuildCommand is
   * built.
   */
  static BuildCommand createFuseBuildCommand(BuildCommand parent, 
						    BuildSequence.BuildFuse fuse, 
						    myMolecule mol, myList paramList, 
						    debugPrintout printout) {
    BuildCommand result = null;

    int[] oas = fuse.getResolvedOA();
    int[][] args = fuse.getGhostBonds();

    if ((oas != null && oas.length > 0) || (args != null && args.length > 0)) {
      // There are overlapping anchors or ghost bonds involved
      if (printout != null)
	printout.println("Resolve overlapping anch/ghost bonds");
      if (Clean3D.OPT_stopper_OAtrigger != null) Clean3D.OPT_stopper_OAtrigger.start();
      result = new OABuildCommand(parent, fuse);
      if (Clean3D.OPT_stopper_OAtrigger != null) Clean3D.OPT_stopper_OAtrigger.stop();
    }
    else {
      result = new FragFragFuseBuildCommand(parent, fuse, mol, paramList, printout);
    }

    return result;
  }    

  /**
   * Recursive dispatcher on the node's runtime type: fragment, fuse, simple and finally proxy
   * nodes. A node of none of the first three types is cast to ProxyBuild, so any other type ends
   * in a ClassCastException.
   */
  public static BuildCommand createBuildCommand(BuildCommand parent, BuildSequence.Build nd, myMolecule mol, myList paramList, debugPrintout printout) {

								    
    if ((buildFragClass == null ? (buildFragClass = loadClass("beldetia.marvin.modelling.build.BuildSequence$BuildFrag")) : buildFragClass).isInstance(nd))
      return createDirectBuildCommand(parent, (BuildSequence.BuildFrag)nd, mol, paramList, printout);
    if ((buildFuseClass == null ? (buildFuseClass = loadClass("beldetia.marvin.modelling.build.BuildSequence$BuildFuse")) : buildFuseClass).isInstance(nd)) {
      
      BuildSequence.BuildFuse fuse = (BuildSequence.BuildFuse)nd;
      // Follows the redirect chain to its last fuse, so the command is built for the node the
      // chain ends at.
      while (fuse.getRedirect() != null)
	fuse = fuse.getRedirect();
      return createFuseBuildCommand(parent, fuse, mol, paramList, printout);
    }
    if ((simpleBuildClass == null ? (simpleBuildClass = loadClass("beldetia.marvin.modelling.build.BuildSequence$SimpleBuild")) : simpleBuildClass).isInstance(nd))
      return ((BuildSequence.SimpleBuild)nd).getOtherCommand();
    return createProxyBuildCommand(parent, (BuildSequence.ProxyBuild)nd, mol, paramList, printout);		
  }

  public static BuildCommand createRootBuildCommand(BuildSequence.Build rootnd,
						    myMolecule frag, myList paramlist,
						    debugPrintout printout) {
    if (printout != null) {
      printout.printB("Create root build command");
      printout.print("<UL><LI>");
    }
    BuildCommand result = createBuildCommand(null, rootnd, frag, paramlist, printout);

    if (printout != null)
      printout.print("</UL>");

    // Emptying the list after the whole tree is created keeps proxies of one fragment tree from
    // being matched to targets of another.
    if (proxyTargets != null)
      proxyTargets.removeAllElements();
    return result;
  }

  static Class loadClass(String clasName) {
    try {
      return Class.forName(clasName);
    } catch (ClassNotFoundException ex) {
      // A missing class is reported as an Error carrying the original exception as its cause, so
      // callers need no checked-exception handling.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    }
  }
  /**
   * Top-level command holding one subtree per fragment; only the constructor and build(int) are
   * usable, the other overrides throw UnsupportedOperationException.
   */
  static class MultiFragBuildCommand extends BuildCommand{
    ConformersDescriptor cd;
    /**
     * Upper limit on conformers stored per fragment; a value of 0 or less keeps all of them.
     */
    int reportedConformerCount = -1;
    
    void initProgressMonitor() {
    }
    myMolecule getOrigMol() {
      throw new UnsupportedOperationException(
                                          "Not a planned feature");
    }
    double[][][] getCoordinates() {
      throw new UnsupportedOperationException(
                                          "Not a planned feature");
    }
    public int buildMore() {
      throw new UnsupportedOperationException(
                                          "Not a planned feature");
    }
    boolean hasDirectBuildChildFailed() {
      throw new UnsupportedOperationException(
                                          "Not a planned feature");
    }
    public double[][][] getMoreCoordinates() {
      throw new UnsupportedOperationException(
                                          "Not a planned feature");
    }
    BuildSequence.Build getCommand() {
      throw new UnsupportedOperationException(
                                          "Not a planned feature");
    }
    public MultiFragBuildCommand(SelectionMolecule[] molecules, ConformersDescriptor cores,
                                 int minConformerCount, myList params, boolean addHydrogens) {
      super();
      // Replacing the list ensures no proxy target from an earlier run is reused by the trees
      // built below.
      if (proxyTargets != null)	proxyTargets.removeAllElements();
      proxyTargets = new Vector();
      cd = cores;
      reportedConformerCount = minConformerCount;
      
      debugPrintout printout = CleanArgs.getDebug();
      if (printout != null)
        printout.incLevel("Init fragment build tree");
      for (int ii = 0; ii < molecules.length; ii++) {
        if (printout != null) {
          if (ii != 0)
            printout.printHR();
          printout.printBC("FRAGMENT#"+ii);
        }
        myMolecule fragment = new myMolecule(molecules[ii], printout);
        if (CleanArgs.doVerbose()) {
          CleanArgs.verboseInc("Stereo requirements for fragment "+ii);
          if (fragment.stereo != null) {
            for (int jj = 0; jj < fragment.stereo.getSize(); jj++)
              CleanArgs.verbose(fragment.stereo.get(jj).toString());
          }
          CleanArgs.verboseDec("");
        }
        if (printout != null) {
          printout.println("Debug null "+(CleanArgs.getDebug() == null));
          fragment.placeApplet("Molecule");
          printout.println("Debug null "+(CleanArgs.getDebug() == null));
          printout.incLevel("Molecule details");
          printout.println("Debug null "+(CleanArgs.getDebug() == null));
          fragment.printout(printout);
          printout.println("Debug null "+(CleanArgs.getDebug() == null));
          printout.decLevel();
        }
        if (printout != null)
          printout.println("Invoke BuildSequence constructor");
        BuildSequence buildSeq = new BuildSequence(fragment, addHydrogens);
        if (printout != null)
          printout.printBC("Build seq -> build tree");
        // Each fragment's root command is added to subtrees in fragment order, so index ii here
        // matches the fragment index passed to storeResults in build.
        BuildCommand fbc = createRootBuildCommand(buildSeq.getTree(), fragment, params, printout);
        subtrees.add(fbc);
      }
      if (printout != null)
        printout.decLevel();
    }
    int invokeBuild(int maxnconf) {
      throw new UnsupportedOperationException("Not a planned feature");
    }
    public int build(int maxnconf) {
      
      // With the skip option set, no subtree is built and the command reports STATE_FAIL at once.
      if (Clean3D.OPT_DEBUG_SKIPBUILD) {
	setState(STATE_FAIL);
	
	return getState();
      }
      
      debugPrintout printout = CleanArgs.getDebug();
      // The state starts as success and is overwritten only by the first failing subtree.
      setState(STATE_SUCCESS);
      for (int ii = 0;ii < subtrees.size(); ii++) {
	if (printout != null && ii != 0)
	  printout.printHR();
	if (printout != null)
	  printout.printBC("FRAGMENT#"+ii);

	BuildCommand bc = (BuildCommand)subtrees.get(ii);
	bc.setOptimizationLimitForOptAll(CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FINALOPT]);

	bc.canFallFAST = true;
	bc.setUseHBonds(true);
	bc.setMinRMSD(CleanArgs.OPT_FINALSTEP_MINRMSD);
	
	// When the required minimum RMSD exceeds 0.101, setMaxEqConfEDiff is given -1.0 instead of
	// keeping its default.
	if (CleanArgs.OPT_FINALSTEP_MINRMSD > 0.101) {
	  bc.setMaxEqConfEDiff(-1.0);
	}

	if (printout != null)
	  printout.println("Invoke startBuild in subtree");
	
	// Fragments are built one after another; a later fragment is not attempted once an earlier one
	// failed.
	int result = bc.build(maxnconf, false, false, true);

	if (result == STATE_SUCCESS && CleanArgs.OPT_FRAGCLEAN_HYPERFINE) {
	  result = bc.doHyperfine();
	}
	
	double[][][] coords = null;
	double[] ens = null;
	if (result == STATE_SUCCESS) {
	  
	  // sort conformers according to energy
	  MultiConformerImpl mConf = new MultiConformerImpl();
	  mConf.setCoordinates(bc.getCoordinates());
	  mConf.setEnergies(bc.getEnergies());
	  
	  // Conformers are sorted by energy first, so the limit below keeps the lowest-energy ones:
	  // with 10 conformers and a limit of 3, positions 0 to 2 of the sorted list are stored.
	  mConf.sortByEnergy();
	  coords = mConf.getCoordinates();
	  ens = mConf.getEnergies();
	  
	  int[] atList = bc.getAtomList();
	  int frAtoms = atList.length;
	  int cpl = coords.length;
	  if (reportedConformerCount > 0)
	    cpl = Math.min(reportedConformerCount, coords.length);
	  
	  double[][][] frCoords = new double[cpl][frAtoms][];
	  double[] frEn = new double[cpl];
	  for (int pos = 0; pos < frCoords.length; pos++) {
	    frEn[pos] = ens[pos];
	    for(int frInd = 0; frInd < frAtoms; frInd++) {
	      double[] coord = coords[pos][frInd];
	      
	      // Coordinates are moved from build order into atom-list order: with atList {2,0,1},
	      // coords[pos][0] goes to slot 2. Each atList entry must be below frAtoms, and the row
	      // arrays are shared, not copied.
	      frCoords[pos][atList[frInd]] = coord;
	    }
	  }
	  cd.storeResults(ii, frCoords, frEn);
	}
	
	// The failing result becomes this command's state and stops the loop.
	if (result != STATE_SUCCESS) {
	  setState(result);
	  break;
	}
      }
      
      return getState();
    }
  }
  static class FragFragFuseBuildCommand extends BuildCommand {
    
    /**
     * The fuse node this command executes; returned by getCommand.
     */
    BuildSequence.BuildFuse cmd = null;

    /**
     * True when either child command reports a failed direct fragment build.
     */
    boolean hasDirectBuildChildFailed() {
      return builder1.hasDirectFragmentBuildChildFailed_0()
	|| builder2.hasDirectFragmentBuildChildFailed_0();
    }
    
    myMolecule mol = null;
    void initProgressMonitor() {
    }

    myMolecule getOrigMol() {
      return mol;
    }

    int[] fragatomsInv = null;

    BuildCommand builder1 = null;
    BuildCommand builder2 = null;

    /**
     * Created lazily on the first invokeBuild and reused by later calls.
     */
    FragFragFuser fffuser = null;

    /**
     * Runs the fuse through FragFragFuser using the two child builders and the parity centers of
     * the command's molecule. Any Exception is caught, logged to the error stream and to the debug
     * printout if present, and turned into the return value 2 instead of being thrown.
     */
    int invokeBuild(int maxnconf) { 
      
      debugPrintout printout = CleanArgs.getDebug();
      if (printout != null) {
	printout.incLevel("Command");
	getCommand().printout(printout, getCommand().getMol());
	printout.decLevel();
      }
      
      try {
	if (fffuser == null)
	  fffuser = new FragFragFuser(builder1, builder2, this, getCommand().getMol().stereo.getParityCenters());
	
	if (CleanArgs.verboseLevel > 0)
	  CleanArgs.verboseInc("Invoke fuse");
	
	int result = fffuser.invokeBuild(maxnconf);
	
	if (CleanArgs.verboseLevel > 0)
	  CleanArgs.verboseDec("RETURNED "+getStateString()+" isPartialSuccess="+fffuser.isPartialSuccess());
	
	return result;
      } catch (Exception ex) {
	System.err.println("ERROR! Exception: "+ex.getMessage());
	System.err.println("This build will report FAIL, exception not thrown.");
	ex.printStackTrace();
	if (printout != null) {
	  printout.reportError("Exception in FragFragFuser "+ex.getMessage());
	  printout.println("Exception:");
	  ex.printStackTrace(printout.getPrintWriter());
	}
	return 2;
      }
    }

    BuildSequence.Build getCommand() {
      return cmd;
    }


    public FragFragFuseBuildCommand(BuildCommand parent, BuildSequence.BuildFuse fuse,
				    myMolecule mol, myList paramList, debugPrintout printout) {
      
      if (printout != null) {
	printout.println("Frag-Frag fuse command init");
	printout.incLevel("Command");
	fuse.printout(printout, fuse.getMol());
	printout.decLevel();
	printout.print("<UL>");
      }
      
      this.cmd = fuse;
      this.mol = mol;

      BuildSequence.Build fr1 = fuse.getFrag1();
      BuildSequence.Build fr2 = fuse.getFrag2();

      // The parent is set before the children are created, since they receive this command as
      // their parent.
      setParentCommand(parent);

      if (printout != null) {
	getFragment().getFragMol().placeApplet("Fragment");
	printout.print("<LI>Create build command for left fragment<BR>");
      }
      
      // The left and right fragments are built as separate subtrees and added in that order, so
      // builder1 is always the first subtree and builder2 the second.
      builder1 = FragClean.createBuildCommand(this, fr1, mol, paramList, printout);
      addSubtree(builder1);

      if (printout != null)
	printout.print("</LI><LI>Create build command for right fragment<BR>");
      
      builder2 = FragClean.createBuildCommand(this, fr2, mol, paramList, printout);
      addSubtree(builder2);
      
      if (printout != null)
	printout.print("</LI></UL>");
    }
    
  }// FragFragFuseBuildCommand
}
// FragClean
