package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry of the naming engine: splits a molecule into fragments, builds their parts and
 * names the compound.
 */
public class NameBuilder {

    /**
     * Names a molecule.
     * @throws Error (plain) if the engine cannot name the structure
     */
    public static String name(Molecule mol) {
        if (mol.getAtomCount() == 0) {
            throw new Error("Unsupported empty structure");
        }
        int n = mol.getAtomCount();
        boolean[] seen = new boolean[n];
        List parts = new ArrayList();
        for (int i = 0; i < n; i++) {
            if (seen[i]) {
                continue;
            }
            List frag = new ArrayList();
            frag.add(Integer.valueOf(i));
            seen[i] = true;
            for (int q = 0; q < frag.size(); q++) {
                MolAtom a = mol.getAtom(((Integer) frag.get(q)).intValue());
                for (int k = 0; k < a.getEdgeCount(); k++) {
                    int b = mol.indexOf(a.getLigand(k));
                    if (b >= 0 && !seen[b]) {
                        seen[b] = true;
                        frag.add(Integer.valueOf(b));
                    }
                }
            }
            int[] f = new int[frag.size()];
            for (int k = 0; k < f.length; k++) {
                f[k] = ((Integer) frag.get(k)).intValue();
            }
            parts.add(Search.fragment(mol, f));
        }
        return new Compound((Part[]) parts.toArray(new Part[parts.size()])).getName();
    }
}
