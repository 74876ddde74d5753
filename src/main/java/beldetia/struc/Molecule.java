package beldetia.struc;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.CDKConverter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MProp;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A molecule: a molecule graph with a name, properties (e.g. SDF data fields), S-groups, the
 * format it was read from, and the chemistry of the whole structure (formula, mass, implicit
 * hydrogens, fragments).
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    private String name = "";
    private String inputFormat;
    private ArrayList sgroups = new ArrayList();

    public Molecule() {
        this(null, 16, 16);
    }

    public Molecule(CGraph parent, int nodeCap, int edgeCap) {
        super(parent, nodeCap, edgeCap);
    }

    /** A molecule holding one atom. */
    public Molecule(MoleculeGraph parent, MolAtom atom) {
        this(parent, 1, 0);
        add(atom);
    }

    // ---------------------------------------------------------------- kind

    /** Whether the molecule is a single atom without bonds. */
    public boolean isAtom() {
        return getAtomCount() == 1 && getBondCount() == 0;
    }

    /** Whether the molecule is a single bond and its two atoms. */
    public boolean isBond() {
        return getAtomCount() == 2 && getBondCount() == 1;
    }

    public boolean isReaction() {
        return false;
    }

    public boolean isQuery() {
        for (int i = 0; i < getAtomCount(); i++)
            if (getAtom(i).isQuery())
                return true;
        for (int i = 0; i < getBondCount(); i++)
            if (getBond(i).isQuery())
                return true;
        return false;
    }

    public boolean canBeReactionComponent() {
        return true;
    }

    /** The simplest form of the structure: the molecule itself. */
    public Molecule getSimplifiedMolecule() {
        return this;
    }

    /** An object to synchronize structure changes on. */
    public Object getLock() {
        return this;
    }

    // ---------------------------------------------------------------- name, format, properties

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = (n != null) ? n : "";
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String f) {
        inputFormat = f;
    }

    /** Sets a text property (e.g. an SDF data field); null removes it. */
    public void setProperty(String key, String value) {
        properties().set(key, (value != null) ? new MStringProp(value) : null);
    }

    /** A property as text, or null. */
    public String getProperty(String key) {
        MProp p = properties().get(key);
        return (p != null) ? p.convertToString(null) : null;
    }

    /**
     * Sets a property object: a String, Integer, Double, Boolean or MProp keeps its type, any
     * other object is stored as it is. null removes the property.
     */
    public void setPropertyObject(String key, Object value) {
        MProp p;
        if (value == null)
            p = null;
        else if (value instanceof MProp)
            p = (MProp) value;
        else if (value instanceof String)
            p = new MStringProp((String) value);
        else if (value instanceof Integer)
            p = new MIntegerProp(((Integer) value).intValue());
        else if (value instanceof Double)
            p = new MDoubleProp(((Double) value).doubleValue());
        else if (value instanceof Boolean)
            p = new MBooleanProp(((Boolean) value).booleanValue());
        else
            p = new MObjectProp(value);
        properties().set(key, p);
    }

    public Object getPropertyObject(String key) {
        MProp p = properties().get(key);
        return (p != null) ? p.getPropValue() : null;
    }

    public int getPropertyCount() {
        return properties().size();
    }

    public String getPropertyKey(int i) {
        return properties().getKey(i);
    }

    public String[] getPropertyKeys() {
        return properties().getKeys();
    }

    public void clearProperties() {
        properties().clear();
    }

    // ---------------------------------------------------------------- formula and mass

    /**
     * The molecular formula in Hill order (C, H, then the others alphabetically; without carbon
     * all alphabetically), with the total charge appended, e.g. "C2H6O" or "C2H3O2-".
     * Isotopes are written with their mass number in brackets.
     */
    public String getFormula() {
        MoleculeGraph g = getGraphUnion();
        java.util.TreeMap counts = new java.util.TreeMap();
        int charge = 0;
        int h = 0;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            charge += a.getCharge();
            h += a.getImplicitHcount();
            if (!a.isElement())
                continue;
            String sym = (a.getMassno() > 0 && a.getAtno() != 1 || a.getMassno() > 1)
                ? ((a.getAtno() == 1 && a.getMassno() <= 3) ? MolAtom.symbolOf(1, a.getMassno())
                   : a.getMassno() + MolAtom.symbolOf(a.getAtno()))
                : MolAtom.symbolOf(a.getAtno());
            if (sym.equals("H")) {
                h++;
                continue;
            }
            Integer c = (Integer) counts.get(sym);
            counts.put(sym, Integer.valueOf((c != null) ? c.intValue() + 1 : 1));
        }
        StringBuffer sb = new StringBuffer();
        boolean hasC = counts.containsKey("C");
        if (hasC) {
            appendCount(sb, "C", ((Integer) counts.remove("C")).intValue());
            appendCount(sb, "H", h);
        } else if (h > 0) {
            counts.put("H", Integer.valueOf(h));
        }
        java.util.Iterator it = counts.keySet().iterator();
        while (it.hasNext()) {
            String s = (String) it.next();
            appendCount(sb, s, ((Integer) counts.get(s)).intValue());
        }
        if (charge != 0) {
            if (Math.abs(charge) > 1)
                sb.append(Math.abs(charge));
            sb.append(charge > 0 ? '+' : '-');
        }
        return sb.toString();
    }

    private static void appendCount(StringBuffer sb, String sym, int n) {
        if (n <= 0)
            return;
        if (Character.isDigit(sym.charAt(0)))
            sb.append('[').append(sym).append(']');
        else
            sb.append(sym);
        if (n > 1)
            sb.append(n);
    }

    /** Molecular weight, implicit hydrogens included. */
    public double getMass() {
        MoleculeGraph g = getGraphUnion();
        double m = 0;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            m += a.getMass() + a.getImplicitHcount() * MolAtom.massOf(1);
        }
        return m;
    }

    /** The number of explicit hydrogen atoms. */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++)
            if (getAtom(i).getAtno() == 1)
                n++;
        return n;
    }

    /** The number of implicit hydrogens. */
    public int getImplicitHcount() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++)
            n += getAtom(i).getImplicitHcount();
        return n;
    }

    /** Charge of the molecule: the sum of the atom charges. */
    public int getTotalCharge() {
        int c = 0;
        for (int i = 0; i < getAtomCount(); i++)
            c += getAtom(i).getCharge();
        return c;
    }

    /**
     * Checks the valences. Returns the atoms with a valence error (an empty array if none).
     */
    public MolAtom[] valenceCheck() {
        ArrayList bad = new ArrayList();
        for (int i = 0; i < getAtomCount(); i++)
            if (getAtom(i).hasValenceError())
                bad.add(getAtom(i));
        return (MolAtom[]) bad.toArray(new MolAtom[bad.size()]);
    }

    /**
     * Adds (true) explicit hydrogen atoms for the implicit ones, or removes (false) the
     * removable explicit hydrogens. New hydrogens are placed around their atom at bond length
     * 1.0 (in 2D, away from the other neighbours). Returns false if nothing changed.
     */
    public boolean hydrogenize(boolean add) {
        if (!add) {
            int n = getAtomCount();
            implicitizeHydrogens(0, null);
            return getAtomCount() != n;
        }
        boolean changed = false;
        int n = getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            int hc = a.getImplicitHcount();
            if (hc <= 0)
                continue;
            boolean fixed = a.isImplicitHcountFixed();
            double ang0 = freeDirection(a);
            for (int k = 0; k < hc; k++) {
                double ang = ang0 + (k - (hc - 1) / 2.0) * (Math.PI / 3);
                MolAtom h = new MolAtom(1, a.getX() + Math.cos(ang), a.getY() + Math.sin(ang),
                    a.getZ());
                add(h);
                add(new MolBond(a, h));
            }
            if (fixed)
                a.setImplicitHcount(0);
            changed = true;
        }
        return changed;
    }

    /** The 2D direction (radians) pointing away from the neighbours of the atom. */
    private static double freeDirection(MolAtom a) {
        double dx = 0, dy = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom b = a.getBond(i).getOtherAtom(a);
            double lx = b.getX() - a.getX(), ly = b.getY() - a.getY();
            double l = Math.hypot(lx, ly);
            if (l > 0) {
                dx += lx / l;
                dy += ly / l;
            }
        }
        if (dx == 0 && dy == 0)
            return (a.getBondCount() > 0) ? Math.PI / 2 : 0;
        return Math.atan2(-dy, -dx);
    }

    // ---------------------------------------------------------------- formats and cleaning

    /**
     * Writes the molecule in a format, e.g. "sdf", "mol:V3", "smiles:u", "mrv".
     * @exception MolExportException if the format is unknown or cannot hold the molecule
     */
    public String exportToFormat(String fmt) throws MolExportException {
        try {
            return new String(toBinFormat0(fmt), "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes the molecule in a format; see {@link #exportToFormat(String)}.
     * @exception IllegalArgumentException if the molecule cannot be written in the format
     */
    public String toFormat(String fmt) {
        try {
            return exportToFormat(fmt);
        } catch (MolExportException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes the molecule in a (text or binary) format, as bytes (text in UTF-8).
     * @exception IllegalArgumentException if the molecule cannot be written in the format
     */
    public byte[] toBinFormat(String fmt) {
        try {
            return toBinFormat0(fmt);
        } catch (MolExportException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * The format's export module writes this molecule alone: its header, the record and its
     * trailer, as they are (a one-line format such as SMILES gives no line end).
     */
    private byte[] toBinFormat0(String fmt) throws MolExportException {
        MolExportModule m = MFileFormatUtil.createExportModule(fmt);
        if (m == null)
            throw new MolExportException("Cannot export in \"" + fmt + "\" format.");
        String spec = m.setEncoding(fmt, "UTF-8");
        String enc = (m.getEncoding() != null) ? m.getEncoding() : "UTF-8";
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        try {
            Object[] parts = {m.open(spec), m.convert(this), m.close()};
            for (int i = 0; i < parts.length; i++) {
                byte[] b = (parts[i] instanceof String) ? ((String) parts[i]).getBytes(enc)
                    : (parts[i] instanceof byte[]) ? (byte[]) parts[i] : null;
                if (b != null)
                    os.write(b);
            }
        } catch (MolExportException ex) {
            throw ex;
        } catch (java.io.IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        return os.toByteArray();
    }

    /**
     * Computes new coordinates: 2D layout (dim 2) or a 3D conformer (dim 3).
     * @param dim 2 or 3
     * @param opts cleaning options, or null
     * @exception IllegalArgumentException if no coordinates can be made
     */
    public void clean(int dim, String opts) {
        try {
            if (dim == 3) {
                beldetia.marvin.util.CallbackIface c3d =
                    (beldetia.marvin.util.CallbackIface) beldetia.marvin.util.MarvinModule.load("Clean3D", this);
                if (c3d != null) {
                    if (Boolean.FALSE.equals(c3d.callback("clean", new Object[] {this, opts})))
                        throw new IllegalArgumentException("Cannot clean in 3D: no conformer passed the checks");
                } else
                    CDKConverter.clean3D(this);
            } else {
                CDKConverter.clean2D(this);
                postClean();
            }
        } catch (org.openscience.cdk.exception.CDKException ex) {
            throw new IllegalArgumentException("Cannot clean in " + dim + "D: " + ex.getMessage(), ex);
        }
    }

    /**
     * Marks the aromatic rings with aromatic bonds (Daylight model).
     */
    public void aromatize() {
        try {
            CDKConverter.aromatize(this);
        } catch (org.openscience.cdk.exception.CDKException ex) {
            throw new IllegalArgumentException("Cannot aromatize: " + ex.getMessage(), ex);
        }
    }

    /**
     * Aromatizes by a method; every method uses the Daylight model.
     */
    public void aromatize(int method) {
        aromatize();
    }

    /**
     * Aromatizes (true) or dearomatizes (false).
     */
    public void aromatize(boolean b) {
        if (b)
            aromatize();
        else
            dearomatize();
    }

    /**
     * Turns aromatic bonds into a Kekule form of single and double bonds.
     * @exception IllegalArgumentException if no Kekule form exists
     */
    public void dearomatize() {
        try {
            CDKConverter.dearomatize(this);
        } catch (org.openscience.cdk.exception.CDKException ex) {
            throw new IllegalArgumentException("Cannot dearomatize: " + ex.getMessage(), ex);
        }
    }

    // ---------------------------------------------------------------- fragments

    /**
     * The connected fragments. Fragments that own their atoms (not selections) also get the
     * S-groups whose atoms all lie in them.
     */
    public CGraph[] findFrags(Class cls) {
        CGraph[] frags = super.findFrags(cls);
        for (int f = 0; f < frags.length; f++) {
            if (!(frags[f] instanceof Molecule) || !frags[f].isRealNodeParent())
                continue;
            Molecule fm = (Molecule) frags[f];
            Sgroup[] sa = getSgroupArray();
            for (int i = 0; i < sa.length; i++) {
                boolean all = sa[i].getAtomCount() > 0;
                for (int k = 0; all && k < sa[i].getAtomCount(); k++)
                    all = fm.contains(sa[i].getAtom(k));
                if (all) {
                    fm.addSgroup(sa[i]);
                    sa[i].setParentMolecule(fm);
                }
            }
        }
        return frags;
    }

    /** The connected fragments as selections (the atoms are not re-parented). */
    public SelectionMolecule[] findFrags() {
        CGraph[] g = findFrags(SelectionMolecule.class);
        SelectionMolecule[] s = new SelectionMolecule[g.length];
        System.arraycopy(g, 0, s, 0, g.length);
        return s;
    }

    // ---------------------------------------------------------------- S-groups

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return (Sgroup) sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return (Sgroup[]) sgroups.toArray(new Sgroup[sgroups.size()]);
    }

    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    /**
     * Adds an S-group (once). An S-group without a parent molecule gets this one; otherwise its
     * parent is kept (a reaction lists the S-groups of its components).
     */
    public void addSgroup(Sgroup sg) {
        if (!sgroups.contains(sg))
            sgroups.add(sg);
        if (sg.getParentMolecule() == null)
            sg.setParentMolecule(this);
    }

    public void removeSgroup(Sgroup sg) {
        sgroups.remove(sg);
        for (int i = 0; i < sgroups.size(); i++)
            if (getSgroup(i).getParentSgroup() == sg)
                getSgroup(i).setParentSgroup(sg.getParentSgroup());
    }

    public void removeAllSgroups() {
        sgroups.clear();
    }

    /** The innermost S-group containing the atom, or null. */
    public Sgroup findSgroupOf(MolAtom a) {
        Sgroup found = null;
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg.indexOf(a) >= 0 && (found == null || sg.isDescendantOf(found)))
                found = sg;
        }
        return found;
    }

    /** Lists the S-groups of m in this molecule too (their parent molecule is kept). */
    public void addSgroupsOf(Molecule m) {
        if (m == this)
            return;
        Sgroup[] sa = m.getSgroupArray();
        for (int i = 0; i < sa.length; i++)
            addSgroup(sa[i]);
    }

    /**
     * Lists in this molecule the S-groups of clone, a clone of orig. If clone has not got its
     * own copies of the S-groups of orig, they are cloned for it (the atoms mapped by index).
     * src is the molecule orig came from (unused here).
     */
    public void addSgroupClones(Molecule src, Molecule orig, Molecule clone) {
        if (clone != this && clone.getSgroupCount() == orig.getSgroupCount()) {
            for (int i = 0; i < clone.getSgroupCount(); i++)
                if (!sgroups.contains(clone.getSgroup(i)))
                    sgroups.add(clone.getSgroup(i));
            return;
        }
        Sgroup[] sa = orig.getSgroupArray();
        Sgroup[] ca = new Sgroup[sa.length];
        for (int i = 0; i < sa.length; i++) {
            ca[i] = sa[i].cloneSgroup(clone, sa[i].getParentSgroup());
            ca[i].setParentMolecule(clone);
            if (!sgroups.contains(ca[i]))
                sgroups.add(ca[i]);
            if (clone != this)
                clone.sgroups.add(ca[i]);
        }
        for (int i = 0; i < sa.length; i++) {
            Sgroup p = sa[i].getParentSgroup();
            int pi = Arrays.asList(sa).indexOf(p);
            ca[i].setParentSgroup((pi >= 0) ? ca[pi] : null);
        }
    }

    /** Gives the S-groups whose atoms are all in m over to m. */
    public void reparentSgroups(Molecule m) {
        Sgroup[] sa = getSgroupArray();
        for (int i = 0; i < sa.length; i++) {
            Sgroup sg = sa[i];
            boolean all = sg.getAtomCount() > 0;
            for (int k = 0; all && k < sg.getAtomCount(); k++)
                all = m.contains(sg.getAtom(k));
            if (all) {
                sgroups.remove(sg);
                m.addSgroup(sg);
                sg.setParentMolecule(m);
            }
        }
    }

    /** Contracts the expanded abbreviation groups (superatom S-groups). */
    public void contractExpandedSgroups() {
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof beldetia.struc.sgroup.Expandable) {
                beldetia.struc.sgroup.Expandable e = (beldetia.struc.sgroup.Expandable) sg;
                if (e.isExpanded())
                    e.contract(0);
            }
        }
    }

    /** Expands the contracted abbreviation groups. */
    public void expandSgroups() {
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof beldetia.struc.sgroup.Expandable) {
                beldetia.struc.sgroup.Expandable e = (beldetia.struc.sgroup.Expandable) sg;
                if (!e.isExpanded())
                    e.expand(0);
            }
        }
    }

    /** Contracts (true) or expands (false) the abbreviation groups, as the editors show them. */
    public void setGUIContracted(boolean b) {
        if (b)
            contractExpandedSgroups();
        else
            expandSgroups();
    }

    /**
     * Cleans the wedge bonds: a wedge is turned so that it starts (narrow end) at its stereo
     * centre, the end atom with more neighbours.
     * @return true if there are wedge bonds
     */
    public boolean stereoClean() {
        boolean found = false;
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            if (st != MolBond.UP && st != MolBond.DOWN)
                continue;
            found = true;
            if (b.getAtom2().getBondCount() > b.getAtom1().getBondCount())
                b.swap();
        }
        return found;
    }

    /** Expands and removes every S-group, leaving the plain atoms and bonds. */
    public void ungroupSgroups() {
        expandSgroups();
        removeAllSgroups();
    }

    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean keepOtherGroups) {
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup g = getSgroup(i);
            if (g != sg && g.indexOf(atom) >= 0 && !keepOtherGroups)
                g.removeAtom(atom);
        }
        if (sg != null) {
            if (sg.indexOf(atom) < 0)
                sg.addAtom(atom);
            addSgroup(sg);
        }
    }

    /** Removes the atoms that left the molecule from its S-groups and drops empty S-groups. */
    protected void checkSgroupConsistency() {
        for (int i = sgroups.size() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            for (int k = sg.getAtomCount() - 1; k >= 0; k--)
                if (!contains(sg.getAtom(k)))
                    sg.removeAtom(sg.getAtom(k));
            if (sg.getAtomCount() == 0)
                removeSgroup(sg);
        }
    }

    /** Called after a clean: settles the S-groups. */
    protected void postClean() {
        checkSgroupConsistency();
    }

    public void removeNode(CNode n, int type) {
        super.removeNode(n, type);
        if (!sgroups.isEmpty() && n instanceof MolAtom)
            for (int i = sgroups.size() - 1; i >= 0; i--)
                getSgroup(i).removeAtom((MolAtom) n);
    }

    public void removeAll() {
        super.removeAll();
        sgroups.clear();
    }

    protected void fuse0(CGraph g, boolean union) {
        super.fuse0(g, union);
        if (g instanceof MoleculeGraph)
            updateDim((MoleculeGraph) g);
        if (g instanceof Molecule && g != this)
            addSgroupsOf((Molecule) g);
    }

    // ---------------------------------------------------------------- copies

    public CGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }

    protected void makeItSimilar(CGraph model) {
        super.makeItSimilar(model);
        if (model instanceof Molecule)
            ((Molecule) model).inputFormat = inputFormat;
    }

    /** Deep copy including the S-groups. */
    public void clonecopy(CGraph g) {
        super.clonecopy(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.name = name;
            m.inputFormat = inputFormat;
            m.sgroups = new ArrayList();
            m.addSgroupClones(this, this, m);
        }
    }

    /**
     * Deep copy of the atoms, bonds and settings of this molecule's own graph, without the
     * S-groups, that calls no overridable method of the copy.
     */
    public void clonecopyWithoutSgroups(Molecule copy) {
        copy.removeAll();
        copySettings0(copy);
        copy.name = name;
        copy.inputFormat = inputFormat;
        copyContents(copy, true);
    }

    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.name = name;
            m.inputFormat = inputFormat;
            m.sgroups = new ArrayList(sgroups);
        }
    }

    public Molecule cloneMolecule() {
        Molecule m = (Molecule) newInstance();
        clonecopy(m);
        return m;
    }

    /** A copy that also refers to the same document. */
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = cloneMolecule();
        m.theDocument = theDocument;
        return m;
    }

    public Object clone() {
        return cloneMolecule();
    }
}
