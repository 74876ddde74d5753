/*
 * Models a repeating-unit group whose state is the connectivity code kept by the parent class, a
 * flip flag, and up to two pairs of bonds that cross its brackets: the head pair and the tail
 * pair. mergeBrackets, setBondCorrespondence and addCrossingBonds fill these pairs.
 * caclConnectingCrossingBond combines them with the connectivity and flip flag to choose the tail
 * bond that pairs with the first head bond. getBondConnectionInfo and getBondCorrespondence report
 * that choice. Separate helpers turn neighbouring terminal carbons into star atoms and back.
 * Because all three fields are transient, the private writeObject/readObject pair serializes them.
 */
package beldetia.struc.sgroup;

import beldetia.marvin.paint.internal.BracketUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Repeating Unit s-group.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private static final long serialVersionUID = -3209611525734625009L;
    /**
     * Chooses which of the two tail bonds pairs with the first head bond. It starts false and is
     * set from the descriptor's 'f' or recomputed when correspondences are stored.
     */
    private transient boolean flipped = false;

    /** Bonds crossing the brackets of Repeating Unit s-group.
     *  If both (head and tail crossing bonds) are defined then head and tail crossing bond
     *  position is important.
     */
    private transient MolBond[] headCrossingBonds = null;
    /**
     * Holds null until a second bond pair is stored. The calculations read entries [0] and [1], so
     * a non-null array needs at least two bonds.
     */
    private transient MolBond[] tailCrossingBonds = null;

    public RepeatingUnitSgroup(Molecule parent, int type) {
        super(parent, type);
    }

    /**
     *  Creates a new instance of RepeatingUnitSgroup, setting connectivity and flip
     *  from the <code>SgroupDescriptor</code>.
     */
    public RepeatingUnitSgroup(Molecule parent, String sgroupDescriptor, int type) {
        // The descriptor must have at least three characters, because substring(2, 3) is always
        // evaluated. For example, "htf" gives connectivity 2 and flipped, while "hhx" gives
        // connectivity 1 and not flipped. An unrecognised prefix leaves the connectivity the
        // parent constructor set.
        super(parent, type);

        if (sgroupDescriptor.substring(0, 2).equals("ht")) {
            this.setConnectivity(2);
        } else if (sgroupDescriptor.substring(0, 2).equals("hh")) {
            this.setConnectivity(1);
        } else if (sgroupDescriptor.substring(0, 2).equals("eu")) {
            this.setConnectivity(0);
        }
        if (sgroupDescriptor.substring(2, 3).equals("f")) {
            this.setFlipped(true);
        }
    }

    protected RepeatingUnitSgroup(RepeatingUnitSgroup sg, Molecule parentMolecule, Sgroup originalParentSgrp) {
        super(sg, parentMolecule, originalParentSgrp);
        // Bonds are mapped by position. The index of each bond in the source's parent molecule
        // picks the bond at the same index in this group's parent molecule. When parentMolecule is
        // null, both arrays stay null.
        this.flipped = sg.flipped;

        if (sg.headCrossingBonds != null && parentMolecule != null) {
            this.headCrossingBonds = new MolBond[sg.headCrossingBonds.length];
            for (int i = 0; i < sg.headCrossingBonds.length; i++) {
                MolBond b = sg.headCrossingBonds[i];
                int parentIndex = sg.getParentMolecule().indexOf(b);
                this.headCrossingBonds[i] = this.getParentMolecule().getBond(parentIndex);
            }
        }
        if (sg.tailCrossingBonds != null && parentMolecule != null) {
            this.tailCrossingBonds = new MolBond[sg.tailCrossingBonds.length];
            for (int i = 0; i < sg.tailCrossingBonds.length; i++) {
                MolBond b = sg.tailCrossingBonds[i];
                int parentIndex = sg.getParentMolecule().indexOf(b);
                this.tailCrossingBonds[i] = this.getParentMolecule().getBond(parentIndex);
            }

        }
    }

    @Override
    public Sgroup cloneSgroup(Molecule parent, Sgroup origSgrpParent) {
        return new RepeatingUnitSgroup(this, parent, origSgrpParent);
    }

    /**
     * Returns the superscript of the repeating unit s-group.
     *
     * @return superscript
     */
    public String getSuperscript() {
        String res;
        // Maps connectivity 1, 2 and 0 to their two-letter codes and any other value to an empty
        // string. A flipped group gets ",f" appended, so connectivity 2 flipped gives "ht,f" and
        // an unknown value flipped gives ",f".
        if (this.getConnectivity() == 1) {
            res = new String("hh");
        } else if (this.getConnectivity() == 2) {
            res = new String("ht");
        } else if (this.getConnectivity() == 0) {
            res = new String("eu");
        } else {
            res = new String("");
        }

        if (this.isFlipped()) {
            res = res.concat(",f");
        }

        return res;
    }

    /**
     * Checks if sru string is a single letter.
     *
     * @return true if sru is acceptable, false o.w.
     */
    public static boolean isAcceptableSru(String sru) {
        boolean res = false;

        // Accepts only one ASCII letter. "n" and "Q" pass, while "2", "ab" and the empty string
        // fail. A null argument throws from length().
        if (sru.length() == 1)
            res = (sru.charAt(0) >= 'a' && sru.charAt(0) <= 'z') || (sru.charAt(0) >= 'A' && sru.charAt(0) <= 'Z');

        return res;
    }

    /**
     * This method turns terminal carbon atoms bonded to the group from outside into star atoms.
     */
    public void addStarAtoms() {
        // Relabelling happens when the subscript is a single letter or the group type is one of
        // the listed codes. Otherwise the method does nothing.
        if (isAcceptableSru(this.getSubscript())
                || this.sgroupType == 11
                || this.sgroupType == 5
                || this.sgroupType == 6
                || this.sgroupType == 15
                || this.sgroupType == 7) {
            int atno = MolAtom.numOf("*");
            int carbon = MolAtom.numOf("C");
            MolBond b;
            MolAtom inSruAtom;
            MolAtom outaa;

            for (int i = 0; i < this.getAtomCount(); i++) {
                inSruAtom = this.getAtom(i);

                for (int k = inSruAtom.getBondCount() - 1; k >= 0; k--) {
                    b = inSruAtom.getBond(k);
                    outaa = b.getOtherAtom(inSruAtom);

                    if (this.indexOf(outaa) == -1) // OUT ATOM
                    {
                        // Only outside neighbours with fewer than two bonds are changed, meaning
                        // atoms whose only bond leads into the group. A carbon that continues a
                        // chain keeps its element.
                        if (outaa.getBondCount() < 2 && outaa.getAtno() == carbon) {
                            outaa.setAtno(atno);
                        }
                    }
                }
            }
        }
    }

    /**
     * This method turns star atoms bonded to the group atoms back into carbon atoms.
     */
    public void removeStarAtoms() {
        int atno = MolAtom.numOf("*");
        MolBond b;
        MolAtom inSruAtom;
        MolAtom outaa;

        for (int i = this.getAtomCount() - 1; i >= 0; i--) {
            inSruAtom = this.getAtom(i);

            for (int k = inSruAtom.getBondCount() - 1; k >= 0; k--) {
                b = inSruAtom.getBond(k);
                outaa = b.getOtherAtom(inSruAtom);

                // Every star-labelled neighbour of a group atom becomes carbon. The neighbour is
                // not checked for group membership, so a star inside the group is converted as
                // well.
                if (outaa.getAtno() == atno) {
                    outaa.setAtno(MolAtom.numOf("C"));
                }
            }
        }
    }

    /**
     * Checks if the given atom is a star atom bonded to the group.
     */
    public boolean isStarAtom(MolAtom aa) {
        int atno = MolAtom.numOf("*");
        MolBond b;
        MolAtom sruAtom;
        MolAtom starAtom = null;

        // Returns true only when aa is a star atom bonded to at least one group atom. A star atom
        // elsewhere in the molecule gives false.
        for (int i = this.getAtomCount() - 1; i >= 0; i--) {
            sruAtom = this.getAtom(i);
            for (int k = sruAtom.getBondCount() - 1; k >= 0; k--) {
                b = sruAtom.getBond(k);
                starAtom = b.getOtherAtom(sruAtom);
                if (starAtom.getAtno() == atno) {
                    if (starAtom == aa) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public MolBond[] findCrossingBonds() {
        List v = new ArrayList();

        // Walks the group's graph rather than the atom list. It keeps each bond whose far atom
        // lies outside the graph, except bonds to a contracted group atom whose group is a
        // descendant of this one.
        for (int i = 0; i < this.sgroupGraph.getAtomCount(); i++) {
            MolAtom a = this.sgroupGraph.getAtom(i);
            for (int j = 0; j < a.getEdgeCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom oa = b.getOtherAtom(a);
                if (!this.sgroupGraph.contains(oa)) {
                    if (oa instanceof SgroupAtom) {
                        Sgroup otherGroup = ((SgroupAtom) oa).getSgroup();
                        if (!otherGroup.isDescendantOf(this)) {
                            v.add(b);
                        }
                    } else {
                        v.add(b);
                    }
                }
            }
        }

        MolBond[] ret = new MolBond[v.size()];
        v.toArray(ret);
        return ret;
    }


    /**
     * Stores the bond pair as head crossing bonds, or as tail crossing bonds
     * if the head ones are already set.
     */
    public void mergeBrackets(MolBond bond_1, MolBond bond_2) {
        // The first call fills the head pair and the second fills the tail pair. Once both are
        // set, further calls are ignored.
        if (headCrossingBonds == null) {
            headCrossingBonds = new MolBond[2];
            headCrossingBonds[0] = bond_1;
            headCrossingBonds[1] = bond_2;
        } else if (tailCrossingBonds == null) {
            tailCrossingBonds = new MolBond[2];
            tailCrossingBonds[0] = bond_1;
            tailCrossingBonds[1] = bond_2;
        }
    }

    private MolBond caclConnectingCrossingBond(boolean order) {
        MolBond b = null;

        // Without both pairs no connecting bond can be chosen, so null is returned regardless of
        // connectivity.
        if ((tailCrossingBonds == null) || (headCrossingBonds == null)) {
            return null;
        }

        int pos = 0;

        DPoint3 hca1;
        DPoint3 hca2;
        DPoint3 tca1;
        DPoint3 tca2;
        DPoint3 center = new DPoint3();

        switch (this.getConnectivity()) {
            case 0:
                b = null;
                break;
            // For connectivity 1 the result is a head bond: head[0] when order is false and
            // head[1] when order is true. The post-increment of pos has no effect on the chosen
            // index.
            case 1:
                pos = 0;
                b = (!order) ? headCrossingBonds[pos++] : headCrossingBonds[pos + 1];
                break;
            case 2:
                pos = 0;
                // Each location taken is that of the bond end that is not a group member, that is,
                // the atom just outside the bracket.
                hca1 = (indexOf(headCrossingBonds[0].getAtom1()) < 0)
                        ? (headCrossingBonds[0].getAtom1().getLocation())
                        : (headCrossingBonds[0].getAtom2().getLocation());
                hca2 = (indexOf(headCrossingBonds[1].getAtom1()) < 0)
                        ? (headCrossingBonds[1].getAtom1().getLocation())
                        : (headCrossingBonds[1].getAtom2().getLocation());
                tca1 = (indexOf(tailCrossingBonds[0].getAtom1()) < 0)
                        ? (tailCrossingBonds[0].getAtom1().getLocation())
                        : (tailCrossingBonds[0].getAtom2().getLocation());
                tca2 = (indexOf(tailCrossingBonds[1].getAtom1()) < 0)
                        ? (tailCrossingBonds[1].getAtom1().getLocation())
                        : (tailCrossingBonds[1].getAtom2().getLocation());

                // The centre is the plain average of the four outside atom locations.
                center.x = (hca1.x + hca2.x + tca1.x + tca2.x) / 4;
                center.y = (hca1.y + hca2.y + tca1.y + tca2.y) / 4;
                center.z = (hca1.z + hca2.z + tca1.z + tca2.z) / 4;

                // pos is 0 when BracketUtil.calculateAngle gives a smaller value for hca1 and tca1
                // about the centre than for hca1 and tca2. For example, 30 against 150 gives pos
                // 0, so an unflipped lookup returns tail[0] and a flipped one returns tail[1].
                pos = (BracketUtil.calculateAngle(hca1, tca1, center)
                        < BracketUtil.calculateAngle(hca1, tca2, center)) ? 0 : 1;
                int otherPos = (pos == 1) ? (0) : (1);
                b = (!order) ? tailCrossingBonds[pos] : tailCrossingBonds[otherPos];
                break;
        }

        return b;
    }

    /**
     * Comparisons use object identity, so an equal but distinct bond object is not recognised.
     */
    public boolean isCrossingBond(MolBond b) {
        boolean res = false;

        if (headCrossingBonds != null
                && (headCrossingBonds[0] == b
                || headCrossingBonds[1] == b)
                ) {
            res = true;
        }
        if (tailCrossingBonds != null
                && (tailCrossingBonds[0] == b
                || tailCrossingBonds[1] == b)
                ) {
            res = true;
        }
        return res;
    }

    /**
     * Returns the partner bond in whichever pair contains b, checking the head pair first. It
     * returns null when b belongs to neither pair.
     */
    public MolBond getOtherCrossingBond(MolBond b) {
        if (headCrossingBonds != null) {
            if (headCrossingBonds[0] == b) {
                return headCrossingBonds[1];
            } else if (headCrossingBonds[1] == b) {
                return headCrossingBonds[0];
            }
        }

        if (tailCrossingBonds != null) {
            if (tailCrossingBonds[0] == b) {
                return tailCrossingBonds[1];
            } else if (tailCrossingBonds[1] == b) {
                return tailCrossingBonds[0];
            }
        }

        return null;
    }

    public boolean isFlipped() {
        return this.flipped;
    }

    public void setFlipped(boolean value) {
        this.flipped = value;
    }

    /**
     * This method collects info how the SRU brackets are arranged,
     * and produces an array of the connectted bonds:
     * the two head crossing bonds followed by the connecting tail crossing bond.
     * If there is no connecting bond, this method returns null.
     **/
    public MolBond[] getBondConnectionInfo() {
        // The flip flag is passed as the order argument, so flipping swaps which tail bond, or
        // which head bond for connectivity 1, is treated as connecting.
        MolBond b = caclConnectingCrossingBond(flipped);

        if (headCrossingBonds == null
                || tailCrossingBonds == null
                || b == null
            ) {
            return null;
        }

        MolBond[] bs = new MolBond[3];

        bs[0] = headCrossingBonds[0];
        bs[1] = headCrossingBonds[1];
        bs[2] = b;

        return bs;
    }


    /**
     * This method gives information about correspondece between head and tail
     *    [0] -> [1]
     *    [2] -> [3]
     */
    public MolBond[] getBondCorrespondence() {
        // A non-null result is reached only for connectivity 1 or 2, because every other value
        // yields a null connecting bond and returns early.
        MolBond b = caclConnectingCrossingBond(flipped);

        if (headCrossingBonds == null
                || tailCrossingBonds == null
                || b == null
            ) {
            return null;
        }

        MolBond[] bs = null;

        // For head-to-head pairs, an unflipped group maps each head bond to itself and a flipped
        // group maps them crosswise.
        if (this.getConnectivity() == 1) {
            bs = new MolBond[4];

            bs[0] = headCrossingBonds[0];
            bs[1] = (flipped == false) ? headCrossingBonds[0] : headCrossingBonds[1];
            bs[2] = headCrossingBonds[1];
            bs[3] = (flipped == false) ? headCrossingBonds[1] : headCrossingBonds[0];
        } else if (this.getConnectivity() == 2) {
            bs = new MolBond[4];

            bs[0] = headCrossingBonds[0];
            bs[1] = b;
            bs[2] = headCrossingBonds[1];

            // For head-to-tail pairs, the second head bond is paired with whichever tail bond is
            // not the connecting one.
            bs[3] = (b == tailCrossingBonds[0]) ? tailCrossingBonds[1] : tailCrossingBonds[0];
        }

        return bs;
    }

    /**
     * Sets the head and tail crossing bonds from the correspondence array
     * and calculates the flip state from the connecting bond.
     **/
    public void setBondCorrespondence(MolBond[] bondCorespondence) {
        MolBond b = null;

        // Any array that does not hold exactly four bonds is ignored and leaves the state
        // unchanged.
        if (bondCorespondence.length != 4) {
            return;
        }

        // With no head pair yet, entries 0 and 2 become the head pair and entries 1 and 3 become
        // the tail pair. An existing head pair is then matched against either layout. If neither
        // layout matches, b stays null and the tail pair is kept.
        if (headCrossingBonds == null) {
            headCrossingBonds = new MolBond[2];

            headCrossingBonds[0] = bondCorespondence[0];
            headCrossingBonds[1] = bondCorespondence[2];

            b = bondCorespondence[1];

            tailCrossingBonds = new MolBond[2];
            tailCrossingBonds[0] = bondCorespondence[1];
            tailCrossingBonds[1] = bondCorespondence[3];
        } else if ((headCrossingBonds[0] == bondCorespondence[0]) &&
                (headCrossingBonds[1] == bondCorespondence[2])) {
            tailCrossingBonds = new MolBond[2];

            tailCrossingBonds[0] = bondCorespondence[1];
            tailCrossingBonds[1] = bondCorespondence[3];

            b = bondCorespondence[1];
        } else if ((headCrossingBonds[0] == bondCorespondence[1]) &&
                (headCrossingBonds[1] == bondCorespondence[3])) {
            tailCrossingBonds = new MolBond[2];

            tailCrossingBonds[0] = bondCorespondence[0];
            tailCrossingBonds[1] = bondCorespondence[2];

            b = bondCorespondence[0];
        }

        // When the tail pair differs from the head pair as an unordered set, the connectivity is
        // forced to 2.
        if (!equalsTail(headCrossingBonds)) {
            this.setConnectivity(2);
        }
        // For example, [h0, h1, h1, h0] on a new group gives head [h0, h1], tail [h1, h0] and b =
        // h1. With connectivity 1 the lookup returns head[1], which is h1, so the group becomes
        // flipped and the tail pair is then cleared.
        this.flipped = (caclConnectingCrossingBond(true) == b);

        if (equalsTail(headCrossingBonds)) {
            tailCrossingBonds = null;
        }
    }


    /**
     * Compares the stored tail pair with the argument as an unordered pair by identity. Two nulls
     * count as equal, and any length other than 2 gives false.
     */
    public boolean equalsTail(MolBond[] tail) {
        if (tailCrossingBonds == null && tail == null) {
            return true;
        }
        if (tailCrossingBonds == null || tail == null) {
            return false;
        }
        if ((tailCrossingBonds.length == 2) && (tail.length == 2)) {
            return (tailCrossingBonds[0] == tail[0] && tailCrossingBonds[1] == tail[1]) ||
                    (tailCrossingBonds[0] == tail[1] && tailCrossingBonds[1] == tail[0]);
        }

        return false;
    }

    /**
     * Works like equalsTail but compares against the head pair.
     */
    public boolean equalsHead(MolBond[] head) {
        if (headCrossingBonds == null && head == null) {
            return true;
        }
        if (headCrossingBonds == null || head == null) {
            return false;
        }
        if ((headCrossingBonds.length == 2) && (head.length == 2)) {
            return (headCrossingBonds[0] == head[0] && headCrossingBonds[1] == head[1]) ||
                    (headCrossingBonds[0] == head[1] && headCrossingBonds[1] == head[0]);
        }

        return false;
    }

    /**
     * This method marks the corresponding bonds as being 'head and tail' crossing ones.
     * The first two bonds of the connecting bond list become the head crossing bonds,
     * the remaining bonds of the correspondence list become the tail crossing bonds.
     */
    public void addCrossingBonds(ArrayList connectBond, ArrayList bondCorespondence) {
        // Both lists must be non-null, the connection list must hold three bonds and the
        // correspondence list four. Otherwise the method returns early.
        if (bondCorespondence == null) {
            return;
        } else if (connectBond == null) {
            if (bondCorespondence.size() == 4) {
            }
            return;
        } else {
            if (connectBond.size() == 3) {
                if (headCrossingBonds == null) {
                    // An existing head array is overwritten in place, so an array previously
                    // returned by getHeadCrossingBonds shows the new bonds.
                    headCrossingBonds = new MolBond[2];
                }
                headCrossingBonds[0] = (MolBond) connectBond.get(0);
                headCrossingBonds[1] = (MolBond) connectBond.get(1);
            } else {
                return;
            }

            if (bondCorespondence != null) {
                if (bondCorespondence.size() == 4) {
                    if (tailCrossingBonds == null) {
                        tailCrossingBonds = new MolBond[2];
                    }
                    int j = bondCorespondence.size();

                    // The first correspondence entry that is not a head bond becomes tail[0]. The
                    // first entry that is neither a head bond nor tail[0] becomes tail[1].
                    for (int k = 0; k < j; k++) {
                        if (headCrossingBonds[0] != bondCorespondence.get(k) &&
                                headCrossingBonds[1] != bondCorespondence.get(k)) {
                            tailCrossingBonds[0] = (MolBond) bondCorespondence.get(k);
                            break;
                        }
                    }
                    for (int k = 0; k < j; k++) {
                        if (headCrossingBonds[0] != bondCorespondence.get(k) &&
                                headCrossingBonds[1] != bondCorespondence.get(k) &&
                                tailCrossingBonds[0] != bondCorespondence.get(k)) {
                            tailCrossingBonds[1] = (MolBond) bondCorespondence.get(k);
                            break;
                        }
                    }
                } else {
                    return;
                }
            }
            // The third connection bond is the connecting tail bond. The group is flipped when the
            // flipped lookup selects exactly that bond.
            this.flipped = (caclConnectingCrossingBond(true) == (MolBond) connectBond.get(2));
            if (tailCrossingBonds[1] == null) {
                return;
            }
        }
    }


    /**
     * @return an array containing the SRU's head crossing bonds
     */
    public MolBond[] getHeadCrossingBonds() {
        // Returns the field itself, so changes to the returned array alter the group's state.
        return headCrossingBonds;
    }


    /**
     * Sets the SRU's head crossing bonds; only null or an array of two bonds is accepted.
     */
    public void setHeadCrossingBonds(MolBond[] heads) {
        // Arrays of any length other than two are ignored silently, and the previous value is
        // kept.
        if ((heads == null) || (heads.length == 2)) {
            this.headCrossingBonds = heads;
        }
    }

    /**
     * @return an array containing the SRU's tail crossing bonds
     */
    public MolBond[] getTailCrossingBonds() {
        return tailCrossingBonds;
    }

    /**
     * Sets the SRU's tail crossing bonds.
     */
    public void setTailCrossingBonds(MolBond[] tails) {
        // No length check is applied here. The connecting-bond calculation later reads entries [0]
        // and [1].
        this.tailCrossingBonds = tails;
    }

    /**
     * Swaps the Head and Tail crossing bond properties of the group.
     */
    public void swapHeadTail() {
        // The swap happens only when both pairs are set, so a single pair never moves to the tail
        // side.
        if (this.headCrossingBonds == null || this.tailCrossingBonds == null) {
            return;
        }
        MolBond[] tempBonds = this.headCrossingBonds;
        this.headCrossingBonds = this.tailCrossingBonds;
        this.tailCrossingBonds = tempBonds;
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        // The stream format is a version byte 0, the flip flag, the head length followed by each
        // bond, and the tail length followed by each bond. A null array is written as length 0.
        out.writeByte(0);
        out.writeBoolean(this.flipped);
        if (this.headCrossingBonds == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.headCrossingBonds.length);
            for (int i = 0; i < this.headCrossingBonds.length; i++) {
                out.writeObject(this.headCrossingBonds[i]);
            }
        }
        if (this.tailCrossingBonds == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.tailCrossingBonds.length);
            for (int i = 0; i < this.tailCrossingBonds.length; i++) {
                out.writeObject(this.tailCrossingBonds[i]);
            }
        }
    }

    private void readObject(ObjectInputStream ins) throws ClassNotFoundException, IOException {
        byte version = ins.readByte();
        // Streams with a version byte above 0 are rejected. The fields are then read back in the
        // order writeObject wrote them.
        if (version > 0) {
            throw new IOException("Cannot deserialize SRU Sgroup with future version (" + version + ")");
        }
        this.flipped = ins.readBoolean();
        int length = ins.readInt();
        // A length of 0 is restored as null, so an empty array written out comes back as null.
        if (length > 0) {
            this.headCrossingBonds = new MolBond[length];
            for (int i = 0; i < length; i++) {
                this.headCrossingBonds[i] = (MolBond) ins.readObject();
            }
        } else {
            this.headCrossingBonds = null;
        }
        length = ins.readInt();
        if (length > 0) {
            this.tailCrossingBonds = new MolBond[length];
            for (int i = 0; i < length; i++) {
                this.tailCrossingBonds[i] = (MolBond) ins.readObject();
            }
        } else {
            this.tailCrossingBonds = null;
        }
    }


    /**
     * Reports true whenever both the head and tail pairs are stored, whatever the connectivity.
     */
    public boolean containsLadderTypePolymer() {
        return headCrossingBonds != null && tailCrossingBonds != null;
    }
}
