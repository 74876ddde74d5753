/*
 * An ether used as a substituent, built from one or two hetero atoms, with its substituent fixed
 * at construction. removeSubstituents flags each modifier whose part is that substituent, so the
 * substituent is named only inside the ether.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Iterator;

class EtherSubstituent extends Ether {

    EtherSubstituent(MolAtom root, MolAtom atom1, Part substituent) {
        super(root, atom1);
        setSubstituent(substituent);
    }

    EtherSubstituent(MolAtom root, MolAtom atom1, MolAtom atom2,
                     Part substituent) {
        super(root, atom1, atom2);
        setSubstituent(substituent);
    }

    void removeSubstituents(ArrayList modifiers) {
        for (Iterator it = modifiers.iterator(); it.hasNext(); ) {
            Substituent s = (Substituent) it.next();
            if (s.part == getSubstituent()) {
                s.toRemove = true;
            }
        }
    }

}
