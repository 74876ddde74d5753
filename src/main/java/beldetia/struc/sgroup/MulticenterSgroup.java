package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The central atom is transient and is written by writeObject/readObject below, so the stream
 * layout there must change together with this field.
 */
public class MulticenterSgroup extends Sgroup {
    private static final long serialVersionUID = -7213879722783498112L;
    private transient MolAtom centralAtom = null;

    public MulticenterSgroup(Molecule parentMolecule) {
        super(parentMolecule, 14);
    }

    protected MulticenterSgroup(MulticenterSgroup sg, Molecule parentMolecule, Sgroup originalParentSgrp) {
        // The central atom is found by its index in the source's parent molecule and the atom at
        // that index in the new parent is taken. This relies on both molecules holding their atoms
        // in the same order.
        super(sg, parentMolecule, originalParentSgrp);
        if (sg.centralAtom != null) {
            int parentIndex = sg.getParentMolecule().indexOf(sg.centralAtom);
            if (parentMolecule == null || parentIndex == -1) {
                // When the atom cannot be found by index, it is looked up only through a
                // contracted superatom parent. In every other case the copy has no central atom.
                if (originalParentSgrp instanceof SuperatomSgroup) {
                    SuperatomSgroup ssg = (SuperatomSgroup) originalParentSgrp;
                    if (ssg.isContracted()) {
                        int centeredAtomIdx = sg.getParentSgroup().indexOf(sg.centralAtom);
                        this.centralAtom = originalParentSgrp.getAtom(centeredAtomIdx);
                    }
                } else {
                    this.centralAtom = null;
                }
            } else {
                this.centralAtom = parentMolecule.getAtom(parentIndex);
            }
        } else {
            this.centralAtom = null;
        }
    }

    @Override
    public Sgroup cloneSgroup(Molecule parent, Sgroup origSgrpParent) {
        return new MulticenterSgroup(this, parent, origSgrpParent);
    }

    /**
     * Method to add a new central atom for the Multicentar s-group.
     * The new central atom added to the parent molecule as well,
     * then its position is initialized.
     */
    public void addCentralAtom() {
        // The field is assigned before initCentralAtom runs, so that method skips addCentralAtom.
        // Without this, the two methods would call each other endlessly.
        Molecule parent = this.getParentMolecule();
        centralAtom = new MolAtom(MolAtom.MULTICENTER);
        parent.add(centralAtom);
        initCentralAtom();
    }
    /**
     * If Sgroup atoms' coordinates are changed (later then the construction of the item)
     * the central atom's position should be updated.
     * This method moves the central atom to the avarage of the non central atom coordinates
     * and returns the new position.
     * If there is no central atom, then null is returned.
     *
     * @return DPoint3 - the new position of the central atom
     */
    public DPoint3 recalcCentralAtom() {
        if (this.centralAtom == null) {
            return null;
        }
        int atomCount = getAtomCount();
        DPoint3 avarage = new DPoint3();
        for (int i = 0; i < atomCount; i++) {
            MolAtom aa = getAtom(i);
            // The central atom is left out of the sums, so its old position does not pull the new
            // one.
            if (aa != this.centralAtom) {
                avarage.x += aa.getX();
                avarage.y += aa.getY();
                avarage.z += aa.getZ();
            }
        }

        if (indexOf(this.centralAtom) >= 0) atomCount--;
        avarage.x /= atomCount;
        avarage.y /= atomCount;
        avarage.z /= atomCount;

        // updating coordinates of the central atom
        this.centralAtom.setXYZ(avarage.x, avarage.y, avarage.z);
        return avarage;
    }

    /**
     * Method to initialize Central atom of a Multicenter s-group.
     * Adds a central atom if there is none, then places it at the center of the atoms.
     */
    public DPoint3 initCentralAtom() {
        if (this.centralAtom == null) {
            addCentralAtom();
        }
        return recalcCentralAtom();
    }

    @Override
    public boolean hasBrackets() {
        return false;
    }

    /**
     * Returns true if the central atom of the multicenter S-group has non coordinate bonds.
     *
     * @return boolean.
     */
    public boolean hasNonCoordinateBond() {
        if (this.centralAtom == null) {
            return false;
        }
        // Any bond whose type is not 9 makes this true. An atom with no bonds gives false.
        for (int i = this.centralAtom.getBondCount() - 1; i >= 0; i--) {
            if (this.centralAtom.getBond(i).getType() != 9)
                return true;
        }
        return false;
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom atom) {
        // An atom passed in is changed as well: its atomic number is set to 118. Passing null
        // clears the central atom and changes no atom.
        if (atom != null) {
            atom.setAtno(MolAtom.MULTICENTER);
        }

        this.centralAtom = atom;
    }

    public void replaceMulticenterAtom(MolAtom originalMulticenterAtom, MolAtom replacerMulticenterAtom) {
        // This does nothing unless the given atom is the current central atom. The replacement is
        // also passed on to the parent S-group, if there is one.
        if (originalMulticenterAtom == this.centralAtom) {
            this.centralAtom = replacerMulticenterAtom;

            if (this.getParentSgroup() != null) {
                this.getParentSgroup().replaceAtom(originalMulticenterAtom, replacerMulticenterAtom,0);
            }
        }
    }



    private void writeObject(ObjectOutputStream out) throws IOException {
        // Format version 0. readObject rejects any higher version, so bump this byte whenever the
        // written fields change.
        out.writeByte(0);
        out.writeObject(centralAtom);
    }

    private void readObject(ObjectInputStream ins) throws ClassNotFoundException, IOException {
        byte version = ins.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize Multicenter Sgroup with future version (" + version + ")");
        }
        centralAtom = (MolAtom) ins.readObject();
    }
}
