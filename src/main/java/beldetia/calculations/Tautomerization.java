package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generates the tautomers one proton move away from a structure. A proton moves from a
 * donor (an N, O or S atom with hydrogen; also C in the non-dominant mode) to an acceptor at
 * the end of an alternating single/double bond path (1,3-, 1,5-, 1,7-shifts ...), and the
 * bonds along the path swap orders. The input itself is always the last tautomer.
 */
public class Tautomerization {

    /** Longest proton path, in atoms. */
    private static final int MAX_PATH = 8;
    /** Most tautomers generated in one call. */
    private static final int MAX_TAUTOMERS = 500;

    /** Donor/acceptor perception; its charge holds the critical-error flag. */
    static class DonorAcceptor {
        Charge charge = new Charge();
        /** Donor and acceptor atom indexes found by the last createDACouples. */
        int[] donors = new int[0];
        int[] acceptors = new int[0];
    }

    DonorAcceptor HBDA = new DonorAcceptor();
    /** The atom path of the proton move that gives each tautomer (donor first). */
    int[][] tPath;
    /** The atomic number of each atom. */
    int[] protonC;

    private Molecule mol;
    private final List tautomers = new ArrayList();
    private boolean dominant;
    private boolean symmetryFiltering;
    private boolean resChargeCalc;
    private boolean canTaur;

    /**
     * Sets the structure; a Kekulé copy of it is used, with its hydrogen counts fixed (so that
     * aromatizing a tautomer keeps the hydrogen of a pyrrole-type atom).
     */
    public void setMolecule(Molecule m) {
        mol = m.cloneMolecule();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setImplicitHcount(mol.getAtom(i).getImplicitHcount());
        }
        try {
            mol.dearomatize();
        } catch (IllegalArgumentException e) {
            // left aromatic: createDACouples reports the critical error
        }
        tautomers.clear();
        tPath = new int[0][];
    }

    /** In the dominant mode no proton leaves a carbon atom. */
    public void setTakeDominantTautomers(boolean b) {
        dominant = b;
    }

    /** Keeps only one of tautomers with the same structure. */
    public void setSymmetryFiltering(boolean b) {
        symmetryFiltering = b;
    }

    /** Records whether resonance charges are wanted; the perception in HBDA.charge always runs. */
    public void setResChargeCalc(boolean b) {
        resChargeCalc = b;
    }

    public void setCanTaur(boolean b) {
        canTaur = b;
        HBDA.charge.setCanTaurFlag(b);
    }

    public boolean getCriticalErrorFlag() {
        return HBDA.charge.criticalError;
    }

    public int getTCount() {
        return tautomers.size();
    }

    /** A copy of tautomer i (the last one is the input). */
    public Molecule getTMolecule(int i) {
        return ((Molecule) tautomers.get(i)).cloneMolecule();
    }

    /** Finds the donor-acceptor couples and makes their tautomers. */
    public void createDACouples() {
        tautomers.clear();
        Charge charge = HBDA.charge;
        charge.setMolecule(mol);
        charge.calcCharges();
        for (int k = 0; !charge.criticalError && k < mol.getBondCount(); k++) {
            if (mol.getBond(k).getType() == MolBond.AROMATIC) {
                charge.criticalError = true; // could not be dearomatized
            }
        }
        if (charge.criticalError) {
            tPath = new int[0][];
            return;
        }
        int n = charge.heavyCount;
        protonC = new int[mol.getAtomCount()];
        for (int i = 0; i < protonC.length; i++) {
            protonC[i] = mol.getAtom(i).getAtno();
        }
        List donors = new ArrayList(), acceptors = new ArrayList(), paths = new ArrayList();
        for (int d = 0; d < n; d++) {
            if (isDonor(d)) {
                donors.add(Integer.valueOf(d));
                int[] path = new int[MAX_PATH];
                path[0] = d;
                extend(path, 1, new boolean[n], paths, acceptors);
            }
        }
        HBDA.donors = toArray(donors);
        HBDA.acceptors = toArray(acceptors);
        List pathList = new ArrayList();
        for (int p = 0; p < paths.size() && tautomers.size() < MAX_TAUTOMERS; p++) {
            int[] path = (int[]) paths.get(p);
            Molecule t = move(path);
            if (t != null && !(symmetryFiltering && isDuplicate(t))) {
                tautomers.add(t);
                pathList.add(path);
            }
        }
        tautomers.add(mol.cloneMolecule());
        pathList.add(new int[0]);
        tPath = (int[][]) pathList.toArray(new int[pathList.size()][]);
    }

    private static int[] toArray(List l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = ((Integer) l.get(i)).intValue();
        }
        return a;
    }

    private boolean isDonor(int a) {
        MolAtom at = mol.getAtom(a);
        int z = at.getAtno();
        return at.getImplicitHcount() > 0
               && (z == 7 || z == 8 || z == 16 || z == 6 && !dominant);
    }

    private static boolean isAcceptorElement(int z) {
        return z == 6 || z == 7 || z == 8 || z == 16;
    }

    /**
     * Extends the path (path[0..len-1]) by one atom; odd steps take single bonds, even steps
     * double bonds, and the end of each double bond step is a possible acceptor.
     */
    private void extend(int[] path, int len, boolean[] on, List paths, List acceptors) {
        int last = path[len - 1];
        on[last] = true;
        int want = len % 2 == 1 ? MolBond.SINGLE : MolBond.DOUBLE;
        MolAtom a = mol.getAtom(last);
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            int next = mol.indexOf(b.getOtherAtom(a));
            if (next >= on.length || on[next] || b.getType() != want) {
                continue;
            }
            path[len] = next;
            if (want == MolBond.DOUBLE && isAcceptorElement(protonC[next])
                    && !(protonC[path[0]] == 6 && protonC[next] == 6 && dominant)) {
                paths.add(Arrays.copyOf(path, len + 1));
                if (!acceptors.contains(Integer.valueOf(next))) {
                    acceptors.add(Integer.valueOf(next));
                }
            }
            if (len + 1 < MAX_PATH) {
                extend(path, len + 1, on, paths, acceptors);
            }
        }
        on[last] = false;
    }

    /** The tautomer made by moving a proton along the path, or null if a valence breaks. */
    private Molecule move(int[] path) {
        Molecule t = mol.cloneMolecule();
        for (int k = 1; k < path.length; k++) {
            MolBond b = t.getAtom(path[k - 1]).getBondTo(t.getAtom(path[k]));
            b.setType(b.getType() == MolBond.SINGLE ? MolBond.DOUBLE : MolBond.SINGLE);
        }
        MolAtom d = t.getAtom(path[0]), acc = t.getAtom(path[path.length - 1]);
        if (d.isImplicitHcountFixed()) {
            d.setImplicitHcount(d.getImplicitHcount() - 1);
        }
        if (acc.isImplicitHcountFixed()) {
            acc.setImplicitHcount(acc.getImplicitHcount() + 1);
        }
        for (int k = 0; k < path.length; k++) {
            if (t.getAtom(path[k]).hasValenceError()) {
                return null;
            }
        }
        return t;
    }

    /** True if an earlier tautomer (or the input) has the same bonds and hydrogens. */
    private boolean isDuplicate(Molecule t) {
        if (sameStructure(t, mol)) {
            return true;
        }
        for (int i = 0; i < tautomers.size(); i++) {
            if (sameStructure(t, (Molecule) tautomers.get(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameStructure(Molecule a, Molecule b) {
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() != b.getBond(k).getType()) {
                return false;
            }
        }
        for (int i = 0; i < a.getAtomCount(); i++) {
            if (a.getAtom(i).getImplicitHcount() != b.getAtom(i).getImplicitHcount()) {
                return false;
            }
        }
        return true;
    }
}
