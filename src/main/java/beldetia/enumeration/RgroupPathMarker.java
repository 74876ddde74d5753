/*
 * Marks, in each R-group member of an RgMolecule, the atoms on a shortest path between the
 * member's two attachment atoms by setting the given property to 1. markShortestPaths walks every
 * R-group and member in reverse order and hands each member to markShortestPath, which finds the
 * attachment indices and queries the shared ShortestPath.
 */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ShortestPath;

/**
 * This class marks the shortest path between the attachment atoms in every R-group member.
 */
public class RgroupPathMarker {

    /**
     * One instance is shared by all members; markShortestPath recalculates it for each member
     * before reading distances.
     */
    private ShortestPath shortestPath = new ShortestPath();

    public void markShortestPaths(Molecule mol, String shortestPathProperty) {
        if (!(mol instanceof RgMolecule)) {
            return;
        }

        RgMolecule rgMol = (RgMolecule) mol;
        if (rgMol.getRgroupCount() == 0) {
            return;
        }
        for (int i = rgMol.getRgroupCount() - 1; i >= 0; i--) {
            for (int j = rgMol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                boolean success = markShortestPath(rgMol.getRgroupMember(i, j), shortestPathProperty);
                // A member lacking an attachment point skips the remaining lower-index members of
                // this R-group; the outer loop continues with the next R-group.
                if (!success) {
                    break;
                }
            }
        }
    }

    public boolean markShortestPath(Molecule mol, String shortestPathProperty) {
        int attachment1 = -1;
        int attachment2 = -1;

        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            switch (atom.getAttach()) {
                case 1:
                    attachment1 = i;
                    break;
                case 2:
                    attachment2 = i;
                    break;
                // Attach value 3 means one atom serves as both attachment points.
                case 3:
                    attachment1 = i;
                    attachment2 = i;
                    break;
            }
            if (attachment1 != -1 && attachment2 != -1) {
                break;
            }
        }

        // False is returned when either point is missing, even if the other one was found.
        if (attachment1 == -1 || attachment2 == -1) {
            // missing attachment point in this member
            return false;
        }

        if (attachment1 == attachment2) {
            mol.getAtom(attachment1).setQProp(shortestPathProperty, 1);
        } else {
            shortestPath.calculate(mol);

            // A path of k bonds visits k+1 atoms; for example, attachments two bonds apart give an
            // array of three atoms.
            int[] path = new int[shortestPath.minDist(attachment1, attachment2) + 1];
            int n = shortestPath.getPath(attachment1, attachment2, path);

            for (int i = 0; i < n; i++) {
                mol.getAtom(path[i]).setQProp(shortestPathProperty, 1);
            }
        }
        return true;
    }
}
