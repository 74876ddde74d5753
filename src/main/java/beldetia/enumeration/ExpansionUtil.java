package beldetia.enumeration;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntVector;

/**
 * <p>Class providing tools for Molecule expansion.</p>
 * <p>A molecule can be expanded if it contains R-group members or link nodes.
 * In an R-group the attachment points of a member determine how the member
 * is inserted into the molecule.</p>
 * <p>A link node has a minimum and maximum repetition number; expanding it
 * inserts the repeated part the given number of times between the two
 * outer atoms of the link node.</p>
 */
public class ExpansionUtil {

    private static final String MARKED = "MARKED";  // used by #markUnionAtoms() and by #unmarkUnionAtoms()
    private static final String RGROUP_LIGAND_ORDER = "RGROUP_LIGAND_ORDER";    // used by static methods storeRgroupLigandOrder(), reverseRgroupLigandOrder()
    private static final String RGROUP_OUTERS = "RGROUP_OUTERS";    // used by method storeData()
    private static final String LINKNODE_ALLBONDS = "LINKNODE_ALLBONDS";    // used by method storeData()
    private static final String LINKNODE_OUTERBONDS = "LINKNODE_OUTERBONDS";    // used by method storeData()
    private static final String LINKNODE_REPETITIONS = "LINKNODE_REPETITIONS";  // used by method storeData()
    private static final String HELPER = "HELPER";  // used by methods createHelperAtom() and isHelperAtom()

    /**
     * The concrete bond types that each bond type index stands for during
     * expansion. A type without its own entry stands for itself only.
     */
    public static final int[][] BOND_TYPES = new int[16][];

    static {
        // Index 0 expands to single, double and triple. Indices 5, 6 and 7 expand to the pairs
        // listed.
        BOND_TYPES[0] = new int[]{ MolBond.SINGLE, MolBond.DOUBLE,
                MolBond.TRIPLE };
        BOND_TYPES[5] = new int[]{
                MolBond.SINGLE, MolBond.DOUBLE };
        BOND_TYPES[6]
                = new int[]{ MolBond.SINGLE, MolBond.AROMATIC };
        BOND_TYPES[7]
                = new int[]{ MolBond.DOUBLE, MolBond.AROMATIC };

        // Every other index maps to a one-element array holding the index itself.
        for (int i = 0; i < 16; i++) {
            if (BOND_TYPES[i] == null) {
                BOND_TYPES[i] = new int[]{ i };
            }
        }
    }



    /**
     * Marks the atoms of the graph union of <code>mol</code> whose indices are
     * given in <code>ids</code>; all other union atoms become unmarked.
     *
     */
    public static void markUnionAtoms(Molecule mol, int[] ids) {
        MoleculeGraph union = mol.getGraphUnion();

        // All atoms are reset first so marks from an earlier call do not persist. -1 means marked
        // and 0 means unmarked.
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            union.getAtom(i).setQProp(MARKED, 0);
        }
        for (int i = 0; i < ids.length; i++) {
            union.getAtom(ids[i]).setQProp(MARKED, -1);
        }
    }


    /**
     * Resets the marking of all the atoms in the graph union of
     * <code>mol</code>, so that every atom counts as marked again.
     *
     */
    public static void unmarkUnionAtoms(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        // Every atom is given the marked value, so isMarkedAtom returns true for all of them until
        // the next markUnionAtoms.
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            (union.getAtom(i)).setQProp(MARKED, -1);
        }
    }


    /**
     * Returns <code>true</code> if <code>atom</code> marked by
     * <code>markUnionAtoms()</code> method.
     *
     */
    public static boolean isMarkedAtom(MolAtom atom) {
        return atom.getQPropAsInt(MARKED) == -1;
    }


    /**
     * Clones <code>bond</code>, so that the starting atom remains
     * <code>startAtom</code> in the cloned bond.
     *
     */
    public static MolBond cloneBond(
            MolBond bond, MolAtom startAtom, MolAtom atom1, MolAtom atom2) {
        // The atom replacing startAtom keeps its position. For a bond B→A with startAtom A and (X,
        // Y), the result is Y→X, so X stands where A stood.
        return bond.getAtom1() == startAtom ? bond.cloneBond(atom1, atom2)
            : bond.cloneBond(atom2, atom1);
    }


    /**
     * Clears the attachment marks set by <code>setAttach()</code> on the
     * atoms of <code>molecule</code> and returns the first and the second
     * attachment atoms.
     *
     */
    public static MolAtom[] convertAttachments(Molecule molecule) {
        MolAtom att1 = null, att2 = null, att;
        int attach;

        // Scanning downwards means that, among duplicate marks, the lowest-index atom wins. Marks
        // are cleared as a side effect, so a second call finds none.
        for (int i = molecule.getAtomCount() - 1; i >= 0; i--) {
            attach = (att = molecule.getAtom(i)).getAttach();
            if (attach != 0) {
                att.setAttach(0);
                switch (attach) {
                case 1:
                    att1 = att;
                    break;
                case 2:
                    att2 = att;
                    break;
                case 3:
                    // Value 3 makes one atom serve as both attachment points, giving a two-element
                    // array holding the same atom twice.
                    att2 = att1 = att;
                    break;
                }
            }
        }

        // Length is 0 with no first point, 1 with only a first point, and 2 when a second point is
        // also present.
        MolAtom[] attachmentAtoms = new MolAtom[
                att1 == null ? 0 : att2 == null ? 1 : 2];

        if (att1 != null) {
            attachmentAtoms[0] = att1;
        }
        if (att1 != null && att2 != null) {
            attachmentAtoms[1] = att2;
        }

        return attachmentAtoms;
    }


    /**
     * Returns the atoms which are connected to <code>atom</code> in <code>
     * molecule</code>. If <code>atom</code> has two neighbours then their
     * sequence follows the stored R-group ligand order of <code>atom</code>.
     *
     */
    public static MolAtom[] getOuterAtoms(Molecule molecule, MolAtom atom) {
        int edgeCount = atom.getEdgeCount();
        if (edgeCount > 0) {
            MolAtom atom1 = (MolAtom)atom.getLigand(0);
            if (edgeCount > 1) {

                // Only the first two ligands are used. The sign of the stored order picks the
                // direction: positive puts the higher-index ligand first, negative the lower one.
                // Zero keeps ligand order. For example, order 1 with indices 3 and 7 gives {index
                // 7, index 3}.
                MolAtom atom2 = (MolAtom)atom.getLigand(1);

                /* correction for the switching attachment points */
                if (getRgroupLigandOrder(atom)
                        * molecule.indexOf(atom1) < getRgroupLigandOrder(atom)
                        * molecule.indexOf(atom2)) {
                    return new MolAtom[]{ atom2, atom1 };
                } else {
                    return new MolAtom[]{ atom1, atom2 };
                }
            } else {
                return new MolAtom[]{ atom1 };
            }
        } else {
            return new MolAtom[0];
        }
    }


    /**
     * Aromatizes the bonds of <code>molecule</code> if both ligands of a bond
     * are marked as aromatic. The aromatic ring atoms must be already marked
     * with value 1 of <code>aromAtomProperty</code> before calling this method.
     *
     */
    public static void aromatize(Molecule molecule, String aromAtomProperty) {
        for (int i = molecule.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = molecule.getAtom(i);
            // Each qualifying bond is seen from both ends. Setting it twice does no harm.
            // getLigand(j) matches getBond(j).
            if (atom.getQPropAsInt(aromAtomProperty) == 1) {
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    MolBond bond = atom.getBond(j);
                    if (((MolAtom)atom.getLigand(j))
                            .getQPropAsInt(aromAtomProperty) == 1) {
                        bond.setType(MolBond.AROMATIC);
                    }
                }
            }
        }
    }


    /**
     * Returns <code>true</code> if at least one bond starting from
     * <code>atom</code> is aromatic.
     *
     */
    public static boolean hasAromaticBond(MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }


    /**
     * Replaces <code>atom</code> of <code>molecule</code> with the
     * <code>member</code> molecule regarding the issues of fusing new molecule
     * into an other one. The attachment points of <code>molecule</code>
     * are determined automatically.
     *
     */
    public static void insertRgroupMember(Molecule molecule, MolAtom atom,
            Molecule member, boolean partitalAromatics, String aromAtomProperty)
            throws IllegalArgumentException {

        MolAtom[] to = ExpansionUtil.convertAttachments(member);
        MolAtom[] from = ExpansionUtil.getOuterAtoms(molecule, atom);
        // Edges are captured before the R-group atom is removed. They serve as templates for the
        // new bonds, and their order follows the outer atoms.
        MolBond[] edges = new MolBond[from.length];

        // Storing must happen before removeNode, because removing the atom changes the bond arrays
        // of the outer atoms.
        for (int i = 0; i < from.length; i++) {
            edges[i] = (MolBond)atom.getEdgeTo(from[i]);
            // connectivity data storing for reinitializing the molecule will work
            ExpansionUtil.storeData(molecule, from[i]);
        }

        // r-group atom removing
        molecule.removeNode(atom);

        // The fourth boolean is passed on as the rotate flag.
        ExpansionUtil.insertRgroupMember(molecule, atom, member, to, from, edges,
                partitalAromatics, aromAtomProperty);

        for (int i = 0; i < from.length; i++) {
            ExpansionUtil.restoreData(molecule, from[i]);
        }
    }


    /**
     * Replaces <code>atom</code> of <code>molecule</code> with the
     * <code>member</code> molecule regarding the issues of fusing new molecule
     * into an other one. The parameters manually determine the attachment
     * points of <code>molecule</code>.
     *
     */
    public static void insertRgroupMember(Molecule molecule, MolAtom atom,
            Molecule member, MolAtom[] to, MolAtom[] from, MolBond[] edges,
            boolean rotate, String aromAtomProperty)
            throws IllegalArgumentException {

        // check for the correct attachment data
        if (to.length == 0) {
            throw new IllegalArgumentException(
                    "No R-group attachment point for atom: R"
                    + atom.getRgroup());
        }
        if (to.length != from.length) {
            throw new IllegalArgumentException(
                    "Inconsistent R-group attachment data for atom: R"
                    + atom.getRgroup());
        }

        // reset the aromatic atom property of the member atoms
        for (int i = member.getAtomCount() - 1; i >= 0; i--) {
            // Resetting to -1 keeps member atoms from counting as aromatic in a later aromatize
            // until they are set to 1.
            member.getAtom(i).setQProp(aromAtomProperty, -1);
        }

        if (rotate) {
            transformRgroupMember(molecule, atom, member, to, from);
        }

        molecule.fuse(member, false);

        // new bonds creation
        for (int i = 0; i < to.length; i++) {
            // Each new bond keeps from[i] in its original start or end position, with to[i] taking
            // the place of the removed atom. When both to entries are the same atom, it gets two
            // bonds.
            molecule.add(ExpansionUtil.cloneBond(
                    edges[i], from[i], from[i], to[i]));
                    
        }

        /* an aromatic atom used as both attachment points loses one
           implicit hydrogen
         */
        if (to.length >= 2 && to[0].equals(to[1]) && isSpecialAromatic(to[0])) {
            // The count is lowered by one and never goes below zero.
            to[0].setImplicitHcount(Math.max(to[0].getImplicitHcount() - 1, 0));
        }

        // R-group fix for attachment atoms that are R-atoms themselves
        for (int i = 0; i < to.length; i++) {
            // Runs after the new bonds exist, so fixRgroup sees the final ligands of the
            // attachment atom.
            if (to[i].getAtno() == MolAtom.RGROUP) {
                fixRgroup(molecule, to[i], from[i]);
            }
        }
    }



    private static boolean isSpecialAromatic(MolAtom atom) {
        int atomno = atom.getAtno();
        int aromBondCount = 0;

        // Only N, P and C with charge -1 are counted. Any other element returns false.
        if (atomno == 7 || atomno == 15 // N or P
                || (atomno == 6 && atom.getCharge() == -1)) { // C-
            // count aromatic bonds
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                    aromBondCount++;
                }
            }
        }
        return aromBondCount >= 2;
    }



    /**
     * Moves <code>member</code> so that its first attachment atom takes the
     * position of the R-group atom. Fragments of further outer atoms that are
     * not in the fragment of the first outer atom are shifted as well.
     *
     */
    private static void transformRgroupMember(Molecule molecule, MolAtom atom,
            Molecule member, MolAtom[] to, MolAtom[] from) {

        CTransform3D ct = new CTransform3D();

        // Moves to[0] onto the removed atom's coordinates. For example, an atom at (2,0,0) and
        // to[0] at (0.5,1,0) give a shift of (1.5,-1,0).
        ct.setTranslation(
                atom.getX() - to[0].getX(), // dx
                atom.getY() - to[0].getY(), // dy
                atom.getZ() - to[0].getZ()); // dz
        member.transform(ct);

        // correction for fragments, to have the correct positions

        if (from.length > 1) {
            // get fragment IDs
            int[] ids = molecule.getFragIds();

            // Fragment ids are taken before the member is fused, so they cover the molecule only.
            int mainFragID = ids[molecule.indexOf(from[0])];

            for (int i = 1; i < from.length; i++) {
                int curFragId;
                if ((curFragId = ids[molecule.indexOf(from[i])]) != mainFragID) {
                    // fragment correction
                    SelectionMolecule w = new SelectionMolecule();

                    // find this fragment
                    molecule.findFragById(curFragId, w);

                    CTransform3D ct2 = new CTransform3D();

                    // Outer fragments not joined to from[0]'s fragment are shifted by the offset
                    // of to[i] from the R-group position.
                    ct2.setTranslation(
                            to[i].getX() - atom.getX(), // dx
                            to[i].getY() - atom.getY(), // dy
                            to[i].getZ() - atom.getZ()); // dz
                    w.transform(ct2);
                }
            }
        }
    }



    /**
     * Returns the stored ligand order of <code>atom</code>, which determines
     * which of its ligands is first.
     *
     */
    public static int getRgroupLigandOrder(MolAtom atom) {
        return atom.getQPropAsInt(RGROUP_LIGAND_ORDER);
    }



    /**
     * Negates the stored ligand order of <code>atom</code>.
     */
    public static void reverseRgroupLigandOrder(MolAtom atom) {
        atom.setQProp(RGROUP_LIGAND_ORDER,
                -atom.getQPropAsInt(RGROUP_LIGAND_ORDER));
    }



    /**
     * Fixes (correction of sequence) R-atoms connected to R-ligand by link nodes.
     *
     */
    private static void fixRgroup(Molecule molecule, MolAtom rgroup, MolAtom from)
                                    throws IllegalArgumentException {
        MolAtom ligand, firstLigand;
        // More than two edges throws. Zero or one edge needs no correction.
        int ligands = rgroup.getEdgeCount();

        if (ligands > 2) {
            throw new IllegalArgumentException("Too many attachment points for atom: R"
                    + rgroup.getRgroup());
        // is correction needed ?, ligands == 1 no correction needed
        } else if (ligands == 2) {

            ligand = (MolAtom)rgroup.getLigand(0);
            // firstLigand is the ligand other than from.
            firstLigand = from == ligand ? (MolAtom)rgroup.getLigand(1)
                                                : ligand;
            /* correction for the switching attachment points */
            if (molecule.indexOf(from)
                    < molecule.indexOf(firstLigand)) {
                // reverses the direction of bonds
                ExpansionUtil.reverseRgroupLigandOrder(rgroup);
            }
        }
    }



    /**
     * Reverses the ligand order of <code>rgroup</code> if, in
     * <code>localMember</code>, the index of its other ligand lies between
     * the indices of <code>from</code> and <code>prevLigand</code>.
     *
     */
    public static void storeRgroupLigandOrder(Molecule localMember, MolAtom rgroup,
                                                    MolAtom from, MolAtom prevLigand) {
        int mainIndex = localMember.indexOf(ExpansionUtil.getOtherLigand(rgroup, from));
        int lastIndex = localMember.indexOf(from);
        int indexOfLigand = localMember.indexOf(prevLigand);
        // Reversal happens only when the other ligand's index lies strictly between the two. With
        // from at 2 and prevLigand at 8, an index of 5 reverses the order, while 9 does not.
        if ((mainIndex > lastIndex && mainIndex < indexOfLigand)
                || (mainIndex < lastIndex && mainIndex > indexOfLigand)) {
            ExpansionUtil.reverseRgroupLigandOrder(rgroup);
        }
    }



    /**
     * Returns an array of bonds of atom-rgroup. The first two elements are
     * the outer bonds of the link node in sequence, the third element is
     * the one of them with the smaller bond type.
     *
     */
    public static MolBond[] getLinkBonds(Molecule molecule, MolAtom rgroup) {
        MolBond bond, bond1;

        //sort of getOuterAtoms: outer bond of link node does not depend on the 'molecule' array
        bond = rgroup.getBond(rgroup.getLinkNodeOuterAtom(0));
        bond1 = rgroup.getBond(rgroup.getLinkNodeOuterAtom(1));

        MolBond bond2 = bond;
        // On equal types the first outer bond is kept as the template.
        if (bond2.getType() > bond1.getType()) {
            bond2 = bond1;
        }

        return new MolBond[]{ bond, bond1, bond2 };
    }



    /**
     * Method for inserting structure with 'length' into main structure to place
     * the link-node <code>atom</code>.
     */
    public static void insertLinkPart(Molecule molecule, MolAtom atom, int length,
                                boolean canonicalCheckLinkerGroups)
                        throws IllegalArgumentException {
        insertLinkPart(molecule, atom, length, null, canonicalCheckLinkerGroups);
    }



    /**
     * This version of insert link part is for ring link-group canonical check.
     */
    public static void insertLinkPart(Molecule molecule, MolAtom atom, int length,
                            SelectionMolecule linkGroupRing)
                                    throws IllegalArgumentException {

        insertLinkPart(molecule, atom, length, linkGroupRing, false);
    }



    /**
     * Method for inserting structure with 'length' into main structure to place
     * the link-node <code>atom</code>.
     *
     */
    public static void insertLinkPart(Molecule molecule, MolAtom atom, int length,
                                            SelectionMolecule linkGroupRing,
                                            boolean canonicalCheckLinkerGroups)
            throws IllegalArgumentException {

        // check link-node before adding any atoms
        if (molecule instanceof RgMolecule
                && atom.getAtno() == MolAtom.RGROUP
                && atom.getBondCount() != 2) {
            // Thrown before the molecule is modified, so a failed call leaves it unchanged.
            throw new IllegalArgumentException(
                        "Link-node r-group should have "
                        + "exactly 2 ligands for atom: R" + atom.getRgroup());
        }

        //outerN: Xstart/Xlast. outN0, outN1 are in sequence
        MolBond[] outerN = ExpansionUtil.getLinkBonds(molecule, atom);
        MolBond outN0 = outerN[0], outN1 = outerN[1], outerN2 = outerN[2];

        MolAtom outer0 = outN0.getOtherAtom(atom), outer1 = outN1.getOtherAtom(atom);

        /* the order in the array is Xstart, the inserted link atoms, Xlast */
        MolAtom[] outerAtoms = (canonicalCheckLinkerGroups ||
                atom.getAtno() != MolAtom.RGROUP) ? null
                        : new MolAtom[length + 2];
        // Array layout is outer0, node, copies, outer1. For length 1 it is {outer0, atom, outer1}.
        // For length 0 the slot of the node is overwritten by outer1.
        if (outerAtoms != null) {
            outerAtoms[0] = outer0;
            outerAtoms[1] = atom;
            outerAtoms[length + 1] = outer1;
        }

        // Set before any cloning, so every copy carries the same maximum.
        atom.setMaxRepetitions(1);

        // Stored before the edges are removed, because removing bonds shifts the bond indices that
        // outer0 and outer1 keep for their own link-node and ligand data.
        ExpansionUtil.storeData(molecule, outer0);
        ExpansionUtil.storeData(molecule, outer1);

        // Both outer bonds are removed before taking fragment ids, so the link node's fragment is
        // found apart from outer0 and outer1 where no other path joins them.
        molecule.removeEdge(outN0);
        molecule.removeEdge(outN1);

        // needed for insertion length-1 times
        int[] fragMark = molecule.getFragIds();
        // These indices and ids are taken before any copy is fused, so they describe the molecule
        // without the inserted parts.
        int atomIndex = molecule.indexOf(atom);
        int outerIndex0 =  molecule.indexOf(outer0);
        int outerIndex1 = molecule.indexOf(outer1);

        // previous id values: to know which frag set overwrite
        int marker0 = fragMark[atomIndex];
        int marker1 = fragMark[outerIndex0];
        int marker2 = fragMark[outerIndex1];

        // create the part to insert
        SelectionMolecule toInsert = new SelectionMolecule();
        // toInsert is the fragment of the molecule which contains 'atom'
        molecule.findFrag(atomIndex, toInsert);

        // index of 'atom' in the fragment, used to find its copy in each clone
        int nrAtomInFrag = toInsert.indexOf(atom);

        // determine the first 'fuseEnd' atom
        MolAtom fuseEnd = atom;

        MolBond cloneBond;

        if (linkGroupRing != null) {
            linkGroupRing.fuse(toInsert, false);
        }

        // Re-adding the first outer bond reconnects outer0 to the link node itself, which serves
        // as the first copy. Later copies are chained on from there.
        molecule.add(outN0);    // its enough for 1st hop

        // For length 3 this runs twice, giving the node plus two copies in a chain. For a length
        // below 2 no copy is made.
        for (int i = 1; i < length; i++) {// 1 length proceeded outside
            SelectionMolecule clone = (SelectionMolecule)toInsert.clone();

            // the copy of 'atom' in the clone
            MolAtom atomOfClone = clone.getAtom(nrAtomInFrag);

            // Each new copy is bonded to the previous chain end, using the outer bond with the
            // smaller type as template. The copy's atom takes the first position.
            cloneBond = outerN2.cloneBond(atomOfClone, fuseEnd);

            // clear the flag bits of mask 48
            cloneBond.setFlags(0, MolBond.STEREO1_MASK);

            if (outerAtoms != null) {
                outerAtoms[i + 1] = atomOfClone;
            }

            if (linkGroupRing != null) { // after clone
                linkGroupRing.fuse(clone, false);
            }

            molecule.fuse(clone, false);
            molecule.add(cloneBond);
            fuseEnd = atomOfClone;
        }

        //at this point fuseEnd = atom if length = 1
        if (canonicalCheckLinkerGroups) {
            // In this branch the bond to outer1 is not re-added and ligand orders are not fixed;
            // the inserted part is only labelled through the "c" property.
            setCLGForFragment(atom, fragMark, marker0,
                    molecule, marker1, marker2);
        } else {
            // The last copy (or the link node itself when length is below 2) is bonded to outer1,
            // and outer1 keeps its original start or end position in the cloned bond.
            molecule.add(ExpansionUtil.cloneBond(
                    outN1, outer1, outer1, fuseEnd));

            // fix the ligand order of the inserted R-atoms according to
            // the original order of outer0 and outer1
            if (outerAtoms != null) {
                boolean outer0BeforeOuter1 = outerIndex0 < outerIndex1;

                for (int i = 1; i <= length; i++) {
                    int leftFrom = molecule.indexOf(outerAtoms[i - 1]);
                    int fromRightSide = molecule.indexOf(outerAtoms[i + 1]);

                    // A copy is reversed when its neighbours' index order is opposite to that of
                    // outer0 and outer1. For example, with outer0 at 2 and outer1 at 9, a copy
                    // whose left neighbour is at 12 and right neighbour at 4 is reversed.
                    if ((outer0BeforeOuter1 && leftFrom > fromRightSide)
                            || (!outer0BeforeOuter1 && leftFrom < fromRightSide)) {
                        //for current atom
                        reverseRgroupLigandOrder(outerAtoms[i]);
                    }
                }
            }
        }

        // Restoring runs after all bonds are re-added, so the link-node outer slots and ligand
        // orders are rebuilt from the final bond arrays.
        ExpansionUtil.restoreData(molecule, outer0);
        ExpansionUtil.restoreData(molecule, outer1);
    }


    /**
     * Marks the inserted parts with 'c' to do CanonicalLinkerGroupTool's work.
     *
     */
    private static void setCLGForFragment(MolAtom atom, int[] fragMark, int marker0,
                                            Molecule molecule, int marker1, int marker2) {

        int cval = atom.getQPropAsInt("c");
        if (cval == -1) {
            int mx = -1;

            // search for the higher c number
            for (int i = 0; i < fragMark.length; i++) {
                int c = molecule.getAtom(i).getQPropAsInt("c");
                if (c > mx) {
                    mx = c;
                }
            }
            // When the node has no "c" value yet, the new value is one above the largest found, or
            // 1 if none is set. The scan covers only the first fragMark.length atoms.
            cval = (mx == -1) ? 1 : mx + 1;
        }

        // previous id values: to know which frag. sets overwrite
        for (int i = 0; i < fragMark.length; i++) {
            // This rewrites the caller's array in place, merging the fragments of both outer atoms
            // into the link node's fragment id.
            if (fragMark[i] == marker1 || fragMark[i] == marker2) {
                fragMark[i] = marker0;
            }
        }

        // marking the actual component (fragment)
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            // Atoms beyond fragMark's length had no fragment id when it was taken, so they are
            // always labelled.
            if (i >= fragMark.length || fragMark[i] == marker0) {
                molecule.getAtom(i).setQProp("c", cval);
            }
        }
    }


    /**
     * Returns the ligand of <code>atom</code> other than <code>ligand</code>.
     */
    private static MolAtom getOtherLigand(MolAtom atom, MolAtom ligand) {

        // If the first ligand is not the given one it is returned, otherwise the second is.
        MolAtom l = (MolAtom)atom.getLigand(0);
        return l != ligand ? l : (MolAtom)atom.getLigand(1);
    }


    /**
     * Utility function. Creates a helper atom marked with the helper property.
     */
    public static MolAtom createHelperAtom() {
        MolAtom atom = new MolAtom(MolAtom.ANY);
        atom.setQProp(HELPER, "true");
        return atom;
    }


    /**
     * Returns true if <code>atom</code> was created by <code>createHelperAtom()</code> method.
     */
    public static boolean isHelperAtom(MolAtom atom) {
        // Any non-null HELPER value counts, not only "true".
        return atom.getQProp(HELPER) != null;
    }


    /**
     * Splits <code>bond</code> into two parts. The first atom remains bonded to the first part,
     * the second atom remains bonded to the second part, and the two parts are connected by the
     * middle atom.
     */
    public static void splitBond(Molecule molecule, MolBond bond, MolAtom middle) {
        MolBond firstPart = ExpansionUtil.cloneBond(bond, bond.getAtom1(), bond.getAtom1(), middle);
        // Set sequence 1 and 2 tell the two halves apart. Both halves copy the original bond's
        // type, and middle is not added here.
        firstPart.setSetSeq(1);
        MolBond secondPart = ExpansionUtil.cloneBond(bond, bond.getAtom2(), bond.getAtom2(), middle);
        secondPart.setSetSeq(2);

        molecule.removeEdge(bond);
        molecule.add(firstPart);
        molecule.add(secondPart);
    }


    /**
     * Stores data of <code>atom</code> needed for reinitializing the atom if the
     * molecule is fused into an other object.
     *
     */
    private static void storeData(Molecule molecule, MolAtom atom) {
        if (atom.getAtno() == MolAtom.RGROUP
                && atom.getEdgeCount() > 1) {
            atom.setQProp(RGROUP_OUTERS, ExpansionUtil.getOuterAtoms(molecule, atom));
        }
        if (atom.isLinkNode()) {
            // store all bond objects
            atom.setQProp(LINKNODE_ALLBONDS, ExpansionUtil.getBonds(atom));
            // store outer bonds
            MolBond[] bonds = new MolBond[2];
            bonds[0] = atom.getBond(atom.getLinkNodeOuterAtom(0));
            bonds[1] = atom.getBond(atom.getLinkNodeOuterAtom(1));
            atom.setQProp(LINKNODE_OUTERBONDS, bonds);
            // store repetitions
            int[] rep = new int[2];
            rep[0] = atom.getMinRepetitions();
            rep[1] = atom.getMaxRepetitions();
            atom.setQProp(LINKNODE_REPETITIONS, rep);
        }
    }



    /**
     * Reinitializes molecule after fuse() method modified the bond arrays,
     * outer links of a wrapper atom and the outer bonds of a link node.
     *
     */
    private static void restoreData(Molecule molecule, MolAtom atom) {
        MolAtom[] storedOuters;
        // Outers are stored only for atoms with atomic number 115 and more than one edge, so only
        // those have their ligand order checked.
        if ((storedOuters = (MolAtom[])atom.getQProp(RGROUP_OUTERS)) != null) {
            MolAtom[] outerAtoms = ExpansionUtil.getOuterAtoms(molecule, atom);
            // especially for the case of fuse()
            if (storedOuters[0] == outerAtoms[1]
                    || storedOuters[1] == outerAtoms[0]) {
                // Either outer atom now sitting in the other's position means the two have
                // swapped, so the order sign is flipped.
                reverseRgroupLigandOrder(atom);
            }
            atom.setQProp(RGROUP_OUTERS, null);
        }

        MolBond[] outerBonds = (MolBond[])atom.getQProp(LINKNODE_OUTERBONDS);
        if (outerBonds != null) {
            MolBond[] allBonds = (MolBond[])atom.getQProp(LINKNODE_ALLBONDS);

            MolBond bond;
            int free = -1;
            atom.setLinkNodeOuterAtom(0, -1);
            atom.setLinkNodeOuterAtom(1, -1);
            // Slots are cleared first, then refound by bond identity, because fuse and removal may
            // have moved the outer bonds to other indices.
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                if ((bond = atom.getBond(i)) == outerBonds[0]) {
                    atom.setLinkNodeOuterAtom(0, i);
                } else if (bond == outerBonds[1]) {
                    atom.setLinkNodeOuterAtom(1, i);
                } else if (!ExpansionUtil.containsBond(allBonds, bond)) {
                    // A bond absent from the stored set is new, for example a bond created during
                    // insertion. With several new bonds, the lowest index wins.
                    free = i;
                }
            }
            // A new bond fills only one missing outer slot, the first one checked first.
            if (free != -1) {
                if (atom.getLinkNodeOuterAtom(0) == -1) {
                    atom.setLinkNodeOuterAtom(0, free);
                } else if (atom.getLinkNodeOuterAtom(1) == -1) {
                    atom.setLinkNodeOuterAtom(1, free);
                }
            }

            //restore repetition numbers
            int[] rep = (int[])atom.getQProp(LINKNODE_REPETITIONS);
            atom.setMinRepetitions(rep[0]);
            atom.setMaxRepetitions(rep[1]);

            // set null to avoid unnecessary storing
            atom.setQProp(LINKNODE_OUTERBONDS, null);
            // Cleared so the stored bond arrays and numbers are not carried into later copies or
            // fuses.
            atom.setQProp(LINKNODE_ALLBONDS, null);
            atom.setQProp(LINKNODE_REPETITIONS, null);
        }
    }



    private static boolean containsBond(MolBond[] bonds, MolBond bond) {
        for (int i = 0; i < bonds.length; i++) {
            // Identity comparison, not equals.
            if (bond == bonds[i]) {
                return true;
            }
        }
        return false;
    }



    private static MolBond[] getBonds(MolAtom atom) {
        int count = atom.getBondCount();
        MolBond[] bonds = new MolBond[count];
        for (int i = 0; i < count; i++) {
            bonds[i] = atom.getBond(i);
        }
        return bonds;
    }



    /**
     * Returns a molecule that keeps only the R-group definitions referenced
     * from the root structure, directly or through other referenced
     * R-group members.
     *
     */
    public static Molecule fixRgroupDefs(RgMolecule mol) {
        // With no R-group definitions the root is returned directly.
        if (mol.getRgroupCount() == 0) {
            return mol.getRoot();
        }

        IntVector refRg = new IntVector();
        MolAtom atom;

        // find directly referenced rgroups
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                int idx = mol.findRgroupIndex(atom.getRgroup());
                if (idx != -1 && !refRg.contains(idx)) {
                    refRg.addElement(idx);
                }
            }
        }

        // find indirectly referenced rgroups
        for (int i = 0, n = refRg.size(); i < n; i++) {
            // The bound n is fixed at the direct count. Indexes found later are walked by the
            // recursion itself.
            ExpansionUtil.addReferencedRgroupIndexes(refRg.elementAt(i), refRg, mol);
        }

        // create new rgroups
        RgMolecule newMol = (RgMolecule)mol.newInstance();
        // Definitions are added in discovery order.
        for (int i = 0, n = refRg.size(); i < n; i++) {
            int rgIdx = refRg.elementAt(i);
            int rgroup = mol.getRgroupId(rgIdx);
            int nm = mol.getRgroupMemberCount(rgIdx);
            for (int j = 0; j < nm; j++) {
                newMol.addRgroup(rgroup, mol.getRgroupMember(rgIdx, j));
            }
        }
        newMol.fuse(mol.getRoot(), false);
        return newMol.getSimplifiedMolecule();
    }



    private static void addReferencedRgroupIndexes(int rgIdx, IntVector refRg, RgMolecule mol) {
        int nm = mol.getRgroupMemberCount(rgIdx);
        for (int i = nm - 1; i >= 0; i--) {
            Molecule m = mol.getRgroupMember(rgIdx, i);
            MolAtom atom;
            for (int j = m.getAtomCount() - 1; j >= 0; j--) {
                atom = m.getAtom(j);
                if (atom.getAtno() == MolAtom.RGROUP) {
                    // rgroup expected
                    int idx = mol.findRgroupIndex(atom.getRgroup());
                    if (idx != -1 && !refRg.contains(idx)) {
                        refRg.addElement(idx);
                        // Recursion happens only for newly added indexes, so cyclic references
                        // end.
                        addReferencedRgroupIndexes(idx, refRg, mol);
                    }
                }
            }
        }
    }


}
