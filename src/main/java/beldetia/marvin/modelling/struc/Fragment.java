/*
 * Builds a standalone molecule from a subset of a larger myMolecule's atoms, with anchor atoms
 * turned into hydrogens, and runs force-field work on coordinate arrays for it: Dreiding energy,
 * two kinds of gradient optimization, molecular dynamics, conformer equivalence and duplicate
 * removal, and a steric check. The fragment molecule, the Dreiding object, both optimizer objects,
 * the 1-3 neighbour tables and one equivalence search are built on first use and cached in fields.
 * The Dreiding object wraps the fragment molecule and the optimizers wrap the Dreiding object, so
 * reset flags are passed down that chain. Coordinates are double[atom][3] arrays indexed like the
 * fragment molecule; they are copied into the cached molecule before each computation, and
 * optimization and MD write their results back into the caller's array. Debug output, tracing and
 * timing go through static state in CleanArgs, Clean3D and Opt3D.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.linalg.FunctionAdapter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Vector;

/**
 * Each instance belongs to one atom subset of basemol, and every energy or optimization call
 * overwrites the coordinates of the shared cached molecule, so an instance works on one coordinate
 * set at a time.
 */
public class Fragment {
    /**
     * Molecule whose atom indices are used by atomlist and anchors.
     */
    private myMolecule basemol = null;
    /**
     * Indices into basemol of the fragment's atoms; the position of an entry in this array is that
     * atom's index in the fragment molecule and in every coordinate array.
     */
    private int[] atomlist = null;
    /**
     * Indices into basemol (not fragment indices) of atoms that get atomic number 1 in the
     * fragment; a bond between two anchors is left out.
     */
    private int[] anchors = null;
    /**
     * Cached result of getFragMol; the Dreiding object and both optimizers are built on top of it.
     */
    myMolecule fragMol = null;
    /**
     * Cached Dreiding force field shared by calcDreiding, getOpt and getGOpt.
     */
    Opt3D.Dreiding dreiding = null;
    /**
     * Default for calcDreiding and invokeOldOptim; false disables the H-bond term.
     */
    boolean useHBondsInDreiding = false;
    /**
     * Optimizer used when CleanArgs.OPT_OPTIMIZERTOUSE is 1; it is kept across calls.
     */
    Optimization opt = null;
    /**
     * Optimizer used for any other OPT_OPTIMIZERTOUSE value; invokeNewOptim rebuilds it on every
     * call.
     */
    GradientOptimization gopt = null;
    /**
     * For each fragment atom, the atoms that share a neighbour with it (1-3 pairs); the three
     * arrays are filled together in getAtom13position.
     */
    BitSet atom13position[] = null;
    BitSet atom13positionInRing4[] = null;
    BitSet atom13positionInRing5[] = null;
    /**
     * Cached search used by the two-argument isEquivalent, with its geometry tolerance fixed at
     * 0.1.
     */
    Substructure3DSearch subs = null;

    /**
     * Fills all three 1-3 tables on the first call and returns the plain one. The tables are never
     * rebuilt, which stays consistent because rebuilding fragMol with reset throws if the topology
     * changes.
     */
    public BitSet[] getAtom13position() {
        if (atom13position == null) {
            myMolecule fragMol = getFragMol();
            atom13position = new BitSet[fragMol.atomCount];
            atom13positionInRing4 = new BitSet[fragMol.atomCount];
            atom13positionInRing5 = new BitSet[fragMol.atomCount];

            for (int i = 0; i < fragMol.atomCount; i++) {
                atom13position[i] = new BitSet(fragMol.atomCount);
                atom13positionInRing4[i] = new BitSet(fragMol.atomCount);
                atom13positionInRing5[i] = new BitSet(fragMol.atomCount);
            }

            // For each centre atom i, every ordered pair of its neighbours is marked, including a
            // neighbour paired with itself; checkSteric only queries distinct pairs.
            for (int i = 0; i < fragMol.atomCount; i++) {
                for (int k = 0; k < fragMol.ctab[i].length; k++) {
                    for (int l = 0; l < fragMol.ctab[i].length; l++) {
                        int l1 = fragMol.ctab[i][k];
                        int l2 = fragMol.ctab[i][l];

                        // A pair already marked through an earlier centre shares two neighbours,
                        // as the opposite corners of a four-membered ring do. In cyclobutane
                        // 0-1-2-3, centre 1 marks 0/2 and centre 3 then finds it set, so 0/2 goes
                        // into the ring-4 table.
                        if (atom13position[l1].get(l2)) {
                            atom13positionInRing4[l1].set(l2);
                        }

                        atom13position[l1].set(l2);
                    }
                }
            }

            // Only five-membered SSSR rings are used here; without SSSR data the ring-5 table
            // stays empty.
            if (fragMol.SSSR != null) {
                for (int i = 0; i < fragMol.SSSR.length; i++) {
                    if (fragMol.SSSR[i].length == 5) {
                        for (int k = 0; k < fragMol.SSSR[i].length; k++) {
                            int l1 = fragMol.SSSR[i][k];
                            // Each ring atom is paired with the atom two places ahead, wrapping
                            // round. For ring [a,b,c,d,e] this gives a/c, b/d, c/e, d/a and e/b,
                            // marked in both directions.
                            int l2 = fragMol.SSSR[i][(k + 2) % fragMol.SSSR[i].length];
                            atom13positionInRing5[l1].set(l2);
                            atom13positionInRing5[l2].set(l1);
                        }
                    }
                }
            }
        }

        return atom13position;
    }

    public BitSet[] getAtom13positionInRing4() {
        // Filling the plain table also fills this one, so a first call from here builds all three.
        if (atom13positionInRing4 == null)getAtom13position();
        return atom13positionInRing4;
    }

    public BitSet[] getAtom13positionInRing5() {
        if (atom13positionInRing5 == null)getAtom13position();
        return atom13positionInRing5;
    }


    /*
     * CONSTRUCTORS
     */


    public Fragment(myMolecule basemol, int[] atomlist, int[] anchors) {
        // The arrays are kept as passed, not copied, so changes the caller makes before the
        // fragment is first built show up in getFragMol.
        this.basemol = basemol;
        this.atomlist = atomlist;
        this.anchors = anchors;
    }


    /*
     * BASIC GETTERS
     */


    public int[] getAtomList() {
        return atomlist;
    }


    public int getAtomCount() {
        return atomlist.length;
    }


    public int[] getAnchors() {
        return anchors;
    }


    public myMolecule getBaseMol() {
        return basemol;
    }


    /*
     * DREIDING FUNCTIONS
     */


    public Opt3D.Dreiding getDreiding() {
        return getDreiding(false, false);
    }


    /**
     * resetFragMol has an effect only when a new Dreiding object is built, either because reset is
     * set or because none is cached yet.
     */
    public Opt3D.Dreiding getDreiding(boolean reset, boolean resetFragMol) {
        if (reset) {
            dreiding = null;
        }
        if (dreiding == null) {
            debugPrintout dbg = CleanArgs.getDebug();
            if (dbg != null) {
                dbg.incLevel("Invoke Dreiding constructor");
            }
            // A rebuilt fragment molecule has to match the old topology, or getFragMol throws
            // before the Dreiding object is replaced.
            myMolecule fm = getFragMol(resetFragMol);
            dreiding = new Opt3D.Dreiding(fm, dbg);
            if (dbg != null) {
                dbg.decLevel();
            }
        }
        return dreiding;
    }


    public static myMolecule retrieveMolceuleFromDreiding(Opt3D.Dreiding dr) {
        // The cast assumes the Dreiding object was built over a myMolecule, which getDreiding
        // always does.
        return (myMolecule) dr.getMol();
    }


    public double calcDreiding(double[][] c) {
        return calcDreiding(c, useHBondsInDreiding);
    }


    /**
     * Writes c into the cached Dreiding molecule and returns its energy. The Dreiding object is
     * the cached one, so the molecule keeps these coordinates after the call.
     */
    public double calcDreiding(double[][] c, boolean useHBond) {
        double energy = 0.0;
        Opt3D.Dreiding dreiding = getDreiding();

        // The Dreiding object is reused across calls, so a corrupted state left by an earlier
        // evaluation is cleared before this one.
        dreiding.clearCorrupted();
        // The flag is set on every call because the shared Dreiding object keeps the last setting,
        // and other callers may have used a different value.
        dreiding.setDisableHBond(!useHBond);
        myMolecule fm = retrieveMolceuleFromDreiding(dreiding);
        if (c == null) {
            System.err.println("c==null");
        }
        if (fm == null) {
            System.err.println("fm==null");
        }
        // A size mismatch is only reported. The copy below reads fm.atomCount rows of three values from c,
        // so c needs at least that many.
        if (c.length != fm.atomCount) {
            System.err.println("Consystency error in calcDreiding().");
        }

        for (int i = 0; i < fm.atomCount; i++) {
            for (int k = 0; k < 3; k++) {
                fm.coord[i][k] = c[i][k];
            }
        }

        // The tracer node ID is saved so that decDetail can return to this node after the energy
        // call, which raises the detail level to 11.
        int cltc = -1;
        if (CleanArgs.cltracer != null) {
            cltc = CleanArgs.cltracer.getNodeID();
            CleanArgs.cltracer.incDetail(11);
        }

        debugPrintout dbg = CleanArgs.getDebug();
        // The global Opt3D.dodebug is switched to match whether a debug printout exists, only
        // around the energy call, and the previous value is put back afterwards.
        boolean x = Opt3D.dodebug;
        Opt3D.dodebug = dbg != null;

        if (dbg != null) {
            dbg.incLevel("Invoke Dreiding energy");
        }

        energy = dreiding.getEnergy();

        if (dbg != null) {
            dbg.decLevel();
        }

        if (dbg != null) {
            dbg.println("Energy: " + energy);
        }
        Opt3D.dodebug = x;

        if (CleanArgs.cltracer != null) {
            CleanArgs.cltracer.decDetail(cltc);
        }

        return energy;
    }


    public double[] calcDreiding(double[][][] c) {
        return calcDreiding(c, useHBondsInDreiding);
    }


    /**
     * Returns one energy per conformer, in the same order as c. All conformers go through the same
     * cached Dreiding object, so the molecule ends with the last conformer's coordinates.
     */
    public double[] calcDreiding(double[][][] c, boolean useHBond) {
        double[] e = new double[c.length];

        for (int i = 0; i < c.length; i++) {
            e[i] = calcDreiding(c[i], useHBond);
        }
        return e;
    }


    /*
     * OPTIMIZATION FUNCTIONS
     */


    public Optimization getOpt() {
        return getOpt(false, false, false);
    }

    public GradientOptimization getGOpt() {
        return getGOpt(false, false, false);
    }

    /**
     * Any of the three reset flags forces the step it names to be rebuilt. Unlike getOpt, a reset
     * here keeps the new optimizer and makes no topology comparison.
     */
    public GradientOptimization getGOpt(boolean reset, boolean resetDreiding, boolean resetFragMol) {
        if (reset) {
            gopt = null;
        }

        if (gopt == null) {
            debugPrintout dbg = CleanArgs.getDebug();
            if (dbg != null) {
                dbg.incLevel("Construct optimization");
            }
            if (dbg != null) {
                dbg.printBC("Aquire Dreiding object");
            }
            // The Dreiding and fragment-molecule reset flags are passed down, so the optimizer may
            // end up over a freshly built molecule.
            Opt3D.Dreiding dreiding = getDreiding(resetDreiding, resetFragMol);
            if (dbg != null) {
                dbg.printBC("Aquire fragMol");
            }
            myMolecule fm = retrieveMolceuleFromDreiding(dreiding);
            if (dbg != null) {
                dbg.printBC("Construct FunctionAdapter");
            }
            FunctionAdapter funct = new FunctionAdapter(fm);
            // The cancel hook is taken from CleanArgs when the optimizer is built; invokeNewOptim
            // sets it again before each run.
            funct.setCanceller(CleanArgs.cleanCanceller);

            if (dbg != null) {
                dbg.printBC("Construct GradientOptimization");
            }
            gopt = new GradientOptimization(funct);

            if (dbg != null) {
                dbg.decLevel();
            }
        }

        return gopt;
    }

    /**
     * Builds the Dreiding-based MMOptimization when none is cached or reset is set. A reset that
     * replaces an existing optimizer only checks topology and then returns the previous one.
     */
    public Optimization getOpt(boolean reset, boolean resetDreiding, boolean resetFragMol) {
        Optimization origOpt = opt; //copy current one
        if (reset) {
            opt = null;
        }

        if (opt == null) {
            debugPrintout dbg = CleanArgs.getDebug();
            if (dbg != null) {
                dbg.incLevel("Construct optimization");
            }
            if (dbg != null) {
                dbg.printBC("Aquire Dreiding object");
            }
            // If the Dreiding or fragment-molecule reset flags are set, those new objects stay
            // cached in their fields even when the previous optimizer is restored below.
            Opt3D.Dreiding dreiding = getDreiding(resetDreiding, resetFragMol);
            if (dbg != null) {
                dbg.printBC("Aquire fragMol");
            }
            retrieveMolceuleFromDreiding(dreiding);
            if (dbg != null) {
                dbg.printBC("Invoke MMOptimization constructor");
            }
            // Without a debug printout the global Opt3D debug switch is turned off before the
            // MMOptimization is built.
            if (dbg == null) {
                Opt3D.dodebug = false;
            }
            Opt3D.MMOptimization mmo = new Opt3D.MMOptimization(dreiding, dbg);

            if (dbg != null) {
                dbg.printBC("Invoke Optimization constructor");
            }
            opt = new Optimization(mmo);

            if (dbg != null) {
                dbg.decLevel();
            }
        }

        // A rebuilt optimization must have the same topology as the previous one, which is then kept
        if (origOpt != null && reset) {
            Opt3D.MMOptimization mmo = (Opt3D.MMOptimization) origOpt.getFunct();
            Opt3D.MMOptimization mmo1 = (Opt3D.MMOptimization) opt.getFunct();
            Opt3D.Dreiding dres = mmo.MM;
            Opt3D.Dreiding dres1 = mmo1.MM;

            if (!U.equals(dres.getAnum(), dres1.getAnum())) {
                throw new UnsupportedOperationException();
            }
            if (!U.equals(dres.getBAtom1(), dres1.getBAtom1())) {
                throw new UnsupportedOperationException();
            }
            if (!U.equals(dres.getBAtom2(), dres1.getBAtom2())) {
                throw new UnsupportedOperationException();
            }
            if (!U.equals(dres.getBList(), dres1.getBList())) {
                throw new UnsupportedOperationException();
            }
            if (!U.equals(dres.getBOList(), dres1.getBOList())) {
                throw new UnsupportedOperationException();
            }
            if (!U.equals(dres.getBondOrders(), dres1.getBondOrders())) {
                throw new UnsupportedOperationException();
            }
            if (!U.equals(dres.getCTab(), dres1.getCTab())) {
                throw new UnsupportedOperationException();
            }

            // The check passed, so the earlier optimizer and its Dreiding object are returned; the
            // freshly built one is discarded.
            opt = origOpt;
        }

        return opt;
    }


    public double optimizeDreiding(double[][] c) {
        // Uses a gradient RMS limit of 0.001.
        return optimizeDreiding(c, 0.001);
    }

    /**
     * Runs the GradientOptimization path: the whole chain is rebuilt, c is loaded into the
     * optimizer's molecule, the optimizer runs, and the resulting coordinates are copied back into
     * c.
     */
    double invokeNewOptim(double[][] c, double gtol, debugPrintout dbg) {
        if (dbg != null) {
            dbg.printB("Aquire optimization object");
        }
        // All three reset flags are set, so every call builds a new fragment molecule, Dreiding
        // object and optimizer; the fragment rebuild throws if the topology differs from the
        // previous one.
        GradientOptimization o = getGOpt(true, true, true);

        FunctionAdapter fa = (FunctionAdapter) o.getFunction();
        myMolecule fm = fa.getMyMol();

        //Reset optimization function
        fa.invalidate();
        fa.setCanceller(CleanArgs.cleanCanceller);

        //Update coordinates
        for (int i = 0; i < c.length; i++) {
            for (int k = 0; k < 3; k++) {
                fm.coord[i][k] = c[i][k];
            }
        }

        double energy = 0.0;
        if (dbg != null) {
            dbg.printB("Run optimization");
        }
        try {
            // The same tolerance serves both as the running RMS limit and as the limit for
            // finishing.
            o.setGradientRMSLimit(gtol);
            o.setFinishGradientRMSLimit(gtol);
            o.setVerboseLevel(CleanArgs.getVerboseLevel());
            fa.clearDreidingCorrupted();
            // A false return means the optimizer did not converge. This is reported and flagged,
            // but the coordinates it reached are still copied back below.
            if (!o.run()) {
                CleanArgs.reportError("Optimizer not converged");
                if (CleanArgs.inst != null) {
                    CleanArgs.inst.addFlag(new Instrumentation.OptimizerNotConvergedFlag());
                }
            }
        } catch (Exception e) {
            CleanArgs.reportException("Optimizer exception", e);
            if (CleanArgs.inst != null) {
                CleanArgs.inst.addFlag(new Instrumentation.OptimizerExceptionFlag());
            }
            e.printStackTrace();
        }
        if (dbg != null) {
            dbg.printB("o.run() returned");
        }

        //Copy updated coordinates
        for (int i = 0; i < c.length; i++) {
            for (int k = 0; k < 3; k++) {
                c[i][k] = fm.coord[i][k];
            }
        }

        return energy;
    }

    /**
     * Runs the MMOptimization path on the cached optimizer: c is loaded into the Dreiding
     * molecule, GradOpt runs with Clean3D.OPT_TO_USE and gtol, and the result is copied back into
     * c.
     */
    double invokeOldOptim(double[][] c, double gtol, debugPrintout dbg) {
        if (dbg != null) {
            dbg.printBC("Aquire Optimization object");
        }
        // Both calls use the cached optimizer without a reset, so they return the same object.
        Optimization o = getOpt();
        if (dbg != null) {
            o = getOpt(false, false, false);
        }

        if (dbg != null) {
            dbg.printBC("Aquire myMolecule object");
        }
        Opt3D.MMOptimization mmo = (Opt3D.MMOptimization) o.getFunct();
        myMolecule fm = (myMolecule) mmo.MM.getMol();
        // The H-bond setting is applied to the shared Dreiding object on every run, because
        // calcDreiding may have changed it.
        mmo.MM.setDisableHBond(!useHBondsInDreiding);

        if (dbg != null) {
            dbg.printBC("update coordinates");
        }
        //Update coordinates (set coordinates of molecule to current step)
        if (c.length != fm.atomCount) {
            // Unlike the new path, a mismatch here stops the run before any coordinate is written.
            throw new IndexOutOfBoundsException("Coordinates size mismatch.");
        }

        for (int i = 0; i < c.length; i++) {
            for (int k = 0; k < 3; k++) {
                fm.coord[i][k] = c[i][k];
            }
        }

        mmo.initVar();

        if (dbg != null) {
            fm.place3DApplet("Before optimization", c);

            Printouts.place3DApplet("Molecule from Dreiding", mmo.MM.getTopologyMol(false));
            Printouts.place3DApplet("Molecule from Dreiding Top", mmo.MM.getTopologyMol(true));
        }

        mmo.debug = dbg;
        if (dbg == null) {
            Opt3D.dodebug = false;
        }

        if (dbg != null) {
            dbg.println("Invoke optimization");
            // The Dreiding object is copied into a final local so that the anonymous pingers can
            // capture it; they display the topology molecule after each step and each function
            // evaluation.
            final Opt3D.Dreiding fd = mmo.MM;

            Pinger stepPinger = new Pinger() {
                public void ping() {
                    Printouts.place3DApplet("After step", fd.getTopologyMol(true));
                }
            };
            Pinger functPinger = new Pinger() {
                public void ping() {
                    Printouts.place3DApplet("Funct eval", fd.getTopologyMol(true));
                }
            };

            mmo.setMolUpdatePing(stepPinger);
            mmo.setFunctEvalPing(functPinger);
        }

        double energy = 0.0;

        o.GradOpt(Clean3D.OPT_TO_USE, gtol);

        // The pingers are cleared after the run, so the cached optimizer does not carry debug
        // callbacks into later calls made without debugging.
        mmo.setMolUpdatePing(null);
        mmo.setFunctEvalPing(null);

        if (dbg != null) {
            dbg.println("Returned. Energy: " + energy);
        }

        if (dbg != null) {
            fm.place3DApplet("After optimization", fm.coord);

            Printouts.place3DApplet("Molecule from Dreiding", mmo.MM.getTopologyMol(false));
            Printouts.place3DApplet("Molecule from Dreiding Top", mmo.MM.getTopologyMol(true));
        }

        //Copy updated coordinates
        for (int i = 0; i < c.length; i++) {
            for (int k = 0; k < 3; k++) {
                c[i][k] = fm.coord[i][k];
            }
        }

        return energy;
    }


    /**
     * Optimizes c in place with the optimizer chosen by CleanArgs.OPT_OPTIMIZERTOUSE. The timer
     * and tracer detail level 9 wrap the whole run.
     */
    public double optimizeDreiding(double[][] c, double gtol) {
        if (Clean3D.OPT_stopper_Optimization != null) {
            Clean3D.OPT_stopper_Optimization.start();
        }

        int cltc = -1;
        if (CleanArgs.cltracer != null) {
            cltc = CleanArgs.cltracer.getNodeID();
            CleanArgs.cltracer.incDetail(9);
        }

        debugPrintout dbg = CleanArgs.getDebug();

        double energy = 0.0;
        // The value 1 selects the cached MMOptimization path; any other value selects the rebuilt
        // GradientOptimization path.
        if (CleanArgs.OPT_OPTIMIZERTOUSE == 1) {
            invokeOldOptim(c, gtol, dbg);
        } else {
            invokeNewOptim(c, gtol, dbg);
        }

        if (CleanArgs.cltracer != null) {
            CleanArgs.cltracer.decDetail(cltc);
        }

        if (Clean3D.OPT_stopper_Optimization != null) {
            Clean3D.OPT_stopper_Optimization.stop();
        }

        return energy;
    }

    public void runControlledMD(double[][] c) {
        // The defaults are 300 MD steps at temperature 350.
        runControlledMD(c, 300, 350);
    }

    /**
     * Runs MD on a copy of the fragment's original molecule, starting from c, and writes the final
     * coordinates back into c. The dreiding_steps argument is used as the MD step count.
     */
    public void runControlledMD(double[][] c, int dreiding_steps, int md_temperature) {
        if (Clean3D.OPT_stopper_MD != null) {
            Clean3D.OPT_stopper_MD.start();
        }

        debugPrintout dbg = CleanArgs.getDebug();
        if (dbg != null) {
            dbg.incLevel("Invoke molecular dynamics");
        }

        if (dbg != null) {
            dbg.printBC("Aquire fragMol()");
        }
        myMolecule repFragMol = getFragMol();
        // MD works on a fresh copy of the original molecule, so the cached fragment molecule and
        // the Dreiding object are not changed.
        Molecule fragMol = repFragMol.getOriginalMolCopy();

        //Update coordinates in fragMol object
        ConformerEquivalenceUtils.setMolCoordinates(fragMol, c);

        if (dbg != null) {
            dbg.printBC("Aquire MolecularDynamics object");
        }
        try {
            MolecularDynamics md = new MolecularDynamics(fragMol);
            md.setTimeStep("1");
            md.setStepNo(dreiding_steps);
            md.setDebugLevel(0, "-");
            md.setTemperature(md_temperature);
            // The time step is passed as the string "1" and the integrator by name, as
            // MolecularDynamics takes them.
            md.setIntegrator("stabilizedvelocityverlet");
            md.InitMD();
            fragMol = md.RunMD();
        } catch (MDException md_e) {
            System.err.println("FATAL MD ERROR: " + md_e.getMessage());
        }

        if (dbg != null) {
            dbg.printBC("Retreive coordinates");
        }

        //Copy updated coordinates
        ConformerEquivalenceUtils.getMolCoordinates(fragMol, c);

        if (dbg != null) {
            dbg.decLevel();
        }

        if (Clean3D.OPT_stopper_MD != null) {
            Clean3D.OPT_stopper_MD.stop();
        }
    }

    /*
     * MISC
     */

    public void placeApplet(String caption) {
        getFragMol().placeApplet(caption);
    }

    public void placeApplet(String caption, String sel) {
        getFragMol().placeApplet(caption, sel);
    }


    /*
     * FRAGMENT -> STRUCTURE
     */


    public myMolecule getFragMol() {
        return getFragMol(false);
    }

    /**
     * Builds the fragment molecule from basemol on the first call or when reset is set. On a reset
     * that replaces an existing molecule, each topology array of the new molecule is compared with
     * the old one, and any difference throws UnsupportedOperationException.
     */
    public myMolecule getFragMol(boolean reset) {
        myMolecule oldFragMol = fragMol;
        if (reset) {
            fragMol = null;
        }

        if (fragMol == null) {
            debugPrintout dbg = null;
            if (dbg != null) {
                dbg.printBC("Constructing fragment molecule");
            }
            Molecule mcopy = new Molecule();

            int[] atl = getAtomList();
            myMolecule mydmol = getBaseMol();
            // inv maps a basemol index to a fragment index, and a basemol atom outside atomlist
            // maps to -1, as the bond filter below relies on.
            int[] inv = U.genInverse(atl, mydmol.atomCount);
            // Anchor membership is tested by basemol index, so bset is indexed by ai and i1/i2
            // rather than by fragment position.
            BitSet bset = U.createSets(getAnchors(), mydmol.atomCount);

            //Add atoms (anchors become hydrogens)
            for (int i = 0; i < atl.length; i++) {
                int ai = atl[i];
                int anum = -1;
                // Anchors become hydrogens; every other atom keeps its basemol atomic number.
                anum = (bset.get(ai)) ? 1 : mydmol.anum[ai];
                MolAtom newa = new MolAtom(anum);
                mcopy.add(newa);
            }

            //Add bonds
            for (int i = 0; i < mydmol.bat[0].length; i++) {
                int i1 = mydmol.bat[0][i];
                int i2 = mydmol.bat[1][i];
                int mi1 = inv[i1];
                int mi2 = inv[i2];

                if (mi1 == -1 || mi2 == -1) {
                    continue;
                }
                // A bond between two anchors is dropped, because each anchor only stands in for
                // its bond to the fragment.
                if (bset.get(i1) && bset.get(i2)) {
                    continue;
                }

                MolAtom a1 = mcopy.getAtom(mi1);
                MolAtom a2 = mcopy.getAtom(mi2);

                // Bond-order codes from basemol are translated: 6 becomes 3, 3 becomes 4, 4
                // becomes 2, and any other code becomes 1.
                int bo = 1;
                switch (mydmol.getBondOrder(i)) {
                    case 6:
                        bo = 3;
                        break;
                    case 3:
                        bo = 4;
                        break;
                    case 4:
                        bo = 2;
                        break;
                }
                MolBond b = new MolBond(a1, a2, bo);
                mcopy.add(b);
            }

            SelectionMolecule myMol2 = new SelectionMolecule();
            // The built Molecule is cloned into a SelectionMolecule, which myMolecule is
            // constructed from.
            mcopy.clonecopy(myMol2);
            fragMol = new myMolecule(myMol2, dbg);
            if (dbg != null) {
                dbg.incLevel("Molecule fragment constructed");
                fragMol.printout(dbg);
                dbg.decLevel();

                fragMol.placeApplet("Constructed molecule (anchors)", U.sel(getAnchors()));
            }
        }
        // This runs only when an earlier molecule existed and reset was requested, so cached
        // objects built on the old molecule stay valid for the new one.
        if (oldFragMol != null && reset) {
            {
                if (!U.equals(fragMol.anum, oldFragMol.anum)) {
                    System.err.println("anum");
                    ErrPrint.errPrint("Old anum", oldFragMol.anum);
                    ErrPrint.errPrint("New anum", fragMol.anum);
                    throw new UnsupportedOperationException();
                }
            }

            {
                if (!U.equals(fragMol.bat, oldFragMol.bat)) {
                    System.err.println("bat");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.bdesc, oldFragMol.bdesc)) {
                    System.err.println("bdesc");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.atomFlag, oldFragMol.atomFlag)) {
                    System.err.println("atomFlag");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.ctab, oldFragMol.ctab)) {
                    System.err.println("ctab");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.getBAtom1(), oldFragMol.getBAtom1())) {
                    System.err.println("getBatom1");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.getBAtom2(), oldFragMol.getBAtom2())) {
                    System.err.println("getBatom2");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.getAtomNumbers(), oldFragMol.getAtomNumbers())) {
                    System.err.println("getAtomNumbers");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.getBList(), oldFragMol.getBList())) {
                    System.err.println("getBlist");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.getBOlist(), oldFragMol.getBOlist())) {
                    System.err.println("getBOlist");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.getBondOrders(), oldFragMol.getBondOrders())) {
                    System.err.println("getBOlist");
                    throw new UnsupportedOperationException();
                }
            }
            {
                if (!U.equals(fragMol.getCtab(), oldFragMol.getCtab())) {
                    System.err.println("getCtab");
                    throw new UnsupportedOperationException();
                }
            }
        }
        return fragMol;
    }

    public void setUseHBondsInDreiding(boolean set) {
        // The setting is read when calcDreiding is called without a flag and on each run of
        // invokeOldOptim; it does not rebuild anything.
        useHBondsInDreiding = set;
    }

    /**
     * Checks if there is a 1-1 mapping between two sets of coordinates for this conformer as query and target structures.
     */
    public boolean isEquivalent(double[][] c1, double[][] c2) {
        // The search is built once, with geometry matching on at tolerance 0.1 and exact matching
        // on; each later call only replaces the query and target coordinates.
        if (subs == null) {
            subs = new Substructure3DSearch();
            // Query and target are two copies of the same original molecule, so the two structures
            // differ only in the coordinates set per call.
            subs.setMolecules(getFragMol().getOriginalMolCopy(), getFragMol().getOriginalMolCopy());
            subs.setIgnoreGeometryMatching(false, 0.1);
            subs.setIgnoreExactMatching(false);
        }

        subs.setQueryCoordinates(c1);
        subs.setTargetCoordinates(c2);
        return subs.findFirst();
    }

    /**
     * A new search is built on every call, so each call can use its own RMSD tolerance;
     * removeDuplicates uses this version.
     */
    public boolean isEquivalent(double[][] c1, double[][] c2, double minRMSD) {
        Substructure3DSearch s = new Substructure3DSearch();
        s.setMolecules(getFragMol().getOriginalMolCopy(), getFragMol().getOriginalMolCopy());
        s.setIgnoreGeometryMatching(false, minRMSD);
        s.setIgnoreExactMatching(false);
        s.setQueryCoordinates(c1);
        s.setTargetCoordinates(c2);
        return s.findFirst();
    }

    /**
     * Removes from set1 every conformer that has a 1-1 mapping to any conformer in set2, or to another
     * conformer in set1 that has no higher energy.<br/>
     * Only set1 is modified.
     */
    public void removeDuplicates(Multiconformer set1, Multiconformer set2, double energyTolerance, double rmsdTolerance) {
        if (Clean3D.OPT_stopper_equivalences != null) {
            Clean3D.OPT_stopper_equivalences.start();
        }

        debugPrintout dbg = CleanArgs.getDebug();
        if (dbg != null) {
            dbg.incLevel("removeDuplicates");
        }

        // An empty set1 leaves nothing to remove.
        if (set1 == null || set1.getConfCount() == 0) {
            if (dbg != null) {
                dbg.println("Nothing to check. " + (set1 == null ? "Set1==null" : "set1.getConfCount=" + set1.getConfCount()));
                dbg.decLevel();
            }
            if (Clean3D.OPT_stopper_equivalences != null) {
                Clean3D.OPT_stopper_equivalences.stop();
            }
            return;
        }
        // An empty set2 is treated the same as a missing one, so only comparisons inside set1 take
        // place.
        if (set2 == null || set2.getConfCount() == 0) {
            if (dbg != null) {
                dbg.println("Set set2 to null. " + (set2 == null ? "Set2==null" : "set2.getConfCount=" + set2.getConfCount()));
            }
            set2 = null;
        }
        if (dbg != null) {
            dbg.println("Set1 conformer count = " + set1.getConfCount());
            if (set2 == null) {
                dbg.println("Set2 not given.");
            } else {
                dbg.println("Set2 conformer count = " + set2.getConfCount());
            }

            dbg.println("Energy tolerance: " + energyTolerance);
            dbg.println("Min RMSD: " + rmsdTolerance);
        }

        double[] set1e = null;
        double[] set2e = null;
        // Energies are read only for a positive tolerance. With a zero or negative tolerance set1e
        // stays null, and comparisons inside set1 fall back to index order.
        if (energyTolerance > 0.0) {
            set1e = set1.getEnergies();
            if (set1e == null) {
                System.err.println("WARNING: Energies not given for set1!");
            }
            if (set2 != null) {
                set2e = set2.getEnergies();
                if (set2e == null) {
                    System.err.println("WARNING: Energies not given for set2!");
                }
            }
        }

        // Bit i is set once conformer i is found to be a duplicate; it is checked before any
        // comparison against set1, and skipped conformers are never compared against later ones.
        BitSet set1overlap = new BitSet(set1.getConfCount());
        for (int i = 0; i < set1.getConfCount(); i++) {
            if (dbg != null) {
                dbg.printBC("Checking " + i + " in set1" + (set1e == null ? "" : (" E=" + set1e[i])));
            }

            if (set2 != null) {
                if (dbg != null) {
                    dbg.printB("Against items in set2");
                }
                for (int j = 0; j < set2.getConfCount(); j++) {
                    //check for energy
                    if (set1e != null && set2e != null) {
                        // The energy filter is applied only when both sets have energies. For
                        // example, with a tolerance of 0.5, energies 10.0 and 10.6 skip the
                        // geometry test.
                        if (Math.abs(set2e[j] - set1e[i]) > energyTolerance) {
                            continue;
                        }
                    }
                    if (dbg != null) {
                        dbg.println("Checking " + j + " in set2" + (set2e == null ? "" : (" E=" + set2e[j])));
                    }
                    if (isEquivalent(set1.getCoordinates(i), set2.getCoordinates(j), rmsdTolerance)) {
                        if (dbg != null) {
                            dbg.printB("SAME!");
                        }
                        set1overlap.set(i);
                        break;
                    }
                }
            }

            if (!set1overlap.get(i)) {
                if (dbg != null) {
                    dbg.printB("Against items in set1");
                }
                for (int j = 0; j < set1.getConfCount(); j++) {
                    // Conformers already marked as duplicates are not used as references, so of
                    // two equivalent conformers one always survives.
                    if (i == j || set1overlap.get(j)) {
                        continue;
                    }

                    //check for energy
                    if (set1e != null) {
                        if (energyTolerance > 0.0 && Math.abs(set1e[j] - set1e[i]) > energyTolerance) {
                            continue;
                        }
                        // Only a reference with no higher energy can remove i. With equal energies
                        // 5.0 at i=0 and j=1, conformer 0 is removed when it is checked, and
                        // conformer 1 then skips 0, so 1 is kept.
                        if (set1e[j] > set1e[i]) {
                            continue;
                        }
                    } else {
                        // Without energies only earlier conformers are references, so in a run of
                        // equivalent conformers the one with the lowest index is kept.
                        if (j >= i) {
                            continue;
                        }
                    }
                    if (dbg != null) {
                        dbg.println("Checking " + j + " in set1" + (set1e == null ? "" : (" E=" + set1e[j])));
                    }
                    if (isEquivalent(set1.getCoordinates(i), set1.getCoordinates(j), rmsdTolerance)) {
                        if (dbg != null) {
                            dbg.printB("SAME!");
                        }
                        set1overlap.set(i);
                        break;
                    }
                }
            }
        }

        int dcnt = 0;
        for (int i = 0; i < set1.getConfCount(); i++) {
            if (!set1overlap.get(i)) {
                dcnt++;
            }
        }

        // If every conformer was a duplicate, set1 is emptied by clearing its coordinates.
        if (dcnt == 0) {
            set1.setCoordinates((double[][][]) null);
        } else {
            // perm lists the kept indices in ascending order. For example, 4 conformers with bits
            // 1 and 3 set give perm [0, 2].
            int p = 0;
            int[] perm = new int[dcnt];
            for (int i = 0; i < set1.getConfCount(); i++) {
                if (!set1overlap.get(i)) {
                    perm[p++] = i;
                }
            }

            set1.applyConfPerm(perm);
        }

        if (dbg != null) {
            dbg.printBC("removeDuplicates done");
        }
        if (dbg != null) {
            dbg.println("Set1 conformer count = " + set1.getConfCount());
            if (set2 == null) {
                dbg.println("Set2 not given.");
            } else {
                dbg.println("Set2 conformer count = " + set2.getConfCount());
            }
            dbg.decLevel();
        }

        if (Clean3D.OPT_stopper_equivalences != null) {
            Clean3D.OPT_stopper_equivalences.stop();
        }
        return;
    }

    public static final int STERIC_FLAG_PROXIMITY_SOFT = 0x0001;
    public static final int STERIC_FLAG_PROXIMITY_HARD = 0x0002;
    public static final int STERIC_FLAG_BONDLENGTH_SOFT = 0x0004;
    public static final int STERIC_FLAG_BONDLENGTH_HARD = 0x0008;
    public static final int STERIC_FLAG_FLAWED = 0x0010;
    /**
     * Equals 0x0005, the two soft bits; checkSteric uses it to recognise results that contain only
     * soft errors.
     */
    public static final int STERIC_FLAG_SOFTERROR = STERIC_FLAG_PROXIMITY_SOFT | STERIC_FLAG_BONDLENGTH_SOFT;
    /**
     * Equals 0x000A, the two hard bits.
     */
    public static final int STERIC_FLAG_HARDERROR = STERIC_FLAG_PROXIMITY_HARD | STERIC_FLAG_BONDLENGTH_HARD;


    /**
     * Checks the coordinates for atom pairs that are too close and for distorted bond lengths and returns
     * the STERIC_FLAG_* bits found. If only soft errors are found and doopt is set, the structure is
     * optimized once and checked again.
     */
    public int checkSteric(double[][] c, Vector results, double gtol, boolean doopt, debugPrintout dbg, String comment) {
        if (dbg != null) {
            dbg.printB("Steric check");
        }

        int flags = 0;
        myMolecule fragMol = getFragMol();

        IntVector softerr = null;
        IntVector harderr = null;
        // Allows only one optimization and one re-check per call.
        boolean firstTime = true;

        boolean opt = true;
        // Looked up once, outside the loop, because the topology does not change when the
        // structure is optimized.
        BitSet[] atom13position = getAtom13position();
        BitSet[] atom13positionInRing4 = getAtom13positionInRing4();
        BitSet[] atom13positionInRing5 = getAtom13positionInRing5();

        BitSet centers = null;

        // Runs once, or twice when the soft-only optimization below sets opt again; flags and
        // error lists are reset at the start of each pass, so the result describes only the last
        // pass.
        while (opt) {
            opt = false;

            if (harderr != null) {
                harderr.clear();
            }
            if (softerr != null) {
                softerr.clear();
            }
            flags = 0;
            for (int a1 = 0; a1 < fragMol.atomCount; a1++) {
                boolean a1big = fragMol.ctab[a1].length > 6;
                for (int a2 = a1 + 1; a2 < fragMol.atomCount; a2++) {
                    boolean a2big = fragMol.ctab[a2].length > 6;
                    // A bond table entry of -1 means there is no bond, and such a pair gets the
                    // proximity tests instead of the bond-length tests.
                    boolean batom = fragMol.bonds[a1][a2] != -1;
                    int he = -1;
                    int he2 = -1;
                    int se = -1;
                    int se2 = -1;

                    double d = Math.sqrt(V.dot(V.minus(c[a1], c[a2])));
                    // A single NaN or infinite distance ends the check at once with
                    // STERIC_FLAG_FLAWED alone, and no other flags are returned.
                    if (Double.isInfinite(d) || Double.isNaN(d)) {
                        if (dbg != null) {
                            dbg.println("Atom-Atom distance = NaN");
                        }
                        return STERIC_FLAG_FLAWED;
                    }

                    if (!batom) {
                        // A non-bonded pair closer than 0.1 is also below every soft threshold
                        // (the lowest is 1.05), so it sets the soft proximity bit too.
                        if (d < 0.1) {
                            flags |= STERIC_FLAG_PROXIMITY_HARD;
                            he = a1;
                            he2 = a2;
                            if (dbg != null) {
                                dbg.println("Hard px: (" + a1 + "-" + a2 + ") d=" + d + " < 0.1");
                            }
                        }

                        // The threshold starts at 2.0 and is only lowered, because each guard
                        // tests whether it is still above its new value. For example, a C...H 1-3
                        // pair goes from 2.0 to 1.8 to 1.35; a C...C 1-3 pair in a five-membered
                        // ring goes from 2.0 to 1.8 to 1.5; an H...H pair stays at 1.05.
                        double thr = 2.0;
                        if (fragMol.anum[a1] == 1 && fragMol.anum[a2] == 1) {
                            thr = 1.05;
                        }
                        //1-2 with H, 2-2 with H, 1-3 with H
                        if (thr > 1.8 && (fragMol.anum[a1] == 1 || fragMol.anum[a2] == 1)) {
                            thr = 1.8;
                        }
                        if (thr > 1.8 && atom13position[a1].get(a2)) {
                            thr = 1.8;
                        }
                        if (thr > 1.5 && atom13positionInRing4[a1].get(a2)) {
                            thr = 1.5;
                        }
                        if (thr > 1.5 && atom13positionInRing5[a1].get(a2)) {
                            thr = 1.5;
                        }
                        if (thr > 1.35 && atom13position[a1].get(a2) && (fragMol.anum[a1] == 1 || fragMol.anum[a2] == 1)) {
                            thr = 1.35;
                        }

                        if (d < thr) {
                            flags |= STERIC_FLAG_PROXIMITY_SOFT;
                            se = a1;
                            se2 = a2;
                            if (dbg != null) {
                                dbg.println("Soft px: (" + a1 + "-" + a2 + ") d=" + d + " < " + thr);
                            }
                        }
                    } else {
                        //Check for bond length
                        int bo;
                        bo = 0;
                        double bol;
                        bol = fragMol.getBlen(a1, a2);
                        // The relative error is measured against the expected length from the
                        // fragment molecule. For example, with an expected length of 1.5 and
                        // d=0.3, err=-0.8, which sets both the hard and the soft bond-length bits.
                        double err = (d - bol) / bol;

                        // The hard limits are a bond longer than five times, or shorter than a
                        // quarter of, its expected length, or any bond shorter than 0.25.
                        if (err > 4.0 || err < -0.75 || d < 0.25) {
                            flags |= STERIC_FLAG_BONDLENGTH_HARD;
                            he = a1;
                            he2 = a2;
                            bo = 1;
                            if (dbg != null) {
                                dbg.println("Hard bl: (" + a1 + "-" + a2 + ") d=" + d + " des=" + bol + " deserr=" + err);
                            }
                        }

                        // The soft range lies inside the hard one, so a hard bond-length error on
                        // the relative limits sets the soft bit as well.
                        if (err > 0.35 || err < -0.2) {
                            flags |= STERIC_FLAG_BONDLENGTH_SOFT;
                            se = a1;
                            se2 = a2;
                            if (dbg != null) {
                                double dreid = getDreiding().getDesiredBondLength(a1, a2);
                                dbg.println("Soft bl: (" + a1 + "-" + a2 + ") d=" + d + " des=" + bol + " deserr=" + err + " drlen=" + dreid);
                            }
                            bo = 1;
                        }

                    }

                    // The atoms of each error pair are collected only in debug mode, to highlight
                    // them in the applet display.
                    if (dbg != null) {
                        if (se != -1) {
                            if (softerr == null) {
                                softerr = new IntVector(fragMol.atomCount);
                            }
                            softerr.add(se);
                            if (se2 != -1) {
                                softerr.add(se2);
                            }
                        }
                        if (he != -1) {
                            if (harderr == null) {
                                harderr = new IntVector(fragMol.atomCount);
                            }
                            harderr.add(he);
                            if (he2 != -1) {
                                harderr.add(he2);
                            }
                        }
                    }
                }
            }

            // On the first pass the debug table header is written; a second pass adds a row
            // labelled as the result after optimization.
            if (dbg != null) {
                String lb = null;
                if (firstTime) {
                    lb = "Structure";
                    dbg.Tstart();
                    dbg.Trow();
                    dbg.TprintBC("Structure");
                    dbg.TprintBC("Soft errors");
                    dbg.TprintBC("Hard errors");
                    if (comment != null) {
                        dbg.Tprint("");
                    }
                } else {
                    lb = "After opt";
                }
                dbg.Trow();
                dbg.print("<TD>");
                if (flags == 0) {
                    fragMol.place3DApplet(lb, c);
                } else {
                    fragMol.place3DApplets(lb + " (softs/hards)", new double[][][]{c, c},
                            new String[]{U.sel((softerr == null) ? null : softerr.toArray()),
                            (harderr == null) ? null : U.sel(harderr.toArray())});
                }
                dbg.print("</TD>");
                String s = "";
                s += (flags & STERIC_FLAG_BONDLENGTH_SOFT) != 0 ? "BLEN " : "";
                s += (flags & STERIC_FLAG_PROXIMITY_SOFT) != 0 ? "PROXIMITY" : "-";
                dbg.Tprint(s);
                s = "";
                s += (flags & STERIC_FLAG_BONDLENGTH_HARD) != 0 ? "BLEN " : "";
                s += (flags & STERIC_FLAG_PROXIMITY_HARD) != 0 ? "PROXIMITY" : "-";
                dbg.Tprint(s);

                if (comment != null) {
                    dbg.Tprint(comment);
                }
            }

            // Optimization runs only on the first pass, only when doopt is set, and only when no
            // bit other than the soft ones is present, since hard errors mostly come with soft
            // bits set as well.
            if (firstTime
                    && (doopt)
                    && (flags & STERIC_FLAG_SOFTERROR) != 0 && (flags & ~STERIC_FLAG_SOFTERROR) == 0	//only if soft anomalies happen
                    ) {
                //optimize
                opt = true;
                firstTime = false;
                if (dbg != null) {
                    dbg.print("<TD>");
                }
                // c is optimized in place, so the caller's coordinates change and the second pass
                // checks the optimized structure.
                optimizeDreiding(c, gtol);
                if (dbg != null) {
                    dbg.print("</TD>");
                }
            }
        }

        if (dbg != null) {
            dbg.Tstop();
        }

        if (centers != null) {
            if (dbg != null) {
                dbg.incLevel("Do ferrocene hack");
            }

            int[] allcenters = U.collectSets(centers);

            BitSet ringset = new BitSet();
            if (dbg != null) {
                dbg.println("Centers:");
                dbg.printVector(allcenters);
            }

            int[][] ctab = getFragMol().ctab;
            int[][] SSSR = getFragMol().SSSR;

            for (int a = 0; a < allcenters.length; a++) {
                for (int i = 0; i < ctab[allcenters[a]].length; i++) {
                    int aa = ctab[allcenters[a]][i];
                    for (int r = 0; r < SSSR.length; r++) {
                        if (SSSR[r].length <= 3) {
                            continue;
                        }
                        if (U.contains(SSSR[r], aa)) {
                            ringset.set(r);
                        }
                    }
                }
            }

            int[] allrings = U.collectSets(ringset);

            if (dbg != null) {
                dbg.println("Ringv:");
                dbg.printVector(allrings);
            }

            for (int r = 0; r < allrings.length; r++) {
                double[] mid = new double[]{0, 0, 0};
                int[] ring = SSSR[allrings[r]];
                for (int i = 0; i < ring.length; i++) {
                    mid = V.plus(mid, c[ring[i]]);
                }
                mid = V.dot(1 / ring.length, mid);

                int midp = (ring.length + 1) / 2;
                for (int p = 0; p < ring.length; p++) {
                    double[][] cs = U.clone(c);
                    double[][] ps = new double[midp][];
                    for (int i = 0; i < midp; i++) {
                        int pp = ring[(p + i) % ring.length];
                        ps[i] = cs[ring[(p + midp - i - 1) % ring.length]];
                        ps[midp - i - 1] = cs[pp];
                    }

                    for (int i = 0; i < midp; i++) {
                        cs[ring[(p + i) % ring.length]] = V.plus(mid, V.dot(2.0, V.minus(mid, ps[i])));

                    }

                    if (dbg != null) {
                        getFragMol().place3DApplet("Ring " + allrings[r] + " v" + p, cs);
                    }

                    double[][] cs2 = U.clone(cs);
                    optimizeDreiding(cs2, 0.01);
                    if (dbg != null) {
                        getFragMol().place3DApplet("OPT0", cs2);
                    }
                    runControlledMD(cs, 100, 300);
                    if (dbg != null) {
                        getFragMol().place3DApplet("MD", cs);
                    }
                    optimizeDreiding(cs, 0.01);
                    if (dbg != null) {
                        getFragMol().place3DApplet("OPT", cs);
                    }
                    if (checkSteric(cs, null, 0.01, true, dbg, "comment?") == 0) {
                        results.add(cs);
                    }
                    if (checkSteric(cs2, null, 0.01, true, dbg, "comment?") == 0) {
                        results.add(cs2);
                    }
                }
            }

            if (dbg != null) {
                dbg.decLevel();
            }
        }

        // The flags from the last pass are returned; after an optimization they describe the
        // optimized coordinates now in c, and 0 means no problem was found.
        return flags;
    }
}
