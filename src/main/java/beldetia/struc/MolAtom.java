package beldetia.struc;

import java.util.HashMap;

/**
 * An atom: a graph node with an atomic number, charge, isotope, radical, coordinates and the
 * query and link-node settings of the editors and file formats. The bond methods are the atom
 * names of the node's edge methods.
 * <p>
 * Atomic numbers 1 to 109 are elements; the numbers above are special atoms (list, lone pair,
 * any atom, hetero atom, R-group, S-group, pseudo atom, multicenter atom, NOT list).
 */
public class MolAtom extends CNode {
    private static final long serialVersionUID = 1L;

    public static final int LIST = 110;
    public static final int LP = 111;
    public static final int ANY = 112;
    public static final int HETERO = 113;
    public static final int RGROUP = 115;
    public static final int SGROUP = 116;
    public static final int PSEUDO = 117;
    public static final int MULTICENTER = 118;
    public static final int NOTLIST = 238;

    private static final String[] SPECIAL_SYMBOLS = {
        "L", "LP", "A", "Q", "", "R", "SGROUP", "Pseudo", "*"
    };

    /** Radical values. */
    public static final int RAD_OFF = 0;
    public static final int RAD1 = 1;
    public static final int RAD2 = 2;
    public static final int RAD3 = 3;
    public static final int RAD2_SINGLET = 4;
    public static final int RAD2_TRIPLET = 5;
    public static final int RAD3_DOUBLET = 6;
    public static final int RAD3_QUARTET = 7;

    /** Stereo group types (enhanced stereo). */
    public static final int STGRP_NONE = 0;
    public static final int STGRP_ABS = 1;
    public static final int STGRP_OR = 2;
    public static final int STGRP_AND = 3;

    /** Reaction stereo values. */
    public static final int REACTSTEREO_NONE = 0;
    public static final int REACTSTEREO_INV = 1;
    public static final int REACTSTEREO_RET = 2;

    private int atno;
    private int charge;
    private int massno;
    private int radical;
    /** Implicit hydrogen count set by the importer, or -1 to compute it from the valence. */
    private int implicitH = -1;
    private double x, y, z;
    private int atomMap;
    private int flags;
    private boolean selected;
    private int setSeq;
    private String aliasstr;
    private String querystr;
    private String extraLabel;
    private int valenceProp = -1;
    private int queryAromaticity;
    private int[] list;
    private int rgroup;
    private int attach;
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    private int[] linkNodeOuterAtoms = {-1, -1};
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int reactionStereo;
    private boolean mappable = true;
    private boolean specIsotopeSymbolPreferred;
    private HashMap qprops;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        setXYZ(x, y, z);
    }

    // ---------------------------------------------------------------- element

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        changed();
    }

    public String getSymbol() {
        if (atno == PSEUDO && aliasstr != null)
            return aliasstr;
        return symbolOf(atno, massno);
    }

    /** Element or special atom symbol. */
    public static String symbolOf(int atno) {
        if (PeriodicSystem.isElement(atno))
            return PeriodicSystem.getSymbol(atno);
        if (atno >= LIST && atno <= MULTICENTER)
            return SPECIAL_SYMBOLS[atno - LIST];
        if (atno == NOTLIST)
            return "L";
        return "";
    }

    /** Symbol with isotope: "D" and "T" for the hydrogen isotopes, otherwise the plain symbol. */
    public static String symbolOf(int atno, int massno) {
        if (atno == 1 && massno == 2)
            return "D";
        if (atno == 1 && massno == 3)
            return "T";
        return symbolOf(atno);
    }

    /**
     * Atomic number of a symbol: an element, "D"/"T", or a special atom ("*" and "A" give ANY,
     * "Q" HETERO, "R" RGROUP, "L" LIST, "LP" lone pair). 0 if unknown.
     */
    public static int numOf(String sym) {
        if (sym == null)
            return 0;
        int n = PeriodicSystem.findAtomicNumber(sym);
        if (n != 0)
            return n;
        if (sym.equals("D") || sym.equals("T"))
            return 1;
        if (sym.equals("*") || sym.equals("A"))
            return ANY;
        if (sym.equals("Q"))
            return HETERO;
        if (sym.equals("R"))
            return RGROUP;
        if (sym.equals("L"))
            return LIST;
        if (sym.equals("LP"))
            return LP;
        if (sym.length() > 1) {
            String s = Character.toUpperCase(sym.charAt(0)) + sym.substring(1).toLowerCase();
            return PeriodicSystem.findAtomicNumber(s);
        }
        return 0;
    }

    /**
     * Positive for a listed isotope of the element: 2 for a stable one, 1 for a radioactive one
     * (e.g. tritium, carbon 14); 0 otherwise.
     */
    public static int isotopeType(int atno, int massno) {
        return PeriodicSystem.getIsotopeType(atno, massno);
    }

    public static double massOf(int atno) {
        return PeriodicSystem.getMass(atno);
    }

    /** Pauling electronegativity times ten. */
    public static int electronegOf(int atno) {
        return PeriodicSystem.getElectroneg(atno);
    }

    public static int numoxstatesOf(int atno) {
        return PeriodicSystem.getOxidationStates(atno).length;
    }

    public static int oxstateOf(int atno, int i) {
        return PeriodicSystem.getOxidationStates(atno)[i];
    }

    public boolean isElement() {
        return PeriodicSystem.isElement(atno);
    }

    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    public boolean isQuery() {
        return atno == LIST || atno == NOTLIST || atno == ANY || atno == HETERO
            || querystr != null;
    }

    // ---------------------------------------------------------------- charge, isotope, radical

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
        changed();
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        massno = m;
        changed();
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    /** Mass of the atom: the mass number of an isotope, otherwise the atomic weight. */
    public double getMass() {
        return (massno > 0) ? massno : massOf(atno);
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
        changed();
    }

    /** The number of unpaired (or radical) electrons of the radical value. */
    public static int radicalElectrons(int rad) {
        switch (rad) {
        case RAD1:
            return 1;
        case RAD2:
        case RAD2_SINGLET:
        case RAD2_TRIPLET:
            return 2;
        case RAD3:
        case RAD3_DOUBLET:
        case RAD3_QUARTET:
            return 3;
        default:
            return 0;
        }
    }

    // ---------------------------------------------------------------- hydrogens and valence

    /** Sum of the bond orders, aromatic bonds counting 1.5 (rounded up in the sum). */
    public int getBondOrderSum() {
        int twice = 0;
        for (int i = 0; i < getEdgeCount(); i++)
            twice += getBond(i).getTwiceOrder();
        return (twice + 1) / 2;
    }

    /** Valence: the bond order sum plus the implicit hydrogens. */
    public int getValence() {
        return getBondOrderSum() + getImplicitHcount();
    }

    /**
     * Implicit hydrogen count: the value set by an importer, or else the smallest standard
     * valence (corrected for charge and radical) that covers the bond order sum, minus that sum.
     */
    public int getImplicitHcount() {
        if (implicitH >= 0)
            return implicitH;
        return calcImplicitHcount();
    }

    /** The implicit hydrogen count computed from the valence rules. */
    public int calcImplicitHcount() {
        int[] vals = PeriodicSystem.getValences(atno);
        if (vals == null && valenceProp < 0)
            return 0;
        int sum = getBondOrderSum();
        int best = -1;
        if (valenceProp >= 0) {
            best = valenceProp;
        } else {
            for (int i = 0; i < vals.length; i++) {
                int v = adjustedValence(vals[i]);
                if (v >= sum) {
                    best = v;
                    break;
                }
            }
        }
        return (best > sum) ? best - sum : 0;
    }

    /**
     * A standard valence corrected for the charge (isoelectronic rule: groups 1 and 14 lose one
     * per charge unit, group 13 gains one per negative charge, groups 15-17 gain one per positive
     * charge) and for the radical electrons.
     */
    private int adjustedValence(int v) {
        int grp = PeriodicSystem.getGroup(atno);
        if (grp == 3)
            v -= charge;
        else if (grp == 4 || grp == 1)
            v -= Math.abs(charge);
        else if (grp >= 5)
            v += charge;
        return v - radicalElectrons(radical);
    }

    /** Sets the implicit hydrogen count; -1 makes it computed from the valence again. */
    public void setImplicitHcount(int h) {
        implicitH = h;
        changed();
    }

    /** Whether the implicit hydrogen count was fixed (not computed). */
    public boolean isImplicitHcountFixed() {
        return implicitH >= 0;
    }

    /** The number of explicit hydrogen atoms bonded to this atom. */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < getEdgeCount(); i++)
            if (((MolAtom) getLigand(i)).getAtno() == 1)
                n++;
        return n;
    }

    /** Implicit plus explicit hydrogens. */
    public int getHcount() {
        return getImplicitHcount() + getExplicitHcount();
    }

    /**
     * Whether the bond order sum exceeds every standard valence of the element (corrected for
     * charge and radical). Special atoms and elements without listed valences pass.
     */
    public boolean hasValenceError() {
        int[] vals = PeriodicSystem.getValences(atno);
        if (vals == null)
            return false;
        int sum = getBondOrderSum() + (implicitH > 0 ? implicitH : 0);
        int max = (valenceProp >= 0) ? valenceProp : adjustedValence(vals[vals.length - 1]);
        return sum > max;
    }

    /** Valence property (fixed valence), -1 if not set. */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < getEdgeCount(); i++)
            if (getBond(i).getType() == MolBond.AROMATIC)
                return true;
        return false;
    }

    // ---------------------------------------------------------------- bonds (edge aliases)

    public int getBondCount() {
        return getEdgeCount();
    }

    public MolBond getBond(int i) {
        return (MolBond) getEdge(i);
    }

    public MolBond getBondTo(MolAtom a) {
        return (MolBond) getEdgeTo(a);
    }

    public int getLigandCount() {
        return getEdgeCount();
    }

    // ---------------------------------------------------------------- coordinates

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    public void getLocation(DPoint3 p) {
        p.x = x;
        p.y = y;
        p.z = z;
    }

    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    public void transform(CTransform3D t) {
        DPoint3 p = getLocation();
        t.transform(p);
        setLocation(p);
    }

    // ---------------------------------------------------------------- flags, maps, sets

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public boolean isMappable() {
        return mappable;
    }

    public void setMappable(boolean b) {
        mappable = b;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    // ---------------------------------------------------------------- labels and queries

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    /** Atom list of a LIST or NOTLIST atom. */
    public int[] getList() {
        return list;
    }

    public void setList(int[] l) {
        list = l;
    }

    // ---------------------------------------------------------------- R-groups and link nodes

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        attach = a;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    public boolean isLinkNode() {
        return maxRepetitions > 1;
    }

    /** Index into this atom's bonds of the i-th (0 or 1) outer bond of a link node, -1 if unset. */
    public int getLinkNodeOuterAtom(int i) {
        return linkNodeOuterAtoms[i];
    }

    public void setLinkNodeOuterAtom(int i, int atomIndex) {
        linkNodeOuterAtoms = linkNodeOuterAtoms.clone();
        linkNodeOuterAtoms[i] = atomIndex;
    }

    // ---------------------------------------------------------------- stereo

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    // ---------------------------------------------------------------- query properties

    public void setQProp(String key, int value) {
        setQProp(key, Integer.valueOf(value));
    }

    /** Sets a query (helper) property; null removes it. */
    public void setQProp(String key, Object value) {
        if (value == null) {
            if (qprops != null)
                qprops.remove(key);
            return;
        }
        if (qprops == null)
            qprops = new HashMap();
        qprops.put(key, value);
    }

    public Object getQProp(String key) {
        return (qprops != null) ? qprops.get(key) : null;
    }

    /** An integer query property, -1 when unset or not an integer. */
    public int getQPropAsInt(String key) {
        Object o = getQProp(key);
        return (o instanceof Integer) ? ((Integer) o).intValue() : -1;
    }

    // ---------------------------------------------------------------- misc

    /** Tells the parent graph that the atom changed (drops its cached tables and invariants). */
    private void changed() {
        if (parentGraph != null)
            parentGraph.resetCtab();
    }

    /** A copy of the atom without bonds and parent. */
    public MolAtom cloneAtom() {
        return (MolAtom) clone();
    }

    public Object clone() {
        MolAtom a = (MolAtom) super.clone();
        if (qprops != null)
            a.qprops = new HashMap(qprops);
        if (list != null)
            a.list = list.clone();
        return a;
    }

    public String toString() {
        String s = getSymbol();
        if (charge != 0)
            s += (charge > 0 ? "+" : "-") + (Math.abs(charge) > 1 ? "" + Math.abs(charge) : "");
        return s;
    }
}
