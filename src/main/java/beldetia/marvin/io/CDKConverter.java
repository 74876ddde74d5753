package beldetia.marvin.io;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.stereo.StereoElementFactory;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import java.util.HashMap;
import java.util.Map;

/**
 * The one bridge between {@link Molecule} and the CDK's atom container. The CDK does the heavy
 * lifting for SMILES, 2D coordinates and aromaticity; the molecule keeps its own model.
 * Atom i of the molecule is atom i of the container, and so are the bonds.
 */
public final class CDKConverter {
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    private static final Aromaticity AROMATICITY =
	new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private CDKConverter() {
    }

    public static IChemObjectBuilder getBuilder() {
	return BUILDER;
    }

    /**
     * Makes a container from a molecule: elements, charges, isotopes, radicals, implicit
     * hydrogens, atom maps, coordinates of the molecule's dimension, bond orders (aromatic bonds
     * flagged), wedges, and the stereo those coordinates define.
     */
    public static IAtomContainer toCDK(Molecule mol) {
	return toCDK(mol, null);
    }

    /**
     * Makes a container whose atoms are in canonical order: the same graph (with the same charges,
     * isotopes and maps) gives the same order whatever the order of the molecule's atoms.
     */
    public static IAtomContainer toCanonicalCDK(Molecule mol) {
	IAtomContainer ac = toCDK(mol);
	int[][] g = GraphUtil.toAdjList(ac);
	long[] inv = Canon.basicInvariants(ac, g);
	for (int i = 0; i < inv.length; ++i) {
	    IAtom a = ac.getAtom(i);
	    int mass = (a.getMassNumber() != null) ? a.getMassNumber().intValue() : 0;
	    inv[i] = (inv[i] * 1009 + mass) * 1009 + a.getMapIdx();
	}
	final long[] labels = Canon.label(ac, g, inv);
	Integer[] order = new Integer[labels.length];
	for (int i = 0; i < order.length; ++i)
	    order[i] = Integer.valueOf(i);
	java.util.Arrays.sort(order, new java.util.Comparator() {
	    public int compare(Object o1, Object o2) {
		return Long.compare(labels[((Integer) o1).intValue()], labels[((Integer) o2).intValue()]);
	    }
	});
	int[] ord = new int[order.length];
	for (int i = 0; i < ord.length; ++i)
	    ord[i] = order[i].intValue();
	return toCDK(mol, ord);
    }

    /**
     * @param order molecule atom indexes in container order, or null for the molecule's order
     */
    private static IAtomContainer toCDK(Molecule mol, int[] order) {
	IAtomContainer ac = BUILDER.newAtomContainer();
	int dim = mol.getDim();
	int[] pos = new int[mol.getAtomCount()];
	for (int k = 0; k < mol.getAtomCount(); ++k) {
	    int i = (order != null) ? order[k] : k;
	    pos[i] = k;
	    MolAtom a = mol.getAtom(i);
	    IAtom ca;
	    if (PeriodicSystem.isElement(a.getAtno())) {
		ca = BUILDER.newInstance(IAtom.class, a.getSymbol());
	    } else {
		String label = (a.getAtno() == MolAtom.RGROUP) ? "R" + (a.getRgroup() > 0 ? String.valueOf(a.getRgroup()) : "")
		    : (a.getAtno() == MolAtom.PSEUDO && a.getAliasstr() != null) ? a.getAliasstr() : "*";
		ca = BUILDER.newInstance(IPseudoAtom.class, label);
	    }
	    ca.setFormalCharge(a.getCharge());
	    if (a.getMassno() > 0)
		ca.setMassNumber(a.getMassno());
	    ca.setImplicitHydrogenCount(a.getImplicitHcount());
	    if (a.getAtomMap() > 0)
		ca.setMapIdx(a.getAtomMap());
	    if (dim == 2)
		ca.setPoint2d(new Point2d(a.getX(), a.getY()));
	    else if (dim == 3)
		ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
	    ac.addAtom(ca);
	    for (int r = MolAtom.radicalElectrons(a.getRadical()); r > 0; --r)
		ac.addSingleElectron(k);
	}
	boolean wedges = false;
	for (int i = 0; i < mol.getBondCount(); ++i) {
	    MolBond b = mol.getBond(i);
	    IAtom a1 = ac.getAtom(pos[mol.indexOf(b.getAtom1())]);
	    IAtom a2 = ac.getAtom(pos[mol.indexOf(b.getAtom2())]);
	    int type = b.getType();
	    IBond cb = BUILDER.newInstance(IBond.class, a1, a2, order(type));
	    if (type == MolBond.AROMATIC) {
		cb.setIsAromatic(true);
		a1.setIsAromatic(true);
		a2.setIsAromatic(true);
	    }
	    int st = b.getFlags() & MolBond.STEREO1_MASK;
	    if (st == MolBond.UP) {
		cb.setDisplay(IBond.Display.WedgeBegin);
		wedges = true;
	    } else if (st == MolBond.DOWN) {
		cb.setDisplay(IBond.Display.WedgedHashBegin);
		wedges = true;
	    }
	    ac.addBond(cb);
	}
	if (dim == 2 && (wedges || hasDoubleBond(mol)))
	    ac.setStereoElements(StereoElementFactory.using2DCoordinates(ac).createAll());
	else if (dim == 3)
	    ac.setStereoElements(StereoElementFactory.using3DCoordinates(ac).createAll());
	return ac;
    }

    /**
     * Adds the atoms and bonds of a container to a molecule; aromatic bonds are kept aromatic,
     * and coordinates are taken if every atom has them (3D before 2D).
     * @return the dimension of the coordinates taken (0, 2 or 3)
     */
    public static int fromCDK(IAtomContainer ac, Molecule mol) {
	Map index = new HashMap();
	boolean has2d = ac.getAtomCount() > 0;
	boolean has3d = ac.getAtomCount() > 0;
	for (int i = 0; i < ac.getAtomCount(); ++i) {
	    has2d &= ac.getAtom(i).getPoint2d() != null;
	    has3d &= ac.getAtom(i).getPoint3d() != null;
	}
	int dim = has3d ? 3 : has2d ? 2 : 0;
	MolAtom[] atoms = new MolAtom[ac.getAtomCount()];
	for (int i = 0; i < ac.getAtomCount(); ++i) {
	    IAtom ca = ac.getAtom(i);
	    MolAtom a;
	    IAtom raw = AtomRef.deref(ca);
	    if (raw instanceof QueryAtom) {
		a = queryAtom(((QueryAtom) raw).getExpression());
	    } else if (ca instanceof IPseudoAtom || ca.getAtomicNumber() == null || ca.getAtomicNumber() == 0) {
		String label = (ca instanceof IPseudoAtom) ? ((IPseudoAtom) ca).getLabel() : null;
		if (label == null || label.equals("*")) {
		    a = new MolAtom(MolAtom.ANY);
		} else if (label.matches("_?R[0-9]*")) {
		    a = new MolAtom(MolAtom.RGROUP);
		    String n = label.substring(label.indexOf('R') + 1);
		    if (n.length() != 0)
			a.setRgroup(Integer.parseInt(n));
		} else {
		    a = new MolAtom(MolAtom.PSEUDO);
		    a.setAliasstr(label);
		}
	    } else {
		a = new MolAtom(ca.getAtomicNumber().intValue());
	    }
	    if (ca.getFormalCharge() != null)
		a.setCharge(ca.getFormalCharge().intValue());
	    if (ca.getMassNumber() != null)
		a.setMassno(ca.getMassNumber().intValue());
	    if (ca.getMapIdx() > 0)
		a.setAtomMap(ca.getMapIdx());
	    int rad = ac.getConnectedSingleElectronsCount(ca);
	    if (rad > 0)
		a.setRadical(rad == 1 ? MolAtom.RAD1 : MolAtom.RAD2_TRIPLET);
	    if (dim == 3)
		a.setXYZ(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z);
	    else if (dim == 2)
		a.setXYZ(ca.getPoint2d().x, ca.getPoint2d().y, 0);
	    mol.add(a);
	    atoms[i] = a;
	    index.put(ca, a);
	}
	for (int i = 0; i < ac.getBondCount(); ++i) {
	    IBond cb = ac.getBond(i);
	    MolAtom a1 = (MolAtom) index.get(cb.getBegin());
	    MolAtom a2 = (MolAtom) index.get(cb.getEnd());
	    IBond rawb = BondRef.deref(cb);
	    int type = (rawb instanceof QueryBond) ? queryBondType(((QueryBond) rawb).getExpression())
		: cb.isAromatic() ? MolBond.AROMATIC : type(cb.getOrder());
	    MolBond b = new MolBond(a1, a2, type);
	    if (dim == 2)
		b.setFlags(wedgeFlags(cb.getDisplay()), MolBond.STEREO1_MASK);
	    mol.add(b);
	}
	for (int i = 0; i < atoms.length; ++i) {
	    Integer h = ac.getAtom(i).getImplicitHydrogenCount();
	    // fixed only where the valence rules would give another count (e.g. [CH2], [H+])
	    if (h != null && h.intValue() != atoms[i].calcImplicitHcount())
		atoms[i].setImplicitHcount(h.intValue());
	}
	mol.setDim(dim);
	return dim;
    }

    /**
     * Makes the atom of a SMARTS atom expression: an element, an element list, or any atom; the
     * SMARTS text is kept as the atom's query string when it says more than the element.
     */
    private static MolAtom queryAtom(Expr e) {
	java.util.List els = new java.util.ArrayList();
	MolAtom a;
	if (elements(e, els) && els.size() == 1) {
	    a = new MolAtom(((Integer) els.get(0)).intValue());
	} else if (elements(e, els) && els.size() > 1) {
	    a = new MolAtom(MolAtom.LIST);
	    int[] list = new int[els.size()];
	    for (int i = 0; i < list.length; ++i)
		list[i] = ((Integer) els.get(i)).intValue();
	    a.setList(list);
	} else {
	    a = new MolAtom(MolAtom.ANY);
	}
	Expr.Type t = e.type();
	if (t != Expr.Type.ALIPHATIC_ELEMENT && t != Expr.Type.TRUE)
	    a.setQuerystr(Smarts.generateAtom(e));
	return a;
    }

    /**
     * Collects the elements an expression allows: one element (possibly AND-ed with other
     * conditions) or an OR of elements.
     * @return false if the expression is not of that kind
     */
    private static boolean elements(Expr e, java.util.List els) {
	els.clear();
	switch (e.type()) {
	case ELEMENT:
	case ALIPHATIC_ELEMENT:
	case AROMATIC_ELEMENT:
	    els.add(Integer.valueOf(e.value()));
	    return true;
	case AND:
	    return elements(e.left(), els) || elements(e.right(), els);
	case OR: {
	    java.util.List r = new java.util.ArrayList();
	    if (!elements(e.left(), els) || !elements(e.right(), r))
		return false;
	    for (Object o : r)
		if (!els.contains(o))
		    els.add(o);
	    return true;
	}
	default:
	    return false;
	}
    }

    private static int queryBondType(Expr e) {
	if (e.type() == Expr.Type.OR) {
	    int l = queryBondType(e.left()), r = queryBondType(e.right());
	    int lo = Math.min(l, r), hi = Math.max(l, r);
	    if (lo == 1 && hi == 2)
		return MolBond.SINGLE_OR_DOUBLE;
	    if (lo == 1 && hi == MolBond.AROMATIC)
		return MolBond.SINGLE_OR_AROMATIC;
	    if (lo == 2 && hi == MolBond.AROMATIC)
		return MolBond.DOUBLE_OR_AROMATIC;
	    return (l == r) ? l : MolBond.ANY;
	}
	switch (e.type()) {
	case ORDER:
	case ALIPHATIC_ORDER:
	    return (e.value() >= 1 && e.value() <= 3) ? e.value() : MolBond.ANY;
	case IS_AROMATIC:
	    return MolBond.AROMATIC;
	case SINGLE_OR_DOUBLE:
	    return MolBond.SINGLE_OR_DOUBLE;
	case SINGLE_OR_AROMATIC:
	    return MolBond.SINGLE_OR_AROMATIC;
	case DOUBLE_OR_AROMATIC:
	    return MolBond.DOUBLE_OR_AROMATIC;
	default:
	    return MolBond.ANY;
	}
    }

    /**
     * Writes a molecule as SMARTS: query strings, atom lists, any atoms and query bonds keep
     * their meaning; other atoms match their element, charge and isotope. The tetrahedral and
     * double bond stereo that the coordinates define is kept (@, @@ with the hydrogen count of
     * the centre; / and \).
     */
    public static String toSmarts(Molecule mol) throws CDKException {
	IAtomContainer qc = BUILDER.newAtomContainer();
	for (int i = 0; i < mol.getAtomCount(); ++i)
	    qc.addAtom(new QueryAtom(atomExpr(mol.getAtom(i))));
	for (int i = 0; i < mol.getBondCount(); ++i) {
	    MolBond b = mol.getBond(i);
	    qc.addBond(new QueryBond(qc.getAtom(mol.indexOf(b.getAtom1())), qc.getAtom(mol.indexOf(b.getAtom2())),
				     bondExpr(b.getType())));
	}
	IAtomContainer ac = toCDK(mol);
	Map atomMap = new HashMap(), bondMap = new HashMap();
	for (int i = 0; i < ac.getAtomCount(); ++i)
	    atomMap.put(ac.getAtom(i), qc.getAtom(i));
	for (int i = 0; i < ac.getBondCount(); ++i)
	    bondMap.put(ac.getBond(i), qc.getBond(i));
	for (IStereoElement se : ac.stereoElements()) {
	    Expr stereo = new Expr(Expr.Type.STEREOCHEMISTRY, se.getConfigOrder());
	    if (se.getConfigClass() == IStereoElement.TH) {
		int i = ac.indexOf((IAtom) se.getFocus());
		Expr e = ((QueryAtom) AtomRef.deref(qc.getAtom(i))).getExpression().and(stereo);
		if (mol.getAtom(i).getImplicitHcount() > 0) // after the @: [C@@H]
		    e.and(new Expr(Expr.Type.TOTAL_H_COUNT, mol.getAtom(i).getImplicitHcount()));
	    } else if (se.getConfigClass() == IStereoElement.CT) {
		((QueryBond) BondRef.deref(qc.getBond(ac.indexOf((IBond) se.getFocus())))).getExpression().and(stereo);
	    } else {
		continue;
	    }
	    qc.addStereoElement(se.map(atomMap, bondMap));
	}
	return Smarts.generate(qc);
    }

    private static Expr atomExpr(MolAtom a) throws CDKException {
	String q = a.getQuerystr();
	if (q != null && q.length() != 0) {
	    IAtomContainer t = BUILDER.newAtomContainer();
	    if (Smarts.parse(t, q.startsWith("[") ? q : "[" + q + "]") && t.getAtomCount() == 1)
		return ((QueryAtom) AtomRef.deref(t.getAtom(0))).getExpression();
	    throw new CDKException("Bad query string: " + q);
	}
	int n = a.getAtno();
	if ((n == MolAtom.LIST || n == MolAtom.NOTLIST) && a.getList() != null && a.getList().length > 0) {
	    int[] l = a.getList();
	    Expr e = new Expr(Expr.Type.ELEMENT, l[0]);
	    for (int i = 1; i < l.length; ++i)
		e = e.or(new Expr(Expr.Type.ELEMENT, l[i]));
	    return (n == MolAtom.NOTLIST) ? e.negate() : e;
	}
	if (n == MolAtom.HETERO)
	    return new Expr(Expr.Type.IS_HETERO);
	if (!PeriodicSystem.isElement(n))
	    return new Expr(Expr.Type.TRUE);
	Expr e = new Expr(a.hasAromaticBond() ? Expr.Type.AROMATIC_ELEMENT : Expr.Type.ALIPHATIC_ELEMENT, n);
	if (a.getMassno() > 0)
	    e = new Expr(Expr.Type.ISOTOPE, a.getMassno()).and(e);
	if (a.getCharge() != 0)
	    e = e.and(new Expr(Expr.Type.FORMAL_CHARGE, a.getCharge()));
	return e;
    }

    private static Expr bondExpr(int type) {
	switch (type) {
	case 1: case 2: case 3:
	    return new Expr(Expr.Type.ALIPHATIC_ORDER, type);
	case MolBond.AROMATIC:
	    return new Expr(Expr.Type.IS_AROMATIC);
	case MolBond.SINGLE_OR_DOUBLE:
	    return new Expr(Expr.Type.SINGLE_OR_DOUBLE);
	case MolBond.SINGLE_OR_AROMATIC:
	    return new Expr(Expr.Type.SINGLE_OR_AROMATIC);
	case MolBond.DOUBLE_OR_AROMATIC:
	    return new Expr(Expr.Type.DOUBLE_OR_AROMATIC);
	default:
	    return new Expr(Expr.Type.TRUE);
	}
    }

    /**
     * Gives a molecule 2D coordinates. Stereo set by the old coordinates and wedges (or by 3D
     * coordinates) is kept through new wedges.
     * @exception CDKException if no layout can be made
     */
    public static void clean2D(Molecule mol) throws CDKException {
	if (mol instanceof RxnMolecule) {
	    clean2D((RxnMolecule) mol);
	    return;
	}
	IAtomContainer ac = toCDK(mol);
	new StructureDiagramGenerator().generateCoordinates(ac);
	copy2D(ac, mol);
	mol.setDim(2);
    }

    /**
     * Lays out a reaction: reactants, then agents, then products from left to right.
     */
    private static void clean2D(RxnMolecule rxn) throws CDKException {
	IReaction r = BUILDER.newInstance(IReaction.class);
	java.util.List mols = new java.util.ArrayList();
	java.util.List acs = new java.util.ArrayList();
	int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
	for (int t = 0; t < types.length; ++t) {
	    int n = (t == 0) ? rxn.getReactantCount() : (t == 1) ? rxn.getAgentCount() : rxn.getProductCount();
	    for (int i = 0; i < n; ++i) {
		Molecule m = (t == 0) ? rxn.getReactant(i) : (t == 1) ? rxn.getAgent(i) : rxn.getProduct(i);
		IAtomContainer ac = toCDK(m);
		if (t == 0)
		    r.addReactant(ac);
		else if (t == 1)
		    r.addAgent(ac);
		else
		    r.addProduct(ac);
		mols.add(m);
		acs.add(ac);
	    }
	}
	StructureDiagramGenerator sdg = new StructureDiagramGenerator();
	for (int i = 0; i < acs.size(); ++i)
	    sdg.generateCoordinates((IAtomContainer) acs.get(i));
	// side by side, centred on y = 0: reactants, the arrow with the agents above it, products
	double gap = 1.5, x = 0, arrowStart = 0, agentsWidth = 0;
	int nr = rxn.getReactantCount(), na = rxn.getAgentCount();
	for (int i = nr; i < nr + na; ++i)
	    agentsWidth += width((IAtomContainer) acs.get(i)) + (i > nr ? gap : 0);
	for (int i = 0; i < acs.size(); ++i) {
	    IAtomContainer ac = (IAtomContainer) acs.get(i);
	    if (i == nr) {
		arrowStart = x;
		x += gap;
	    }
	    double[] b = bounds(ac);
	    double dy = (i >= nr && i < nr + na) ? 1.0 - b[1] : -(b[1] + b[3]) / 2;
	    for (IAtom a : ac.atoms())
		a.setPoint2d(new Point2d(a.getPoint2d().x - b[0] + x, a.getPoint2d().y + dy));
	    x += b[2] - b[0] + gap;
	    if (i == nr + na - 1 || na == 0 && i == nr - 1) {
		x = Math.max(x, arrowStart + Math.max(3.0, agentsWidth + 2 * gap)) + gap;
		if (na == 0)
		    arrowStart = x - 3.0 - 2 * gap;
	    }
	}
	for (int i = 0; i < mols.size(); ++i)
	    copy2D((IAtomContainer) acs.get(i), (Molecule) mols.get(i));
	rxn.setDim(2);
    }

    /** Bounds {minx, miny, maxx, maxy} of a laid-out container. */
    private static double[] bounds(IAtomContainer ac) {
	double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
	for (IAtom a : ac.atoms()) {
	    Point2d p = a.getPoint2d();
	    b[0] = Math.min(b[0], p.x);
	    b[1] = Math.min(b[1], p.y);
	    b[2] = Math.max(b[2], p.x);
	    b[3] = Math.max(b[3], p.y);
	}
	return (ac.getAtomCount() > 0) ? b : new double[4];
    }

    private static double width(IAtomContainer ac) {
	double[] b = bounds(ac);
	return b[2] - b[0];
    }

    /**
     * Takes the 2D coordinates and wedges of a container made by {@link #toCDK(Molecule)}.
     */
    private static void copy2D(IAtomContainer ac, Molecule mol) {
	for (int i = 0; i < ac.getAtomCount(); ++i) {
	    Point2d p = ac.getAtom(i).getPoint2d();
	    mol.getAtom(i).setXYZ(p.x, p.y, 0);
	}
	for (int i = 0; i < ac.getBondCount(); ++i) {
	    IBond cb = ac.getBond(i);
	    MolBond b = mol.getBond(i);
	    int flags = wedgeFlags(cb.getDisplay());
	    if (flags != 0 && mol.indexOf(b.getAtom1()) != ac.indexOf(cb.getBegin()))
		b.swap();
	    b.setFlags(flags, MolBond.STEREO1_MASK);
	}
    }

    /**
     * Gives a molecule 3D coordinates (a conformer built from the CDK's fragment templates and
     * force field).
     * @exception CDKException if no conformer can be built
     */
    public static void clean3D(Molecule mol) throws CDKException {
	IAtomContainer ac = toCDK(mol);
	for (IAtom a : ac.atoms()) {
	    a.setPoint2d(null);
	    a.setPoint3d(null);
	}
	try {
	    AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
	    IAtomContainer res = ModelBuilder3D.getInstance(BUILDER).generate3DCoordinates(ac, false);
	    for (int i = 0; i < mol.getAtomCount(); ++i) {
		Point3d p = res.getAtom(i).getPoint3d();
		if (p == null)
		    throw new CDKException("no 3D coordinates for atom " + (i + 1));
		mol.getAtom(i).setXYZ(p.x, p.y, p.z);
	    }
	} catch (CloneNotSupportedException | java.io.IOException ex) {
	    throw new CDKException(ex.toString(), ex);
	} catch (RuntimeException ex) {
	    throw new CDKException(ex.toString(), ex);
	}
	for (int i = 0; i < mol.getBondCount(); ++i)
	    mol.getBond(i).setFlags(0, MolBond.STEREO1_MASK);
	mol.setDim(3);
    }

    /**
     * Marks the aromatic rings (Daylight model) with aromatic bonds.
     */
    public static void aromatize(Molecule mol) throws CDKException {
	IAtomContainer ac = toCDK(mol);
	for (IBond b : ac.bonds())
	    if (b.isAromatic())
		return; // already aromatic
	AROMATICITY.apply(ac);
	for (int i = 0; i < ac.getBondCount(); ++i) {
	    if (ac.getBond(i).isAromatic())
		mol.getBond(i).setType(MolBond.AROMATIC);
	}
    }

    /**
     * Flags the aromatic atoms and bonds of a container (Daylight model).
     */
    public static void applyAromaticity(IAtomContainer ac) throws CDKException {
	AROMATICITY.apply(ac);
    }

    /**
     * Turns aromatic bonds into alternating single and double bonds.
     * @exception CDKException if no Kekule form exists
     */
    public static void dearomatize(Molecule mol) throws CDKException {
	IAtomContainer ac = toCDK(mol);
	boolean arom = false;
	for (IBond b : ac.bonds())
	    arom |= b.isAromatic();
	if (!arom)
	    return;
	Kekulization.kekulize(ac);
	for (int i = 0; i < ac.getBondCount(); ++i)
	    mol.getBond(i).setType(type(ac.getBond(i).getOrder()));
    }

    private static boolean hasDoubleBond(Molecule mol) {
	for (int i = 0; i < mol.getBondCount(); ++i)
	    if (mol.getBond(i).getType() == MolBond.DOUBLE)
		return true;
	return false;
    }

    private static int wedgeFlags(IBond.Display d) {
	if (d == IBond.Display.WedgeBegin)
	    return MolBond.UP;
	if (d == IBond.Display.WedgedHashBegin)
	    return MolBond.DOWN;
	return 0;
    }

    private static IBond.Order order(int type) {
	switch (type) {
	case 2: return IBond.Order.DOUBLE;
	case 3: return IBond.Order.TRIPLE;
	case MolBond.AROMATIC: return IBond.Order.UNSET;
	default: return IBond.Order.SINGLE;
	}
    }

    private static int type(IBond.Order o) {
	if (o == IBond.Order.DOUBLE)
	    return 2;
	if (o == IBond.Order.TRIPLE)
	    return 3;
	return 1;
    }
}
