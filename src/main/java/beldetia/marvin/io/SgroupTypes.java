package beldetia.marvin.io;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * The S-group type names of the MDL and MRV formats, the S-group object of each type, and the
 * expanded form of a molecule that the writers write.
 */
public final class SgroupTypes {
    /** MDL type names by S-group type code (null: not written). */
    private static final String[] MDL = {"GEN", "MUL", "DAT", "SUP", "MIX", "MON", "MER", "COP",
					 "COM", "FOR", "SRU", "CRO", "GRA", "MOD", null, "ANY"};
    /** MRV role names by S-group type code. */
    private static final String[] MRV = {"GenericSgroup", "MultipleSgroup", "DataSgroup",
					 "SuperatomSgroup", "MixtureSgroup", "MonomerSgroup", "MerSgroup",
					 "CopolymerSgroup", "ComponentSgroup", "FormulationSgroup", "SruSgroup",
					 "CrossLinkSgroup", "GraftSgroup", "ModificationSgroup", null,
					 "AnyPolymerSgroup"};

    private SgroupTypes() {
    }

    /** Gets the MDL name of a type, or null. */
    public static String mdlName(int type) {
	return (type >= 0 && type < MDL.length) ? MDL[type] : null;
    }

    /** Gets the MRV role of a type, or null. */
    public static String mrvRole(int type) {
	return (type >= 0 && type < MRV.length) ? MRV[type] : null;
    }

    /**
     * Creates an empty S-group of an MDL type name or MRV role.
     * @return the S-group, or null for an unknown name
     */
    public static Sgroup create(Molecule mol, String name) {
	int type = -1;
	for (int i = 0; i < MDL.length; ++i)
	    if (name.equals(MDL[i]) || name.equals(MRV[i]))
		type = i;
	if (type < 0)
	    return null;
	switch (type) {
	case Sgroup.ST_SUPERATOM:
	    return new SuperatomSgroup(mol);
	case Sgroup.ST_DATA:
	    return new DataSgroup(mol);
	case Sgroup.ST_SRU:
	    return new RepeatingUnitSgroup(mol, type);
	default:
	    return new Sgroup(mol, type);
	}
    }

    /**
     * Gives the molecule with its contracted abbreviation groups expanded (a copy if any is
     * contracted), so that the group atoms are written.
     */
    public static Molecule expanded(Molecule mol) {
	java.util.List contracted = new java.util.ArrayList();
	for (int i = 0; i < mol.getSgroupCount(); ++i) {
	    Sgroup sg = mol.getSgroup(i);
	    if (sg instanceof Expandable && !((Expandable) sg).isExpanded())
		contracted.add(sg);
	}
	if (contracted.isEmpty())
	    return mol;
	// expanded for the copy, then contracted again as the caller had it
	for (int i = 0; i < contracted.size(); ++i)
	    ((Expandable) contracted.get(i)).expand(0);
	Molecule m = mol.cloneMolecule();
	for (int i = contracted.size() - 1; i >= 0; --i)
	    ((Expandable) contracted.get(i)).contract(0);
	return m;
    }
}
