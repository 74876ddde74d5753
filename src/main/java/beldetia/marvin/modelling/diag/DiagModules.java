package beldetia.marvin.modelling.diag;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.build.BuildCommand;
import beldetia.marvin.modelling.build.BuildSequence;
import beldetia.marvin.modelling.build.FragClean;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.struc.Molecule;

public class DiagModules {
  String[] args = null;
  Molecule molecule = null;
  boolean lookup = true;
  
  //**************************************
  //Runs a build command until it is no longer unfinished.
  void invokeFB(BuildCommand B, debugPrintout DP) {
    // Runs one build step and, when debug output is on, traces it one level deeper and prints the
    // resulting state. With DP null the build runs without any trace.
    if (DP!=null) DP.incLevel("startBuild()");
    B.build(10);
    if (DP!=null) { DP.decLevel(); DP.println("State: "+B.getStateString()); }

    // Only an unfinished command (neither success 1 nor failure 2) is asked for more work.
    while (B.getState()!=BuildCommand.STATE_SUCCESS && B.getState()!=BuildCommand.STATE_FAIL) { //Continue build.
      if (DP!=null) DP.incLevel("buildMore()");
      B.buildMore();
      if (DP!=null) { DP.decLevel(); DP.println("State: "+B.getStateString()); }
    }
  } 
    
  //**************************************
  //Test 1. Test FB fallback.
  void testFBFB() { //FB fallback test
    //Construct a myMolecule conformer.
    debugPrintout DP = CleanArgs.getDebug();
    if (DP!=null) { DP.printBC("FuseBuilder fallback test"); DP.println("Constructing molecule"); }

    Molecule m = null;
    try {
    m = MolImporter.importMol("CCCCC");
    } catch (Exception MIE) { 
      MIE.printStackTrace(); 
      return;
    }
    
    //Optional - clean up input.
    m.hydrogenize(true);
    m.clean(2,null);

    //Construct myMolecule.
    myMolecule mm = new myMolecule(m.findFrags()[0],DP);

    Tracer t = CleanArgs.getTracer();
    if (t!=null) t.changeTaskID(2);
    if (DP!=null) mm.placeApplet("Constructed structure");
    
    //BuildFrag over all atoms.
      int[] a1 = new int[mm.atomCount];
      // Identity index list 0..mm.atomCount-1. The same list is passed as the first and third set below,
      // and the second set comes from IntSet(0).
      for (int i=0;i<a1.length;i++) a1[i] = i;
    BuildSequence.BuildFrag bf = new BuildSequence.BuildFrag(new IntSet(a1),new IntSet(0),new IntSet(a1),mm);
    
    //FB fallback.
    BuildCommand FB  = FragClean.createBuildCommand(null,bf,mm,null,DP);

      invokeFB(FB,DP);
  }
  
  //**************************************
  //Test 2. Test FF fallback on a 2 butane chain.
  void testFFFB(int x) {
    //Choose input structure, and decomposition.

    //Construct a myMolecule conformer.
    debugPrintout DP = CleanArgs.getDebug();
    if (DP!=null) { DP.printBC("FragFuser fallback test"); DP.println("Constructing molecule"); }

    Molecule m = null;
    int[] a1 = null;
    int[] f1 = null;
    int[] e1 = null;
    int[] a2 = null;
    int[] f2 = null;
    int[] e2 = null;
    try {
	     // In each case f and e split a exactly. Case 0: a1 has 14 indices, 3 in f1 and 11 in e1.
	     // a2 has 14 indices, 3 in f2 and 11 in e2. The two share 7, 10, 11, 12 and 13.
	     switch(x) {
      case 0:
	       m = MolImporter.importMol("[H]C([H])([H])C([H])([H])C([H])([H])C([H])([H])C([H])([H])C([H])([H])C([H])([H])[H]");
	       a1 = new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13};
	       f1 = new int[]{11,12,13};
	       e1 = new int[]{0,1,2,3,4,5,6,7,8,9,10};
	       a2 = new int[]{7,10,11,12,13,14,15,16,17,18,19,20,21,22};
	       f2 = new int[]{7,11,12};
	       e2 = new int[]{10,13,14,15,16,17,18,19,20,21,22};
	       break;
	     // Case 1: a1 has 8 indices, 1 in f1 and 7 in e1. a2 has 14 indices, 3 in f2 and 11 in e2.
	     // The two share 1, 2, 3, 4 and 7.
	     case 1:
	       m = MolImporter.importMol("[H]OC([H])(N([H])[H])C([H])([H])C([H])([H])C([H])([H])[H]");
	       a1 = new int[]{0,1,2,3,4,5,6,7};
	       f1 = new int[]{7};
	       e1 = new int[]{0,1,2,3,4,5,6};
	       a2 = new int[]{1,2,3,4,7,8,9,10,11,12,13,14,15,16};
	       f2 = new int[]{1,3,4};
	       e2 = new int[]{2,7,8,9,10,11,12,13,14,15,16};
	       break;
	     default: System.err.println("FragFuserFallbackTest takes 0 or 1"); return;
       }
    } catch (Exception MIE) { 
      MIE.printStackTrace(); 
      return;
    }
    
    //Optional - clean up input.
    m.clean(2,null);

    //Construct myMolecule.
    myMolecule mm = new myMolecule(m.findFrags()[0],DP);

    Tracer t = CleanArgs.getTracer();
    if (t!=null) t.changeTaskID(2);
    if (DP!=null) mm.placeApplet("Constructed structure");

    //BuildFuse and BuildFrag.
    BuildSequence.BuildFrag b1 = new BuildSequence.BuildFrag(new IntSet(a1),new IntSet(f1),new IntSet(e1),mm);
    BuildSequence.BuildFrag b2 = new BuildSequence.BuildFrag(new IntSet(a2),new IntSet(f2),new IntSet(e2),mm);
    // The two fragments overlap in the indices listed above, so the fuse step has shared atoms to
    // join on.
    BuildSequence.BuildFuse bf = new BuildSequence.BuildFuse(b1,b2);
    
    //Invoke FF.
    BuildCommand FF  = FragClean.createBuildCommand(null,bf,mm,null,DP);
      invokeFB(FF,DP);
  }
  
  //**************************************
  //Test 3. Test the BuildSequence constructor for a given input.
  void testBuildSequence(Molecule m2) {
    //Construct a myMolecule conformer.
    debugPrintout DP = CleanArgs.getDebug();
    if (DP!=null) { DP.printBC("Sequencer test"); DP.println("Constructing molecule"); }

    // m is the caller's molecule object, not a copy, so hydrogenize and clean below act on the
    // stored molecule.
    Molecule m = m2;
    
    //Optional - clean up input.
    m.hydrogenize(true);
    m.clean(2,null);

    //Construct myMolecule.
    myMolecule mm = new myMolecule(m.findFrags()[0],DP);

    Tracer t = CleanArgs.getTracer();
    if (t!=null) t.changeTaskID(2);
    if (DP!=null) mm.placeApplet("Constructed structure");

    //Invoke BuildSequence.
    if (DP!=null) DP.printBC("Invoke BuildSequence constructor");
      // Constructed only for its side effects and trace output. The result is discarded. lookup is
      // true unless setLookup changed it.
      new BuildSequence(mm,lookup);
    if (DP!=null) DP.printB("BuildSequence constructor returned");
  }

  //**************************************  
  //Invokers.  
  //Runs the test module named by the first diag parameter.  
  public void invoke() {    
    // The module name is args[1]; args[0] is not read here. The constructor guarantees at least
    // two entries, so args[1] exists.
    if (args[1].equals("FuseBuilderFallbackTest"))      testFBFB();  // No argument
    else if (args[1].equals("FragFuserFallbackTest") ) { //Parameter: 0 or 1
      int x = 0;
      // A missing args[2] or non-numeric text is caught here: the trace is printed and the test is
      // not run.
      try { x = Integer.parseInt(args[2]); } 
      catch (Exception ex) { 
        ex.printStackTrace();
        return;
      }
      testFFFB(x);
    }
    else if (args[1].equals("BuildSequenceTest")) // No argument
      testBuildSequence(molecule);
    else { //Unknown
        // An unknown name is reported and then thrown, so the caller sees the failure rather than
        // a silent no-op.
        System.err.println("Unknown module: "+args[1]);
        throw new UnsupportedOperationException("Unknown module");
    }
  } 

  /** Set global lookup parameter.
   * @param l True if lookup is to be allowed.*/
  public void setLookup(boolean l) { lookup = l; }

  //**************************************    
  //Stores the diag parameters; prints usage and throws if none are given.
  public DiagModules(String[] args, Molecule molecule) {
    System.err.println("DiagModules() constructed."); 
    // At least two entries are required because invoke reads args[1] without checking.
    if (args.length<=1) {
      System.err.println("No diag parameters given");
      System.err.println("   usage: ....[diag]{function}.... or ...[diag]{function}{param}....");
      System.err.println("   available functions:");
      System.err.println("     {FuseBuilderFallbackTest}    on a pentane structure");
      System.err.println("     {FragFuserFallbackTest}0      on a 2 x butane");
      System.err.println("     {FragFuserFallbackTest}1      on a 2 x butane");
      System.err.println("     {BuildSequenceTest}           on the given structure");

      throw new UnsupportedOperationException("No parameters given.");
    }
      
    this.args = args;
    this.molecule = molecule;
  }
    
}
