/*
 * Finds a canonical tautomer by hill-climbing: calcCanonicalTautomer asks a Tautomerization
 * generator for the tautomers of the working molecule, scores each one with Charge data in
 * setScoreOfTautomers, and picks the batch winner with getLargestFitIndex. It moves to that winner
 * only if isMoreFit finds a strict improvement over the best accepted scores, and then regenerates
 * tautomers from the new structure. Scores are compared in this order: aromatic weight,
 * functional-group points, ring atoms with a double bond, delocalization proxy (lower wins),
 * largest delocalization island, then polarity. setAtomSphere and setDelocProxyScore share the
 * sphere, sAtom and sphereSize fields, so the proxy must be read right after the sphere is built
 * for the same atom. Call setMolecule, then calcCanonicalTautomer, then getCanonicalTautomer;
 * calcTautomerScore adds up the same scores for a single molecule.
 */
package beldetia.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class CanonicTautomer {

    /**
     * mol is the working clone, replaced by each accepted tautomer; molCopy is the caller's
     * object, left untouched until getCanonicalTautomer or calcTautomerScore uses it.
     */
    Molecule mol, molCopy;
    /**
     * Stays null until some tautomer beats the starting scores, and then holds an aromatized clone
     * of the last accepted tautomer.
     */
    Molecule canTau;    // Molecule after recycling
    int tCount;         // tautomers found
    /**
     * Rebuilt by initCalc or initDomCalc for every new starting structure, so its flags are set
     * again each time.
     */
    Tautomerization canonicStruc; // tautomer generator

    Charge charge;
    /**
     * BFS scratch filled by setAtomSphere: sphere lists the visited heavy atoms in visiting order
     * and sAtom holds each one's level (0 means unvisited); usedAtom marks atoms already scored as
     * part of a delocalization island.
     */
    int sphere[];
    int usedAtom[];
    int sAtom[];

    /**
     * Per-tautomer scores, indexed like the generator's tautomers and allocated again for each
     * batch in setScoreOfTautomers.
     */
    double polarScore[];
    double aromScore[];
    int delocRScore[];
    int fgScore[];
    double delocScore[];
    int delocProxyScore[];

    /**
     * Scores of the best tautomer in the current batch, written by getLargestFitIndex and read by
     * isMoreFit.
     */
    double actPolarScore;
    double actAromScore;
    int actDRScore;
    int actFGScore;
    double actDelocScore;
    int actDelocProxyScore;

    /**
     * Scores of the last accepted tautomer; they start at zero, except bDelocProxyScore, which
     * starts at MAXi because a lower proxy wins.
     */
    double bPolarScore;
    double bAromScore;
    int bDelocRScore;
    int bFGScore;
    double bDelocScore;
    int bDelocProxyScore;

    int sphereSize;
    int atomCount;

    /**
     * Markers used in the delocAble, hconj and usedAtom entries.
     */
    final int KNOWN = 1;
    final int UNKNOWN = -1;
    final int MAXi = 10000000;

    boolean structureError;
    /**
     * Non C-C tautomers of the current batch, tried as new starting points when no direct step
     * improves; only the first tPruneCount slots are filled.
     */
    Molecule taurus[];
    boolean CanonicalParentConserved = true;
    /**
     * Both default to true: the result is written back into the caller's molecule, and only
     * dominant tautomers are generated.
     */
    boolean calcDominantCanonic = true;

    public void setParentOfCanonicalStructureConserved(boolean flag) {
        CanonicalParentConserved = flag;
    }

    public boolean isParentOfCanonicalStructureConserved() {
        return CanonicalParentConserved;
    }

    /*
    Selects whether only the dominant tautomers are taken into account
    when searching for the canonic tautomer.
    */
    public void setCanonicType(boolean calcDominantCanonic) {
        this.calcDominantCanonic = calcDominantCanonic;
    }

    /**
    Returns the canonical tautomer. If the parent of the canonical structure
    is conserved, the result is fused into the input molecule object. In any
    case the molecule is dearomatized.
    */
    public Molecule getCanonicalTautomer() {
        // canTau is null when calcCanonicalTautomer was not run or never accepted a tautomer; in
        // that case the caller's own molecule comes back, only dearomatized.
        if (canTau == null) {
            molCopy.dearomatize(); //could not recycle
            return molCopy;
        }
        canTau.dearomatize();
        if (CanonicalParentConserved) {
            // Clearing and then fusing copies the result into the caller's object, so any
            // reference held to the molecule passed to setMolecule sees the canonical form.
            molCopy.removeAll();
            molCopy.fuse(canTau);
            return molCopy;
        } else
            return canTau;
    }

    /**
    Set here the molecule object for which you want to find the canonical
    tautomer. The molecule may contain aromatic rings.
    */
    public void setMolecule(Molecule molArg) {
        // The search runs on the clone held in mol, while molCopy keeps the caller's object for
        // getCanonicalTautomer to overwrite.
        molCopy = molArg;
        mol = molArg.cloneMoleculeWithDocument();
    }

    /**
    Returns the molecule object.
     */
    public Molecule getMolecule() {
        return molCopy;
    }

    public boolean getCriticalErrorFlag() {
        // canonicStruc exists only once calcCanonicalTautomer has started, so call that method
        // first.
        return canonicStruc.getCriticalErrorFlag();
    }

    /**
     * Full mode: builds a fresh generator and Charge for m, asks for every tautomer rather than
     * only the dominant ones, and turns ResChargeCalc on.
     */
    private void initCalc(Molecule m) {
        canonicStruc = new Tautomerization();
        canonicStruc.setMolecule(m);
        canonicStruc.setTakeDominantTautomers(false);
        canonicStruc.setSymmetryFiltering(false);
        canonicStruc.setResChargeCalc(true);
        canonicStruc.setCanTaur(true);
        charge = new Charge();
        charge.setCanTaurFlag(true);
    }

    /**
     * Dominant mode: like initCalc, but asks only for dominant tautomers and leaves ResChargeCalc
     * unset on the new generator.
     */
    private void initDomCalc(Molecule m) {
        canonicStruc = new Tautomerization();
        canonicStruc.setMolecule(m);
        canonicStruc.setTakeDominantTautomers(true);
        canonicStruc.setSymmetryFiltering(false);
        canonicStruc.setCanTaur(true);
        charge = new Charge();
        charge.setCanTaurFlag(true);
    }

    /**
     * Switches the flags of the last generator and Charge back off; it is called on every exit of
     * calcCanonicalTautomer, including the error returns.
     */
    private void finishCalc() {
        canonicStruc.setResChargeCalc(false);
        canonicStruc.setCanTaur(false);
        charge.setCanTaurFlag(false);
        canonicStruc.setTakeDominantTautomers(false);
    }

    /**
    Searches the canonical tautomer iteratively, switching to a better
    scored tautomer in each step (at most 50 steps). To get the canonical
    structure use the method getCanonicalTautomer().
    */
    public void calcCanonicalTautomer() {
        // The starting values lose to nearly any candidate: a tautomer with aromScore 0, fgScore
        // 0, delocRScore 0 and proxy 40 already wins on the proxy against MAXi.
        bPolarScore = 0.0;
        bAromScore = 0.0;
        bDelocRScore = 0;
        bFGScore = 0;
        bDelocScore = 0.0;
        bDelocProxyScore = MAXi;
        boolean cont = true;
        int stepCount = 0;
        int maxStep = 50;
        int MoreFit;
        canTau = null;
        // Heavy-atom count; neighbor indices at or above it are kept apart from heavy atoms
        // throughout the scoring, being skipped or, in setAtomSphere, counted in sphHA.
        atomCount = mol.getAtomCount() - mol.getExplicitHcount();

        if (calcDominantCanonic) {
            initDomCalc(mol);
        } else {
            initCalc(mol);
        }

        // Each pass regenerates tautomers from mol; cont is set again only when a better structure
        // was accepted, and maxStep caps the walk at 50 passes.
        while (cont && stepCount < maxStep) {
            //generate and score tautomers
            canonicStruc.createDACouples();
            if (canonicStruc.getCriticalErrorFlag()) {
                finishCalc();
                return;
            }
            tCount = canonicStruc.getTCount();
            cont = false;
            // With one tautomer or none there is nothing to compare, so the search stops.
            if (tCount > 1) {
                setScoreOfTautomers();
                if (canonicStruc.getCriticalErrorFlag()) {
                    finishCalc();
                    return;
                }
                MoreFit = getLargestFitIndex();
                // isMoreFit needs a strict improvement, so tautomers with equal scores cannot make
                // the walk cycle.
                if (isMoreFit(bAromScore, bPolarScore, bFGScore, bDelocScore,
                        bDelocProxyScore, bDelocRScore, MoreFit)) {
                    //switch to new tautomer
                    bPolarScore = actPolarScore;
                    bAromScore = actAromScore;
                    bDelocRScore = actDRScore;
                    bFGScore = actFGScore;
                    bDelocScore = actDelocScore;
                    bDelocProxyScore = actDelocProxyScore;
                    // The winner becomes the new start; it is aromatized before cloning so canTau
                    // holds the aromatic form, and the generator is rebuilt from it.
                    mol = canonicStruc.getTMolecule(MoreFit);
                    mol.aromatize(2);
                    canTau = mol.cloneMoleculeWithDocument();
                    cont = true;
                    if (!calcDominantCanonic) {
                        initCalc(mol);
                    } else {
                        initDomCalc(mol);
                    }
                } else {
                    // Recycling runs only in full mode: each non C-C tautomer is tried as a start,
                    // and the first one whose own tautomers beat the best scores is accepted, with
                    // isRecyclable replacing mol and canTau.
                    if (!calcDominantCanonic) {
                        int tPruneCount = 0;
                        taurus = new Molecule[tCount];
                        //collect the tautomers that are not C-C proton shifts
                        for (int t = 0; t < taurus.length; t++) {
                            if (!isCCStep(t)) {
                                taurus[tPruneCount] =
                                        canonicStruc.getTMolecule(t);
                                tPruneCount++;
                            }
                        }
                        boolean returnValue = false;
                        for (int k = 0; k < tPruneCount && !returnValue; k++) {
                            taurus[k].aromatize(2);
                            returnValue = isRecyclable(taurus[k]);
                            if (returnValue) {
                                // mol was replaced inside isRecyclable, so the generator is
                                // rebuilt from that improved structure for the next pass.
                                initCalc(mol);
                                cont = true;
                            }
                        }
                    }
                }
            }
            stepCount++;
        }
        finishCalc();
    }

    /**
     * Runs one scoring pass from recycleMol against the b* scores; on success it updates the b*
     * scores, mol and canTau exactly as the main loop does. It returns false on an error, on a
     * single tautomer, or when there is no strict improvement.
     */
    private boolean isRecyclable(Molecule recycleMol) {
        int MoreFit;
        initCalc(recycleMol);
        canonicStruc.createDACouples();
        if (canonicStruc.getCriticalErrorFlag()) return false;
        tCount = canonicStruc.getTCount();
        if (tCount > 1) {
            setScoreOfTautomers();
            if (canonicStruc.getCriticalErrorFlag()) return false;
            MoreFit = getLargestFitIndex();
            if (isMoreFit(bAromScore, bPolarScore, bFGScore, bDelocScore,
                    bDelocProxyScore, bDelocRScore, MoreFit)) {
                //switch to new tautomer
                bPolarScore = actPolarScore;
                bAromScore = actAromScore;
                bDelocRScore = actDRScore;
                bFGScore = actFGScore;
                bDelocScore = actDelocScore;
                bDelocProxyScore = actDelocProxyScore;
                mol = canonicStruc.getTMolecule(MoreFit);
                mol.aromatize(2);
                canTau = mol.cloneMoleculeWithDocument();
                return true;
            } else
                return false;
        } else
            return false;
    }

    /**
     * Fills the six score arrays for each tautomer t; if the hconj check fails, the method returns
     * early and leaves the scores of later tautomers unset.
     */
    private void setScoreOfTautomers() {
        polarScore = new double[tCount];
        fgScore = new int[tCount];
        delocScore = new double[tCount];
        delocProxyScore = new int[tCount];
        aromScore = new double[tCount];
        delocRScore = new int[tCount];
        usedAtom = new int[atomCount];
        Molecule queryMol;
        for (int t = 0; t < tCount; t++) {
            // charge is recomputed for each tautomer, and every atom-level helper below reads from
            // it, so they must run after calcCharges.
            queryMol = canonicStruc.getTMolecule(t);
            charge.setMolecule(queryMol);
            charge.calcCharges();
            excludeHConjAtoms();
            if (canonicStruc.getCriticalErrorFlag()) {
                finishCalc();
                return;
            }

            polarScore[t] = 0.0;
            delocScore[t] = 0.0;
            delocRScore[t] = 0;
            fgScore[t] = 0;
            delocProxyScore[t] = 0;

            // usedAtom is reset for each tautomer so that every island is scored once per
            // tautomer.
            for (int k = 0; k < atomCount; k++)
                usedAtom[k] = UNKNOWN;

            for (int a = 0; a < atomCount; a++) {
                if (charge.delocAble[a] == KNOWN) {
                    polarScore[t] = polarScore[t] +
                            setAtomSphere(a, atomCount, 0.75);
                    delocProxyScore[t] = delocProxyScore[t] +
                            setDelocProxyScore(a);
                    setDelocScore(a, atomCount, t);
                    // Counts the delocalizable ring atoms that carry at least one double bond to a
                    // heavy atom.
                    if (charge.isInRing[a] && isDBonded(a)) {
                        delocRScore[t]++;
                    }
                }
                // Functional-group points are taken for every heavy atom, whether delocalizable or
                // not.
                setFGScore(a, t);
            }
            // This aromatizes queryMol itself, the object that getTMolecule returned.
            setAromCountScore(queryMol, t);
        }
    }

    /**
     * True when a has a double bond to any heavy neighbor; bHtab[a][n] gives the index of the bond
     * between a and n.
     */
    private boolean isDBonded(int a) {
        int cHneigh;
        for (int j = 0; j < charge.cHtab[a].length; j++) {
            cHneigh = charge.cHtab[a][j];
            if (cHneigh < atomCount) {
                if (charge.mol.getBond(charge.bHtab[a][cHneigh]).getType() == MolBond.DOUBLE)
                    return true;
            }
        }
        return false;
    }

    private void excludeHConjAtoms() {
        for (int atom = 0; atom < atomCount; atom++) {
            //a missing hconj table is a critical error
            if (charge.hconj == null) {
                // Raises the error through the generator's HBDA charge object; setScoreOfTautomers
                // checks getCriticalErrorFlag right after this method.
                canonicStruc.HBDA.charge.criticalError = true;
                return;
            }
            if (charge.hconj[atom] == KNOWN) {
                charge.delocAble[atom] = UNKNOWN;
            }
        }
    }

    /**
     * Each atom with an aromatic bond adds a weight: 0.5 for carboxy code 1, 1.5 for code 200, 0.5
     * for an atom with a double bond to a delocalizable non-ring neighbor, and 1.0 for any other.
     * Six plain benzene carbons, for example, give 6.0.
     */
    private void setAromCountScore(Molecule queryMol, int count) {
        queryMol.aromatize(2);
        aromScore[count] = 0.0;
        //weighted count of the aromatic atoms
        for (int atom = 0; atom < atomCount; atom++)
            if (queryMol.getAtom(atom).hasAromaticBond())
                if (charge.pg.carboxy[atom] == 1)
                                 aromScore[count] = aromScore[count] + 0.5;
                else if (charge.pg.carboxy[atom] == 200)
                                 aromScore[count] = aromScore[count] + 1.5;
                else if (isRingAliBond(atom))
                                aromScore[count] = aromScore[count] + 0.5;
                         else
                                aromScore[count] = aromScore[count] + 1.0;
    }

    /**
     * Picks the batch's best non C-C tautomer using the same order as isMoreFit. Comparisons are
     * strict, so on a full tie the lower index stays; two tautomers with aromScore 6.0 and fgScore
     * 2 and 3 resolve to the second.
     */
    private int getLargestFitIndex() {
        actAromScore = 0.0;
        actDRScore = 0;
        actFGScore = 0;
        actPolarScore = 0.0;
        actDelocScore = 0.0;
        actDelocProxyScore = MAXi; //lower is better
        // Stays -1 when every tautomer is a C-C step or when none beats the zero/MAXi start
        // values.
        int MoreFit = -1;

        for (int t = 0; t < tCount; t++) {
            if (!isCCStep(t)) {
                if (aromScore[t] > actAromScore) {
                    actAromScore = aromScore[t];
                    actDRScore = delocRScore[t];
                    actFGScore = fgScore[t];
                    actDelocScore = delocScore[t];
                    actDelocProxyScore = delocProxyScore[t];
                    actPolarScore = polarScore[t];
                    MoreFit = t;
                } else if (aromScore[t] == actAromScore) {
                    // Reached only on an aromScore tie; a win here keeps actAromScore and
                    // refreshes only the lower-ranked scores.
                    if (fgScore[t] > actFGScore) {
                        actFGScore = fgScore[t];
                        actDRScore = delocRScore[t];
                        actDelocScore = delocScore[t];
                        actDelocProxyScore = delocProxyScore[t];
                        actPolarScore = polarScore[t];
                        MoreFit = t;
                    } else if (fgScore[t] == actFGScore) {
                        if (delocRScore[t] > actDRScore) {
                            actDRScore = delocRScore[t];
                            actDelocScore = delocScore[t];
                            actDelocProxyScore = delocProxyScore[t];
                            actPolarScore = polarScore[t];
                            MoreFit = t;
                        } else if (delocRScore[t] == actDRScore) {
                            if (delocProxyScore[t] < actDelocProxyScore) {
                                actDelocScore = delocScore[t];
                                actDelocProxyScore = delocProxyScore[t];
                                actPolarScore = polarScore[t];
                                MoreFit = t;
                            } else if (delocProxyScore[t] == actDelocProxyScore) {
                                if (delocScore[t] > actDelocScore) {
                                    actDelocScore = delocScore[t];
                                    actPolarScore = polarScore[t];
                                    MoreFit = t;
                                } else if (delocScore[t] == actDelocScore) {
                                    if (polarScore[t] > actPolarScore) {
                                        actPolarScore = polarScore[t];
                                        MoreFit = t;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return MoreFit;
    }

    /**
     * Compares the act* scores of the batch winner with the passed best scores, in the order
     * getLargestFitIndex uses; a full tie, or a MoreFit of -1, gives false.
     */
    private boolean isMoreFit(double aScore, double pScore, int fgScore,
                              double delocScore, int dps, int drScore,
                              int MoreFit) {
        if (MoreFit == -1) return false;
        if (actAromScore > aScore) return true;
        if (actAromScore == aScore) {
            if (actFGScore > fgScore) return true;
            else if (actFGScore == fgScore) {
                if (actDRScore > drScore) return true;
                else if (actDRScore == drScore) {
                    if (actDelocProxyScore < dps) return true;
                    else if (actDelocProxyScore == dps) {
                        if (actDelocScore > delocScore) return true;
                        else if (actDelocScore == delocScore) {
                            if (actPolarScore > pScore) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    //true if the proton path of tautomer t runs between two carbons
    //that are not both next to a heteroatom or functional group atom
    private boolean isCCStep(int t) {

        //the last tautomer is never a C-C step
        if (t == tCount - 1) return false;

        // The first and last entries of tPath[t] are the atoms at the two ends of the proton path;
        // a protonC value other than 6 is what the checks below treat as a heteroatom.
        int
                count = canonicStruc.tPath[t].length,
                startCouple = canonicStruc.tPath[t][0],
                startAtom = startCouple,
                endCouple = canonicStruc.tPath[t][count - 1],
                endAtom = endCouple;

        //excluding non-CC couples...
        if (canonicStruc.protonC[startAtom] != 6 ||
                canonicStruc.protonC[endAtom] != 6) return false;
        else {
            // modif and modif2 record whether the start atom and the end atom each have a
            // heteroatom or functional-group heavy neighbor; the step counts as C-C unless both
            // do. A shift from a CH2 next to C=O to a carbon whose neighbors are plain carbons is
            // therefore a C-C step.
            boolean modif = false;
            boolean modif2 = false;
            int Hcount = charge.cHtab[startAtom].length;
            for (int h = 0; !modif && h < Hcount; h++) {
                int hNeighbor = charge.cHtab[startAtom][h];
                //checking if there is a heteroatom or functional group atom next to the start atom
                if (hNeighbor < atomCount &&
                    (canonicStruc.protonC[hNeighbor] != 6
                     || charge.pg.carboxy[hNeighbor] != -1))
                                modif = true;
            }
            Hcount = charge.cHtab[endAtom].length;
            for (int h = 0; !modif2 && h < Hcount; h++) {
                int hNeighbor = charge.cHtab[endAtom][h];
                //checking if there is a heteroatom or functional group atom next to the end atom
                if (hNeighbor < atomCount &&
                    (canonicStruc.protonC[hNeighbor] != 6
                     || charge.pg.carboxy[hNeighbor] != -1))
                                modif2 = true;
            }
            if (modif && modif2) return false;
        }
        return true;
    }

    /**
     * Breadth-first walk from a over heavy atoms that records each atom's level in sAtom and its
     * visiting order in sphere. The score is 4*(nomin+h)^2/(denom+sphHA), where nomin is the
     * polAtom[0] sum weighted by polarityBase^(level-1) and denom is the plain polAtom[1] sum.
     */
    private double setAtomSphere(int a, int maxSphere, double polarityBase) {
        int sAt,
                maxSphereCount = maxSphere;  //maximum of spheres to be calculated
        boolean continueQ = true;
        int sphHA = 0;
        int actualSphere = 1;   //sphere level for which the routine is running
        int sphereA = a;
        double polScore, nomin, denom, h;
        h = 0.0;
        int sphereIt = 0;
        sphereSize = 0; //actual sphere size
        int link;
        sAtom = new int[atomCount]; //sphere level of actual atom
        sphere = new int[atomCount]; //sphere level ordered atoms
        for (int s = 0; s < atomCount; s++) {
            sphere[s] = UNKNOWN;
        }
        //writing n-th sphere atoms
        while (continueQ & actualSphere < (maxSphereCount + 1)) {
            link = 0;
            if (sphereA != UNKNOWN) {
                for (int sphItPlus1 = 0; sphItPlus1 <
                        charge.cHtab[sphereA].length;
                                 sphItPlus1++) {
                    sAt = charge.cHtab[sphereA][sphItPlus1];
                    if (sAt < atomCount) {
                                // An sAtom value of zero means not yet visited; a itself is never
                                // given a level, so it is never enqueued.
                                if (sAtom[sAt] == 0 && sAt != a) {
                            sAtom[sAt] = actualSphere;
                            sphere[sphereSize] = sAt;
                            sphereSize++;
                                }
                    } else {
                       // Hydrogens are not enqueued; each one adds 0.314 weighted by its level,
                       // e.g. 0.314 on a itself and 0.2355 one sphere out with base 0.75.
                       sphHA++;
                        h = h +
                                (0.314 * Math.pow(polarityBase, actualSphere - 1));
                    }
                }
            }
            if (sphere[sphereIt] != UNKNOWN) {
                sphereA = sphere[sphereIt];
                actualSphere = sAtom[sphereA] + 1;
            } else continueQ = false;

            sphereIt++;
            if (sphereIt == atomCount)
                continueQ = false;
        }
        // end of writing n-th sphere atoms

        nomin = 0.0;
        denom = 0.0;
        int sphMA;
        double polAtom[] = {0.0, 0.0, 0.0};
        for (int s = 0; s < sphereSize; s++) {
            sAt = sphere[s];
            sphMA = sAtom[sAt];
            polAtom = charge.getAtomPol_CanTaur(sAt);
            nomin = nomin + Math.pow(polarityBase, sphMA - 1) * polAtom[0];
            denom = denom + polAtom[1];
        }
        // Worked case: a has one hydrogen and one heavy neighbor with polAtom {0.5, 1} and no
        // hydrogens, giving nomin 0.5, h 0.314, denom 1 and sphHA 1, so 4*0.814^2/2 = 1.325.
        polScore = 4 * Math.pow((nomin + h), 2) / (denom + sphHA);
        return polScore;
    }

    //calculates a delocalization score for the connected delocalized atom system
    //ring atoms: +1.1 cross atom, +2.0 / +1.2 / +1.5 three-ring centered,
    //     +1.2 with an exocyclic double bond, +2.0 otherwise
    //non-ring atoms: +0 cross atom, +1.0 otherwise
    private void setDelocScore(int a, int atomCount, int t) {
        // Scores the delocalization island containing a only once per tautomer: every atom of the
        // island is marked in usedAtom, so later atoms of the same island are skipped.
        if (usedAtom[a] == UNKNOWN) {
            charge.getDelocalizationIsland(a, atomCount);
            double score = 0.0;
            // This local sphereSize shadows the field, so the sphere data that setDelocProxyScore
            // reads stays intact.
            int
                    sphereSize = charge.getSphereSize(),
                    crossAtom;
            for (int k = 0; k < sphereSize; k++) {
                a = charge.sAtoms[k];
                crossAtom = isCrossAtom(a);
                if (charge.isInRing[a]) {
                    if (crossAtom == 3)
                        score = score + 1.1;
                    else if (isThreeRingCentered(a))
                        if (isDoubleThreeCentered(a))
                            score = score + 2.0;
                        else if (crossAtom == 2)
                            score = score + 1.2;
                        else score = score + 1.5;
                    else {
                        if (isRingAliBond(a))
                            score = score + 1.2;
                        else score = score + 2.0;
                    }
                } else { //not in ring
                    if (crossAtom == 3) score = score + 0.0;
                    else
                        score = score + 1.0;
                }
                usedAtom[a] = KNOWN;
            }
            // Only the highest-scoring island counts, not their sum: islands of three plain
            // non-ring atoms (3.0) and of two such atoms (2.0) give 3.0.
            if (delocScore[t] < score) delocScore[t] = score;
        }
    }

    //for a three-connected atom returns the number of delocalizable neighbors,
    //or 3 if all three are delocalizable and it has two single and one double bond;
    //0 for other atoms
    private int isCrossAtom(int a) {
        int
                delocCount = 0,
                dResult;

        if (charge.cHtab[a].length != 3) return 0;

        // Only heavy neighbors in the delocalizable set are counted, so a three-connected atom
        // with two such neighbors returns 2.
        for (int j = 0; j < charge.cHtab[a].length; j++) {
            int aNeigh = charge.cHtab[a][j];
            if (aNeigh < atomCount &&
                charge.delocAble[aNeigh] == KNOWN) delocCount++;
        }
        if (delocCount == 3) {
            int
                    singleBondCount = 0,
                    doubleBondCount = 0;
            for (int j = 0; j < charge.cHtab[a].length; j++) {
                int aNeigh = charge.cHtab[a][j];
                if (charge.mol.getBond(charge.bHtab[a][aNeigh]).getType() == MolBond.SINGLE)
                    singleBondCount++;
                else if (charge.mol.getBond(charge.bHtab[a][aNeigh]).getType() == MolBond.DOUBLE)
                    doubleBondCount++;
            }
            if (singleBondCount == 2 && doubleBondCount == 1)
                dResult = 3;
            else dResult = delocCount;
        } else dResult = delocCount;
        return dResult;
    }

    /**
     * True when exactly three heavy neighbors of a are ring atoms, as at a ring-fusion atom whose
     * neighbors all lie in rings.
     */
    private boolean isThreeRingCentered(int a) {
        int
                numberOfring = 0,
                aNeigh;
        for (int j = 0; j < charge.cHtab[a].length; j++) {
            aNeigh = charge.cHtab[a][j];
            if (aNeigh < atomCount && charge.isInRing[aNeigh])
                numberOfring++;
        }
        if (numberOfring == 3) return true;
        else return false;
    }

    /**
     * True when a has a double bond (type 2) to a delocalizable ring neighbor that is itself
     * three-ring centered.
     */
    private boolean isDoubleThreeCentered(int a) {
        for (int j = 0; j < charge.cHtab[a].length; j++) {
            int aNeigh = charge.cHtab[a][j];
            if (aNeigh < atomCount && charge.delocAble[aNeigh] == KNOWN &&
                charge.isInRing[aNeigh] &&
                (charge.mol.getBond(charge.bHtab[a][aNeigh]).getType() ==
                2))
                if (isThreeRingCentered(aNeigh)) return true;
        }
        return false;
    }

    /**
     * True when the atom has a double bond to a delocalizable heavy neighbor that is in no ring;
     * for a ring atom this is an exocyclic double bond, which lowers its aromatic and
     * delocalization weights.
     */
    private boolean isRingAliBond(int aAliphatic) {
        for (int u = 0; u < charge.cHtab[aAliphatic].length; u++) {
            int aNeigh = charge.cHtab[aAliphatic][u];
            if (aNeigh < atomCount && charge.delocAble[aNeigh] == KNOWN &&
                !charge.isInRing[aNeigh])
                if (charge.mol.getBond(charge.bHtab[aAliphatic][aNeigh]).getType() ==
                       2)
                         return true;
        }
        return false;
    }


    //adds a point for a pyrrole-like N and one for a recognized functional group
    private void setFGScore(int i, int t) {
        // Atoms with carboxy code -1 get nothing; any other atom may earn up to two points, one
        // for a pyrrole-like N and one for the code and groupProperty combinations below. Code 300
        // with groupProperty 600 gets no group point, while code 300 with any other property gets
        // one.
        if (charge.pg.carboxy[i] != -1) {
            int cg = charge.pg.carboxy[i];
            int gP = charge.pg.groupProperty[i];
            if (isPyrroleLikeN(i)) fgScore[t]++;
            switch (cg) {
                case 2:
                case 100:
                case 1300:
                    fgScore[t]++; break;
                case 300:
                    if (gP != 600 && gP != 800) fgScore[t]++;
                    break;
                case 1000:
                case 400:
                case 800:
                    fgScore[t]++; break;
                // The remaining codes score only through these combinations; code 1 with property
                // 1100, for example, scores nothing.
                default:
                    if ((cg == 200 || cg == 500) &&
                        (gP == 409 || gP == 410 || gP == 411)) fgScore[t]++;
                    else if (gP == 700) fgScore[t]++;
                    else if (cg == 1 && gP != 1100) fgScore[t]++;
                    else if (gP == 422 || cg == 1600 || cg == 1500) fgScore[t]++;
            }
        }
    }

    //N in an odd-membered aromatic ring, or a neutral three-connected /
    //anionic two-connected N in an odd-membered semi-aromatic ring
    private boolean isPyrroleLikeN(int a) {
        if (!charge.isInRing[a] && !charge.isArom[a]) return false;

        // consider only N atoms
        if (!charge.getSymbol(a).equals("N")) return false;

        //neutral two-connected N
        if ((charge.cHtab[a].length == 2) && (charge.atomArray[a].getCharge() == 0))
            return false;

        //positively charged three-connected N
        if ((charge.cHtab[a].length == 3) && (charge.atomArray[a].getCharge() == 1))
            return false;

        //return True if a is in an odd aromatic member ring
        if (charge.isArom[a]) {
            // The bitwise &1 tests for an odd ring size: a five-membered aromatic ring gives 5&1 =
            // 1.
            int
                    sAr = charge.findSmallestAraRing(a); //the smallest
                    // aromatic ring to which a atom belongs
            if (sAr != -1 && (charge.aAtoms[sAr].length & 1) == 1) //aromatic
                return true;
        }
        int
                nar = charge.getNonARingIndex(a),
                carbon = 0;

        // nar is -1 when getNonARingIndex finds no such ring for a, and the result is then false.
        if (nar != -1) {
                int cOMShr = charge.isSemiAromaticRing(nar);
                if ((cOMShr == 100 || cOMShr == 200)
                    && (charge.nonAring[nar].length & 1) == 1) { //ring length is an odd number
                        if (charge.cHtab[a].length == 3 && charge.atomArray[a].getCharge() == 0)
                            return true;
                        if (charge.cHtab[a].length == 2 && charge.atomArray[a].getCharge() == -1)
                            return true;
                }
            }
        return false;
    }

    /**
     * Sums the sphere levels of the delocalizable atoms, other than aa, in the sphere last built
     * by setAtomSphere; one such atom at level 1 and one at level 2 give 3. A lower total means
     * these atoms lie closer to aa, so this call must follow setAtomSphere for the same atom.
     */
    private int setDelocProxyScore(int aa) {
        int dPScore = 0;
        int sAt;
        for (int s = 0; s < sphereSize; s++) {
            sAt = sphere[s];
            if (charge.delocAble[sAt] == KNOWN && sAt != aa)
                dPScore = dPScore + sAtom[sAt];
        }
        return dPScore;
    }

    /**
     * Scores one molecule with the search's criteria and returns their unweighted sum; it builds
     * its own Charge and never touches canonicStruc, so it works without calcCanonicalTautomer,
     * but it does set molCopy to mol.
     */
    public double calcTautomerScore(Molecule mol) {

        molCopy = mol;
        // Scoring runs on a clone, so the caller's molecule keeps its aromaticity.
        Molecule m = mol.cloneMoleculeWithDocument();
        m.dearomatize(); // scored in Kekule form, as the tautomers of calcCanonicalTautomer are
        tCount = 1;
        polarScore = new double[tCount];
        fgScore = new int[tCount];
        delocScore = new double[tCount];
        delocProxyScore = new int[tCount];
        aromScore = new double[tCount];
        delocRScore = new int[tCount];

        atomCount = m.getAtomCount() - m.getExplicitHcount();
        double totalScore = 0.0;

        usedAtom = new int[atomCount];
        charge = new Charge();
        charge.setMolecule(m);
        // The CanTaur flag is on only while charges are computed and is switched off right away,
        // as finishCalc does in the search.
        charge.setCanTaurFlag(true);
        charge.calcCharges();
        charge.setCanTaurFlag(false);
        polarScore[0] = 0.0;
        delocScore[0] = 0.0;
        delocRScore[0] = 0;
        fgScore[0] = 0;
        delocProxyScore[0] = 0;

        // Same exclusion as excludeHConjAtoms, except that a missing hconj table returns NaN
        // instead of raising an error flag.
        for (int atom = 0; atom < atomCount; atom++) {
            //a missing hconj table is an error
            if (charge.hconj == null) return Double.NaN;
            if (charge.hconj[atom] == KNOWN) {
                charge.delocAble[atom] = UNKNOWN;
            }
        }
        for (int k = 0; k < atomCount; k++)
            usedAtom[k] = UNKNOWN;

        for (int a = 0; a < atomCount; a++) {
            if (charge.delocAble[a] == KNOWN) {
                polarScore[0] = polarScore[0] +
                        setAtomSphere(a, atomCount, 0.75);
                delocProxyScore[0] = delocProxyScore[0] +
                        setDelocProxyScore(a);
                setDelocScore(a, atomCount, 0);
                if (charge.isInRing[a] && isDBonded(a)) {
                    delocRScore[0]++;
                }
            }
            setFGScore(a, 0);
        }
        // setAromCountScore aromatizes m, the clone, after the other scores were taken on its
        // Kekule form.
        setAromCountScore(m, 0);
        // Plain sum of the six scores: polar 3.2, deloc 6.0, delocR 2, fg 1, proxy 10 and arom 6.0
        // total 28.2.
        totalScore = polarScore[0] + delocScore[0] + delocRScore[0] +
                fgScore[0] + delocProxyScore[0] + aromScore[0];

        return totalScore;
    }

}
