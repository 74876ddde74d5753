package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Protonation states of a molecule in water. Ionizable groups are found by structural rules and
 * given the pKa of their group class (a table of common acids and bases); each group is treated as
 * an independent site. The microspecies are all combinations of site states (up to the ion limit),
 * and their distribution at a pH follows from the Henderson-Hasselbalch equation, the product of
 * the site fractions.
 */
public class Ionizer {

    // pKa table of the group classes
    static final double PKA_SULFONIC = -1.0;
    static final double PKA_PHOSPHATE_1 = 2.1;
    static final double PKA_PHOSPHATE_2 = 7.2;
    static final double PKA_PHOSPHATE_3 = 12.3;
    static final double PKA_CARBOXYLIC = 4.8;
    static final double PKA_CARBOXYLIC_AROMATIC = 4.2;
    static final double PKA_CARBOXYLIC_ALPHA_AMINO = 2.3;
    static final double PKA_THIOCARBOXYLIC = 3.5;
    static final double PKA_TETRAZOLE = 4.9;
    static final double PKA_THIOPHENOL = 6.6;
    static final double PKA_PHENOL = 10.0;
    static final double PKA_THIOL = 10.0;
    static final double PKA_AMMONIA = 9.25;
    static final double PKA_AMINE_1 = 10.6;
    static final double PKA_AMINE_2 = 11.0;
    static final double PKA_AMINE_3 = 9.8;
    static final double PKA_AMINE_ALPHA_CARBONYL = 9.6;
    static final double PKA_ANILINE = 4.6;
    static final double PKA_PYRIDINE = 5.2;
    static final double PKA_IMIDAZOLE = 7.0;
    static final double PKA_AMIDINE = 12.0;
    static final double PKA_GUANIDINE = 13.0;

    /** Default limit of the ionizable sites enumerated: 2^10 microspecies. */
    public static final int DEFAULT_MAX_IONS = 10;

    private int maxIons = DEFAULT_MAX_IONS;

    private Molecule mol = null;
    private Sites sites = null;
    private boolean criticalError = false;
    private boolean ionOverflow = false;
    private int maxIonsCounter = 0;

    private Molecule[] microSpecies = new Molecule[0];
    private int[] sortedIndex = new int[0];
    private double[] sortedDistr = new double[0];

    public Ionizer() {
    }

    /** Sets the molecule; it is not changed, the microspecies are copies. */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        this.sites = null;
        this.microSpecies = new Molecule[0];
        this.sortedIndex = new int[0];
        this.sortedDistr = new double[0];
        this.ionOverflow = false;
        this.criticalError = isInconsistent(mol);
        if (!criticalError) {
            sites = findSites(mol);
            maxIonsCounter = sites.size();
        }
    }

    /**
     * Enumerates the microspecies: every combination of the site states. Past the ion limit only
     * the molecule itself is given and the overflow flag is set.
     */
    public void calcMicroSpecies() {
        ionOverflow = false;
        if (sites == null) {
            if (mol != null)
                criticalError = true;
            microSpecies = new Molecule[0];
            return;
        }
        criticalError = false;
        maxIonsCounter = sites.size();
        int n = sites.size();
        if (n > maxIons) {
            ionOverflow = true;
            microSpecies = new Molecule[] {mol.cloneMolecule()};
            return;
        }
        microSpecies = new Molecule[1 << n];
        for (int state = 0; state < microSpecies.length; state++)
            microSpecies[state] = createSpecies(mol, sites, state);
    }

    /**
     * Distribution of the microspecies at a pH, in percent, sorted in decreasing order (equal
     * values keep the enumeration order). Needs {@link #calcMicroSpecies()} first.
     */
    public void calcMsDistribution(double pH) {
        int count = microSpecies.length;
        double[] distr = new double[count];
        if (count == 1 && sites.size() > maxIons) {
            distr[0] = 100;
        } else {
            for (int state = 0; state < count; state++) {
                double p = 100;
                for (int i = 0; i < sites.size(); i++) {
                    double f = sites.ionizedFraction(i, pH);
                    p *= ((state >> i & 1) != 0) ? f : 1 - f;
                }
                distr[state] = p;
            }
        }
        Integer[] idx = new Integer[count];
        for (int i = 0; i < count; i++)
            idx[i] = Integer.valueOf(i);
        final double[] d = distr;
        java.util.Arrays.sort(idx, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(d[((Integer)b).intValue()], d[((Integer)a).intValue()]);
            }
        });
        sortedIndex = new int[count];
        sortedDistr = new double[count];
        for (int i = 0; i < count; i++) {
            sortedIndex[i] = idx[i].intValue();
            sortedDistr[i] = distr[sortedIndex[i]];
        }
    }

    /**
     * The major microspecies at a pH: each site in the state it is mostly in. Past the ion limit
     * the overflow flag is set and the molecule is returned unchanged.
     */
    public Molecule getMajorMicroSpecies(double pH, Molecule m) {
        ionOverflow = false;
        criticalError = isInconsistent(m);
        if (criticalError)
            return m;
        Sites s = findSites(m);
        maxIonsCounter = s.size();
        if (s.size() > maxIons) {
            ionOverflow = true;
            return m;
        }
        return majorSpecies(m, s, pH);
    }

    static Molecule majorSpecies(Molecule m, Sites s, double pH) {
        int state = 0;
        for (int i = 0; i < s.size(); i++) {
            if (s.ionizedFraction(i, pH) > 0.5)
                state |= 1 << i;
        }
        return createSpecies(m, s, state);
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    public boolean getIonOverflowStatus() {
        return ionOverflow;
    }

    public int getMicroSpeciesCount() {
        return microSpecies.length;
    }

    /** The i-th microspecies in enumeration order. */
    public Molecule getMicroSpecies(int i) {
        return microSpecies[i];
    }

    /** The microspecies with the i-th largest share at the pH of the distribution. */
    public Molecule getSortedMicroSpecies(int i) {
        return microSpecies[sortedIndex[i]];
    }

    /** The i-th largest share, in percent. */
    public double getSortedMsDistribution(int i) {
        return sortedDistr[i];
    }

    /** The number of ionizable sites of the molecule. */
    public int getMaxIonsCounter() {
        return maxIonsCounter;
    }

    /** The most ionizable sites enumerated. */
    public int getMaxIons() {
        return maxIons;
    }

    // ------------------------------------------------------------------ sites

    /**
     * The ionizable sites: atom index, charge when ionized (-1 acid, +1 base) and pKa.
     */
    static class Sites {
        List atoms = new ArrayList();
        List charges = new ArrayList();
        List pKas = new ArrayList();

        void add(int atom, int charge, double pKa) {
            atoms.add(Integer.valueOf(atom));
            charges.add(Integer.valueOf(charge));
            pKas.add(Double.valueOf(pKa));
        }

        int size() {
            return atoms.size();
        }

        int atom(int i) {
            return ((Integer)atoms.get(i)).intValue();
        }

        int charge(int i) {
            return ((Integer)charges.get(i)).intValue();
        }

        double pKa(int i) {
            return ((Double)pKas.get(i)).doubleValue();
        }

        /** Henderson-Hasselbalch: share of the ionized form of site i at the pH. */
        double ionizedFraction(int i, double pH) {
            double e = (charge(i) < 0) ? pKa(i) - pH : pH - pKa(i);
            return 1 / (1 + Math.pow(10, e));
        }
    }

    /** A structure with atoms over their largest valence, or special (query, R) atoms. */
    private static boolean isInconsistent(Molecule m) {
        if (m == null)
            return true;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.hasValenceError() || (!a.isElement() && a.getAtno() != MolAtom.PSEUDO))
                return true;
        }
        return false;
    }

    static Sites findSites(Molecule m) {
        Sites s = new Sites();
        int n = m.getAtomCount();
        int[] phosphateCount = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            switch (a.getAtno()) {
            case 8:
                acidicOxygen(m, a, i, s, phosphateCount);
                break;
            case 16:
                acidicSulfur(a, i, s);
                break;
            case 7:
                nitrogen(m, a, i, s);
                break;
            default:
            }
        }
        return s;
    }

    /** An O-H (or O-) with one heavy neighbour. */
    private static void acidicOxygen(Molecule m, MolAtom o, int i, Sites s, int[] phosphateCount) {
        if (!isAcidicForm(o) || heavyDegree(o) != 1)
            return;
        MolBond b = heavyBond(o, 0);
        if (b.getType() != MolBond.SINGLE)
            return;
        MolAtom x = b.getOtherAtom(o);
        if (x.getCharge() != 0)
            return;
        int dblO = doubleBondedCount(x, 8) + doubleBondedCount(x, 16);
        if (x.getAtno() == 6 && dblO == 1 && !hasTripleBond(x)) {
            if (isAlphaAmino(x))
                s.add(i, -1, PKA_CARBOXYLIC_ALPHA_AMINO);
            else if (hasAromaticNeighbour(x))
                s.add(i, -1, PKA_CARBOXYLIC_AROMATIC);
            else
                s.add(i, -1, PKA_CARBOXYLIC);
        } else if (x.getAtno() == 6 && dblO == 0 && isAromatic(x)) {
            s.add(i, -1, PKA_PHENOL);
        } else if (x.getAtno() == 16 && doubleBondedCount(x, 8) >= 2) {
            s.add(i, -1, PKA_SULFONIC);
        } else if (x.getAtno() == 15 && doubleBondedCount(x, 8) == 1) {
            int j = m.indexOf(x);
            int k = phosphateCount[j]++;
            s.add(i, -1, (k == 0) ? PKA_PHOSPHATE_1 : (k == 1) ? PKA_PHOSPHATE_2 : PKA_PHOSPHATE_3);
        }
    }

    /** An S-H (or S-) on carbon. */
    private static void acidicSulfur(MolAtom sa, int i, Sites s) {
        if (!isAcidicForm(sa) || heavyDegree(sa) != 1)
            return;
        MolBond b = heavyBond(sa, 0);
        MolAtom x = b.getOtherAtom(sa);
        if (b.getType() != MolBond.SINGLE || x.getAtno() != 6 || x.getCharge() != 0)
            return;
        if (doubleBondedCount(x, 8) == 1)
            s.add(i, -1, PKA_THIOCARBOXYLIC);
        else if (isAromatic(x))
            s.add(i, -1, PKA_THIOPHENOL);
        else if (!hasDoubleBond(x) && !hasTripleBond(x))
            s.add(i, -1, PKA_THIOL);
    }

    private static void nitrogen(Molecule m, MolAtom nAtom, int i, Sites s) {
        int c = nAtom.getCharge();
        int h = nAtom.getHcount();
        boolean ionized = (c == 1 && h >= 1);
        if (c == 0 || c == -1) {
            // tetrazole N-H
            if ((c == 0 && h >= 1 || c == -1 && h == 0) && isAromatic(nAtom)
                && ringNitrogenCount(nAtom, 5) == 4) {
                s.add(i, -1, PKA_TETRAZOLE);
                return;
            }
            if (c == -1)
                return;
        } else if (!ionized) {
            return;
        }
        boolean aromatic = isAromatic(nAtom);
        int heavy = heavyDegree(nAtom);
        if (aromatic) {
            // pyridine-type: two ring neighbours, no H when neutral
            if (heavy != 2 || h != (ionized ? 1 : 0))
                return;
            if (inRing(nAtom, 6))
                s.add(i, 1, PKA_PYRIDINE);
            else if (inRing(nAtom, 5) && ringNitrogenCount(nAtom, 5) == 2 && hasRingNH(nAtom, 5))
                s.add(i, 1, PKA_IMIDAZOLE);
            return;
        }
        // imine N of an amidine or guanidine
        MolBond dbl = null;
        for (int j = 0; j < nAtom.getBondCount(); j++) {
            MolBond b = nAtom.getBond(j);
            if (b.getType() != MolBond.SINGLE) {
                if (b.getType() != MolBond.DOUBLE || dbl != null)
                    return;
                dbl = b;
            }
        }
        if (dbl != null) {
            MolAtom cAtom = dbl.getOtherAtom(nAtom);
            if (cAtom.getAtno() != 6 || cAtom.getCharge() != 0 || doubleBondedCount(cAtom, 8) > 0)
                return;
            int amines = 0;
            for (int j = 0; j < cAtom.getBondCount(); j++) {
                MolAtom o = cAtom.getBond(j).getOtherAtom(cAtom);
                if (o != nAtom && o.getAtno() == 7 && o.getCharge() == 0 && isAmineLike(o, cAtom))
                    amines++;
            }
            if (amines >= 2)
                s.add(i, 1, PKA_GUANIDINE);
            else if (amines == 1)
                s.add(i, 1, PKA_AMIDINE);
            return;
        }
        // amines: single bonds to H and carbon only
        int carbons = 0;
        int aromaticNeighbours = 0;
        boolean alphaCarbonyl = false;
        for (int j = 0; j < nAtom.getBondCount(); j++) {
            MolAtom x = nAtom.getBond(j).getOtherAtom(nAtom);
            if (x.getAtno() == 1)
                continue;
            if (x.getAtno() != 6 || x.getCharge() != 0)
                return;
            carbons++;
            if (isAromatic(x)) {
                aromaticNeighbours++;
            } else {
                if (hasDoubleBondTo(x, 8) || hasDoubleBondTo(x, 16) || hasDoubleBondTo(x, 7)
                    || hasTripleBond(x))
                    return;
                if (isNextToCarbonyl(x))
                    alphaCarbonyl = true;
            }
        }
        if (carbons + h > 4 || (!ionized && carbons + h > 3))
            return;
        if (aromaticNeighbours == 1)
            s.add(i, 1, PKA_ANILINE);
        else if (aromaticNeighbours > 1)
            return;
        else if (carbons == 0)
            s.add(i, 1, PKA_AMMONIA);
        else if (alphaCarbonyl)
            s.add(i, 1, PKA_AMINE_ALPHA_CARBONYL);
        else
            s.add(i, 1, (carbons == 1) ? PKA_AMINE_1 : (carbons == 2) ? PKA_AMINE_2 : PKA_AMINE_3);
    }

    // ------------------------------------------------------------------ species

    /**
     * A copy of the molecule with site i ionized where bit i of the state is set, and neutral
     * otherwise.
     */
    static Molecule createSpecies(Molecule m, Sites s, int state) {
        Molecule sp = m.cloneMolecule();
        // atoms are looked up before any explicit H is removed, which shifts the indexes
        MolAtom[] atoms = new MolAtom[s.size()];
        for (int i = 0; i < s.size(); i++)
            atoms[i] = sp.getAtom(s.atom(i));
        for (int i = 0; i < s.size(); i++)
            setProtonation(sp, atoms[i], ((state >> i & 1) != 0) ? s.charge(i) : 0);
        return sp;
    }

    /**
     * Sets the charge of a site atom, adding or removing the hydrogen that goes with it.
     */
    private static void setProtonation(Molecule m, MolAtom a, int charge) {
        int dc = charge - a.getCharge();
        if (dc == 0)
            return;
        int dh = dc;
        int h = a.getImplicitHcount();
        if (dh < 0 && h == 0) {
            // the H to take off is an explicit atom
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom x = a.getBond(j).getOtherAtom(a);
                if (x.getAtno() == 1) {
                    m.removeNode(x);
                    break;
                }
            }
        } else if (a.isImplicitHcountFixed()) {
            a.setImplicitHcount(h + dh);
        }
        a.setCharge(charge);
    }

    // ------------------------------------------------------------------ structure tests

    /** Neutral with an H, or a -1 anion without one. */
    private static boolean isAcidicForm(MolAtom a) {
        int c = a.getCharge();
        int h = a.getHcount();
        return (c == 0 && h >= 1) || (c == -1 && h == 0);
    }

    private static int heavyDegree(MolAtom a) {
        int n = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getAtno() != 1)
                n++;
        }
        return n;
    }

    private static MolBond heavyBond(MolAtom a, int k) {
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            if (b.getOtherAtom(a).getAtno() != 1 && k-- == 0)
                return b;
        }
        return null;
    }

    private static int doubleBondedCount(MolAtom a, int atno) {
        int n = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            if (b.getType() == MolBond.DOUBLE && b.getOtherAtom(a).getAtno() == atno)
                n++;
        }
        return n;
    }

    private static boolean hasDoubleBondTo(MolAtom a, int atno) {
        return doubleBondedCount(a, atno) > 0;
    }

    private static boolean hasDoubleBond(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == MolBond.DOUBLE)
                return true;
        }
        return false;
    }

    private static boolean hasTripleBond(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == MolBond.TRIPLE)
                return true;
        }
        return false;
    }

    private static boolean hasAromaticNeighbour(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (isAromatic(a.getBond(j).getOtherAtom(a)))
                return true;
        }
        return false;
    }

    /** The carboxyl carbon c has an sp3 carbon neighbour that bears an amine N. */
    private static boolean isAlphaAmino(MolAtom c) {
        for (int j = 0; j < c.getBondCount(); j++) {
            MolAtom x = c.getBond(j).getOtherAtom(c);
            if (x.getAtno() != 6 || hasDoubleBond(x) || isAromatic(x))
                continue;
            for (int k = 0; k < x.getBondCount(); k++) {
                MolAtom y = x.getBond(k).getOtherAtom(x);
                if (y.getAtno() == 7 && isAmineLike(y, x))
                    return true;
            }
        }
        return false;
    }

    /** The sp3 carbon x bears a carbonyl (C=O) carbon. */
    private static boolean isNextToCarbonyl(MolAtom x) {
        for (int j = 0; j < x.getBondCount(); j++) {
            MolAtom y = x.getBond(j).getOtherAtom(x);
            if (y.getAtno() == 6 && hasDoubleBondTo(y, 8))
                return true;
        }
        return false;
    }

    /** N with single bonds only, not acylated (besides the atom it is seen from). */
    private static boolean isAmineLike(MolAtom nAtom, MolAtom from) {
        for (int j = 0; j < nAtom.getBondCount(); j++) {
            MolBond b = nAtom.getBond(j);
            MolAtom x = b.getOtherAtom(nAtom);
            if (b.getType() != MolBond.SINGLE)
                return false;
            if (x != from && (hasDoubleBondTo(x, 8) || hasDoubleBondTo(x, 16)))
                return false;
        }
        return true;
    }

    /**
     * Aromatic: has an aromatic bond, or lies in a Kekule ring: a 6-ring of alternating single and
     * double bonds, or a 5-ring with two double bonds and a heteroatom.
     */
    static boolean isAromatic(MolAtom a) {
        if (a.hasAromaticBond())
            return true;
        List rings = rings(a, 6);
        for (int r = 0; r < rings.size(); r++) {
            MolAtom[] ring = (MolAtom[])rings.get(r);
            int dbl = 0;
            for (int k = 0; k < ring.length; k++) {
                MolBond b = ring[k].getBondTo(ring[(k + 1) % ring.length]);
                if (b.getType() == MolBond.DOUBLE)
                    dbl++;
            }
            if (ring.length == 6 && dbl == 3)
                return true;
            if (ring.length == 5 && dbl == 2) {
                for (int k = 0; k < ring.length; k++) {
                    int z = ring[k].getAtno();
                    if ((z == 7 || z == 8 || z == 16) && !hasDoubleBond(ring[k]))
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean inRing(MolAtom a, int size) {
        List rings = rings(a, size);
        for (int r = 0; r < rings.size(); r++) {
            if (((MolAtom[])rings.get(r)).length == size)
                return true;
        }
        return false;
    }

    /** The largest number of N atoms in a ring of the size through a. */
    private static int ringNitrogenCount(MolAtom a, int size) {
        int max = 0;
        List rings = rings(a, size);
        for (int r = 0; r < rings.size(); r++) {
            MolAtom[] ring = (MolAtom[])rings.get(r);
            if (ring.length != size)
                continue;
            int n = 0;
            for (int k = 0; k < ring.length; k++) {
                if (ring[k].getAtno() == 7)
                    n++;
            }
            max = Math.max(max, n);
        }
        return max;
    }

    /** A ring of the size through a holds another N that carries an H (pyrrole-type N). */
    private static boolean hasRingNH(MolAtom a, int size) {
        List rings = rings(a, size);
        for (int r = 0; r < rings.size(); r++) {
            MolAtom[] ring = (MolAtom[])rings.get(r);
            for (int k = 0; ring.length == size && k < ring.length; k++) {
                if (ring[k] != a && ring[k].getAtno() == 7 && ring[k].getHcount() >= 1
                    && ring[k].getCharge() == 0)
                    return true;
            }
        }
        return false;
    }

    /** The simple rings of up to maxSize atoms through a, each as its atoms in ring order. */
    private static List rings(MolAtom a, int maxSize) {
        List result = new ArrayList();
        MolAtom[] path = new MolAtom[maxSize];
        path[0] = a;
        extend(path, 1, maxSize, result);
        return result;
    }

    private static void extend(MolAtom[] path, int len, int maxSize, List result) {
        MolAtom last = path[len - 1];
        for (int j = 0; j < last.getBondCount(); j++) {
            MolAtom x = last.getBond(j).getOtherAtom(last);
            if (x == path[0] && len >= 3) {
                // each ring is found in both directions: keep one
                if (path[1].getIndex() < last.getIndex()) {
                    MolAtom[] ring = new MolAtom[len];
                    System.arraycopy(path, 0, ring, 0, len);
                    result.add(ring);
                }
                continue;
            }
            if (len == maxSize || x.getAtno() == 1)
                continue;
            boolean seen = false;
            for (int k = 0; k < len; k++)
                seen |= (path[k] == x);
            if (!seen) {
                path[len] = x;
                extend(path, len + 1, maxSize, result);
            }
        }
    }
}
