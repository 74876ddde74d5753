/*
 * Stands for an S-group as one atom of the SGROUP type, keeping a reference to that group.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

/**
 * The atom that stands for a contracted S-group in the molecule.
 */
public class SgroupAtom extends MolAtom {
    private static final long serialVersionUID = 1L;

    private Sgroup sgroup;

    public SgroupAtom(Sgroup sg) {
        super(SGROUP);
        sgroup = sg;
    }

    public Sgroup getSgroup() {
        return sgroup;
    }

    public void setSgroup(Sgroup sg) {
        sgroup = sg;
    }

    /**
     * Uses the group's subscript as its label, else the MolAtom symbol when no group is set or the
     * subscript is empty.
     */
    public String getSymbol() {
        String s = (sgroup != null) ? sgroup.getSubscript() : "";
        return (s.length() > 0) ? s : super.getSymbol();
    }
}
