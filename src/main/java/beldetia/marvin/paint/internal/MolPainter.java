/*
 * Projects the atoms of a molecule to screen points and paints them either as 2D line drawings
 * with labels or as shaded 3D spheres, taking every choice from the display-option bits and
 * settings of the shared MolPainterCommon. paintMolecule first fills the per-atom arrays px, py,
 * pz, visible, labeled and labels, which the bond, label, lone pair and 3D helpers then read, so
 * those helpers only work after it. setBoundsFor sets the view center and can fit the scale, while
 * rotation, scale, screen size and centering come from the setters. Reaction arrows and plus signs
 * are drawn after the molecule.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.io.CDKConverter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RxnMolecule;
import beldetia.struc.prop.MObjectProp;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtomContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Draws molecules: atoms with labels, charges, implicit hydrogens, isotopes, map numbers and
 * indices; single, double, triple, aromatic, query and wedge bonds; the color schemes; and the
 * 3D styles (sticks, ball and stick, spacefill) as shaded projections in depth order.
 * <p>
 * Model coordinates (Angstrom, y up) are rotated by the rotation transform about the
 * molecule's center, scaled to pixels and placed at the middle of the screen.
 */
public class MolPainter
{
	/** CPK colors by atomic number (0 = default). */
	private static final int[] CPK = new int[120];
	/** Van der Waals radii in Angstrom by atomic number (0 = default). */
	private static final double[] VDW = new double[120];

	static {
		// Every atomic number starts with the default pink and 1.8 Angstrom; the pairs below then
		// overwrite the listed elements, and atomic number 0 ends up black.
		Arrays.fill(CPK, 0xff1493);
		Arrays.fill(VDW, 1.8);
		int[][] c = {
			{1, 0xb0b0b0}, {2, 0xd9ffff}, {3, 0xcc80ff}, {5, 0xffb5b5}, {6, 0x404040}, {7, 0x3050f8},
			{8, 0xff0d0d}, {9, 0x60c030}, {11, 0xab5cf2}, {12, 0x8aff00}, {14, 0xd0a060}, {15, 0xff8000},
			{16, 0xc8c800}, {17, 0x1ff01f}, {19, 0x8f40d4}, {20, 0x3dff00}, {26, 0xe06633}, {29, 0xc88033},
			{30, 0x7d80b0}, {35, 0xa62929}, {53, 0x940094}, {0, 0x000000}};
		for (int i=0; i<c.length; i++)
			CPK[c[i][0]] = c[i][1];
		double[][] r = {{1, 1.2}, {6, 1.7}, {7, 1.55}, {8, 1.52}, {9, 1.47}, {15, 1.8}, {16, 1.8},
			{17, 1.75}, {35, 1.85}, {53, 1.98}};
		for (int i=0; i<r.length; i++)
			VDW[(int)r[i][0]] = r[i][1];
	}

	private final MolPainterCommon common;
	private final CTransform3D rtransform = new CTransform3D();
	/**
	 * Pixels per Angstrom; 28 is also the upper limit setBoundsFor uses when fitting.
	 */
	private double scale = 28;
	private boolean centralized = true;
	/**
	 * The getter and setter copy the Dimension, so outside changes do not reach it.
	 */
	private Dimension screen = new Dimension(200, 200);
	/**
	 * Model point drawn at the middle of the screen; only setBoundsFor changes it, and every
	 * projection subtracts it before rotating.
	 */
	private final DPoint3 center = new DPoint3();

	public MolPainter(MolPainterCommon common)
	{
		this.common = common;
	}

	public MolPainterCommon getCommon()
	{
		return common;
	}

	/**
	 * @return a copy of the rotation transform
	 */
	public CTransform3D getRTransform()
	{
		return new CTransform3D(rtransform);
	}

	public void setRTransform(CTransform3D t)
	{
		rtransform.set(t);
	}

	public double getScale()
	{
		return scale;
	}

	public void setScale(double s)
	{
		scale = s;
	}

	/**
	 * @param b <code>true</code>: the molecule's center is drawn at the middle of the screen
	 */
	public void setCentralized(boolean b)
	{
		centralized = b;
	}

	public void setScreen(Dimension d)
	{
		screen = new Dimension(d);
	}

	public Dimension getScreen()
	{
		return new Dimension(screen);
	}

	/**
	 * Takes the molecule's center as the center of the view.
	 *
	 * @param fit <code>true</code>: also sets the scale so that the molecule fits the screen
	 */
	public void setBoundsFor(Molecule mol, boolean fit)
	{
		// Reset first, so a null or empty molecule leaves the center at the origin and the scale
		// untouched.
		center.x = center.y = center.z = 0;
		int n = mol == null ? 0 : mol.getAtomCount();
		if (n == 0)
			return;
		double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
		double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i=0; i<n; i++) {
			MolAtom a = mol.getAtom(i);
			double[] v = {a.getX(), a.getY(), a.getZ()};
			for (int k=0; k<3; k++) {
				lo[k] = Math.min(lo[k], v[k]);
				hi[k] = Math.max(hi[k], v[k]);
			}
		}
		// The center is the middle of the unrotated axis-aligned box, not the atom average.
		center.x = (lo[0]+hi[0])/2;
		center.y = (lo[1]+hi[1])/2;
		center.z = (lo[2]+hi[2])/2;
		if (fit) {
			double[] b = modelBounds(new Molecule[] {mol});
			// Fit example: screen 200 x 200, margin 1, rotated extent 10 x 4 Angstrom gives
			// min(200/12, 200/6) = 16.7 px per Angstrom; the result is clamped to 1..28, so a
			// small molecule is never enlarged past 28.
			double w = Math.max(b[2]-b[0], 1e-3), h = Math.max(b[3]-b[1], 1e-3);
			double m = margin();
			double s = Math.min(screen.width/(w+2*m), screen.height/(h+2*m));
			scale = Math.max(1, Math.min(s, 28));
		}
	}

	private double margin()
	{
		// Rendering style values of 3 << 17 and above (bits 17-19 holding ball and stick or
		// spacefill) get a 2 Angstrom margin for the larger spheres.
		return common.getRenderingStyle() >= (3 << 17) ? 2.0 : 1.0;
	}

	/**
	 * @return the rotated model bounds {xmin, ymin, xmax, ymax, zmin, zmax}, <code>null</code> if empty
	 */
	private double[] modelBounds(Molecule[] mols)
	{
		// Stays null when no molecule has atoms; the first atom seeds all six values.
		double[] b = null;
		DPoint3 p = new DPoint3();
		for (int k=0; k<mols.length; k++) {
			Molecule mol = mols[k];
			if (mol == null)
				continue;
			for (int i=0; i<mol.getAtomCount(); i++) {
				mol.getAtom(i).getLocation(p);
				p.x -= center.x;
				p.y -= center.y;
				p.z -= center.z;
				// Rotated about the center exactly as paintMolecule projects, so the bounds follow
				// the current view.
				rtransform.transformVector(p);
				if (b == null)
					b = new double[] {p.x, p.y, p.x, p.y, p.z, p.z};
				b[0] = Math.min(b[0], p.x);
				b[1] = Math.min(b[1], p.y);
				b[2] = Math.max(b[2], p.x);
				b[3] = Math.max(b[3], p.y);
				b[4] = Math.min(b[4], p.z);
				b[5] = Math.max(b[5], p.z);
			}
		}
		return b;
	}

	/**
	 * @return the size in pixels the molecules need at scale <code>s</code>, labels included
	 */
	public Rectangle getBoundsFor(Molecule[] mols, double s)
	{
		double[] b = modelBounds(mols);
		if (b == null)
			return new Rectangle(0, 0, 0, 0);
		double m = margin();
		// Screen y grows downwards, so the top edge comes from -(ymax + margin). Example: x -2..3,
		// y -1..1, margin 1, s 10 gives (-30, -20, 70, 40), relative to the projected center with
		// no screen offset added.
		return new Rectangle((int)Math.floor((b[0]-m)*s), (int)Math.floor(-(b[3]+m)*s),
							 (int)Math.ceil((b[2]-b[0]+2*m)*s), (int)Math.ceil((b[3]-b[1]+2*m)*s));
	}

	/**
	 * Stores the rotation in the document's property "rotation", so that it goes with it.
	 */
	public void storeRTransformInDocument(MDocument doc)
	{
		doc.properties().set("rotation", new MObjectProp(getRTransform()));
	}

	/**
	 * Paints the main molecule of the document.
	 *
	 * @param sel not used
	 */
	public void paintDocument(Graphics2D g, MDocument doc, Object sel)
	{
		if (doc != null && doc.getMainMoleculeGraph() instanceof Molecule)
			paintMolecule(g, (Molecule)doc.getMainMoleculeGraph());
	}

	// projected coordinates of the atoms being painted
	private double[] px, py, pz;
	/**
	 * False for hidden atoms; no bond, label or sphere is drawn for them.
	 */
	private boolean[] visible;
	private boolean[] labeled;
	private String[] labels;

	public void paintMolecule(Graphics2D g, Molecule mol)
	{
		if (mol == null)
			return;
		int d = common.getDispopts();
		// Bit 23 (high quality) turns on shape antialiasing; text is always antialiased.
		Object aa = (d & 0x800000) != 0 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_DEFAULT;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int n = mol.getAtomCount();
		// Fresh arrays indexed like the molecule's atoms, filled here before any helper reads
		// them.
		px = new double[n];
		py = new double[n];
		pz = new double[n];
		visible = new boolean[n];
		labeled = new boolean[n];
		labels = new String[n];
		DPoint3 p = new DPoint3();
		double cx = centralized ? screen.width/2.0 : 0, cy = centralized ? screen.height/2.0 : 0;
		for (int i=0; i<n; i++) {
			MolAtom a = mol.getAtom(i);
			a.getLocation(p);
			p.x -= center.x;
			p.y -= center.y;
			p.z -= center.z;
			// rotation about the center
			rtransform.transformVector(p);
			px[i] = cx+p.x*scale;
			// Model y points up and screen y down, hence the minus; z stays in Angstrom and only
			// orders the 3D drawing.
			py[i] = cy-p.y*scale;
			pz[i] = p.z;
			visible[i] = isVisible(a, d);
		}
		// Styles 3 and 4 from bits 17-19 go to the shaded painter, 0 to 2 to the line painter.
		int style = (d & 0xe0000) >> 17;
		if (style >= 3)
			paint3D(g, mol, style, d);
		else
			paintLines(g, mol, style, d);
		if (mol instanceof RxnMolecule)
			paintReaction(g, (RxnMolecule)mol);
	}

	private Point2D.Double toScreen(DPoint3 p)
	{
		// Same projection as the atom loop of paintMolecule, for points that are not atoms such as
		// arrow ends.
		DPoint3 q = new DPoint3(p.x-center.x, p.y-center.y, p.z-center.z);
		rtransform.transformVector(q);
		double cx = centralized ? screen.width/2.0 : 0, cy = centralized ? screen.height/2.0 : 0;
		return new Point2D.Double(cx+q.x*scale, cy-q.y*scale);
	}

	/**
	 * The reaction arrow, and "+" signs between the reactants and between the products.
	 */
	private void paintReaction(Graphics2D g, RxnMolecule rxn)
	{
		Color fg = darkBackground() ? Color.white : Color.black;
		g.setColor(fg);
		DPoint3[] arrow = rxn.getReactionArrow();
		if (arrow != null && arrow.length >= 2) {
			Point2D.Double a = toScreen(arrow[0]), b = toScreen(arrow[1]);
			// Arrows under one screen pixel long are skipped; the head length h grows with scale
			// but is at least 6 px.
			double dx = b.x-a.x, dy = b.y-a.y, len = Math.sqrt(dx*dx+dy*dy);
			if (len > 1) {
				double ux = dx/len, uy = dy/len, h = Math.max(6, scale*0.35);
				g.setStroke(new BasicStroke((float)Math.max(1, common.getWireThickness()*scale)));
				// The shaft stops 0.8 h before the tip so its stroke end stays inside the filled
				// head.
				g.draw(new Line2D.Double(a.x, a.y, b.x-ux*h*0.8, b.y-uy*h*0.8));
				GeneralPath head = new GeneralPath();
				head.moveTo(b.x, b.y);
				// Head corners lie h back along the arrow and 0.4 h to either side along the
				// perpendicular (-uy, ux).
				head.lineTo(b.x-ux*h-uy*h*0.4, b.y-uy*h+ux*h*0.4);
				head.lineTo(b.x-ux*h+uy*h*0.4, b.y-uy*h-ux*h*0.4);
				head.closePath();
				g.fill(head);
			}
		}
		paintPluses(g, rxn, 0);
		paintPluses(g, rxn, 1);
	}

	/**
	 * @param type 0 reactants, 1 products
	 */
	private void paintPluses(Graphics2D g, RxnMolecule rxn, int type)
	{
		int n = type == 0 ? rxn.getReactantCount() : rxn.getProductCount();
		// Each molecule's screen box comes from its projected atoms; molecules without atoms are
		// skipped and do not reset the previous box.
		double[] prev = null;
		for (int i=0; i<n; i++) {
			Molecule m = type == 0 ? rxn.getReactant(i) : rxn.getProduct(i);
			double[] box = null;
			for (int k=0; k<m.getAtomCount(); k++) {
				Point2D.Double p = toScreen(m.getAtom(k).getLocation());
				if (box == null)
					box = new double[] {p.x, p.y, p.x, p.y};
				box[0] = Math.min(box[0], p.x);
				box[1] = Math.min(box[1], p.y);
				box[2] = Math.max(box[2], p.x);
				box[3] = Math.max(box[3], p.y);
			}
			if (box == null)
				continue;
			if (prev != null) {
				String plus = "+";
				FontMetrics fm = g.getFontMetrics();
				// Centered between the previous box's right edge and this box's left edge, at the
				// mean of both vertical middles: boxes x 10..50, y 20..40 and x 90..130, y 30..50
				// give (70, 35).
				double x = (prev[2]+box[0])/2, y = (prev[1]+prev[3]+box[1]+box[3])/4;
				g.drawString(plus, (float)(x-fm.stringWidth(plus)/2.0), (float)(y+fm.getAscent()/2.0));
			}
			prev = box;
		}
	}

	private boolean isVisible(MolAtom a, int d)
	{
		int s = a.getSetSeq();
		// Set numbers 1 to 63 index bits of the invisibleSets mask; other numbers are never hidden
		// this way.
		if (s > 0 && s < 64 && (common.invisibleSets & (1L << s)) != 0)
			return false;
		// Without bit 2 only plain terminal hydrogens are hidden; an isotope, a charge or a second
		// bond keeps them.
		if (a.getAtno() == 1 && (d & 4) == 0 && a.getBondCount() == 1 && a.getMassno() == 0 && a.getCharge() == 0)
			return false;
		return true;
	}

	private Color background()
	{
		Color bg = common.getBackground();
		return bg != null ? bg : Color.white;
	}

	private boolean darkBackground()
	{
		Color bg = background();
		// Weighted brightness below 128 counts as dark: (100, 100, 100) gives 100, so white is
		// drawn on it.
		return bg.getRed()*0.3+bg.getGreen()*0.59+bg.getBlue()*0.11 < 128;
	}

	/**
	 * @return the color of an atom in the current scheme
	 */
	Color atomColor(MolAtom a, int d)
	{
		int s = a.getSetSeq();
		// With set coloring (bit 8) a colored atom set overrides the scheme; a set without a color
		// falls through.
		if ((d & 0x100) != 0 && s > 0) {
			Color c = common.getAtomSetColor(s, null);
			if (c != null)
				return c;
		}
		Color fg = darkBackground() ? Color.white : Color.black;
		int scheme = (d & 0xc0) >> 6;
		// Mono, carbon and atomic numbers past the table use the plain foreground; any other
		// scheme reads the CPK table.
		if (scheme == 0)
			return fg;
		int z = a.getAtno();
		if (z == 6 || z >= CPK.length)
			return fg;
		Color c = new Color(CPK[z]);
		// The pale hydrogen color becomes gray on light backgrounds.
		if (z == 1 && !darkBackground())
			c = Color.gray;
		return c;
	}

	private Color bondColor(MolBond b, int d)
	{
		int s = b.getSetSeq();
		if ((d & 0x100) != 0 && s > 0) {
			Color c = common.getBondSetColor(s, null);
			if (c != null)
				return c;
		}
		// null tells paintBond to color each half by its atom.
		return null;
	}

	private Font labelFont()
	{
		// Half the scale in points, clamped to 7..40: 14 at the default scale of 28.
		float size = (float)Math.max(7, Math.min(40, scale*0.5));
		return common.getBaseFont().deriveFont(size);
	}

	/**
	 * The label of an atom, or <code>null</code> if it is drawn as a plain vertex.
	 */
	private String atomLabel(MolAtom a, int d)
	{
		int z = a.getAtno();
		// Implicit H display needs the common switch and a level from bits 0-1 (1 hetero, 2
		// heteroterm, 3 all).
		int ih = common.isImplicitHEnabled() ? implicitHLevel(d) : 0;
		String sym = a.getAliasstr() != null ? a.getAliasstr() : a.getSymbol();
		if (z == MolAtom.RGROUP && a.getRgroup() > 0 && (d & 0x4000000) != 0)
			sym = "R"+a.getRgroup();
		boolean carbon = z == 6;
		// Labels need bit 10; a carbon is labeled only when isolated, charged, isotopic, radical,
		// at level 3, or terminal at level 2.
		boolean show = (d & 0x400) != 0 && (!carbon || a.getBondCount() == 0 || a.getCharge() != 0
			|| a.getMassno() != 0 || a.getRadical() != 0 || ih == 3 || (ih == 2 && a.getBondCount() == 1));
		if (!show)
			return null;
		StringBuffer s = new StringBuffer(sym);
		int h = a.isElement() ? a.getImplicitHcount() : 0;
		// Example: at level 1 an amine nitrogen with 2 implicit H gives "NH2"; at level 2 a
		// terminal methyl carbon gives "CH3"; inner carbons show H only at level 3.
		boolean hshown = h > 0 && (ih == 3 || (ih >= 1 && !carbon) || (ih == 2 && a.getBondCount() <= 1));
		if (hshown) {
			s.append('H');
			if (h > 1)
				s.append(h);
		}
		return s.toString();
	}

	private static int implicitHLevel(int d)
	{
		return d & 3;
	}

	private void paintLines(Graphics2D g, Molecule mol, int style, int d)
	{
		Font font = labelFont();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int n = mol.getAtomCount();
		for (int i=0; i<n; i++) {
			MolAtom a = mol.getAtom(i);
			// Filled before any bond is drawn because endPoints and doubleBondSide read labeled.
			labels[i] = visible[i] ? atomLabel(a, d) : null;
			labeled[i] = labels[i] != null;
		}
		// Sticks style (2) triples the wire width; the width never goes below 1 px.
		float w = (float)Math.max(1, common.getWireThickness()*scale*(style == 2 ? 3 : 1));
		Stroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g.setStroke(stroke);
		// gap is both the trim at labeled bond ends and the unit for label offsets.
		double gap = fm.getAscent()*0.6;
		for (int i=0; i<mol.getBondCount(); i++)
			paintBond(g, mol, mol.getBond(i), d, gap, w, style);
		// CIP perception runs only when a bit 14-16 is set; otherwise the empty array makes both
		// label loops skip.
		String[] cip = (d & 0x1c000) != 0 ? cipLabels(mol) : new String[0];
		g.setFont(font.deriveFont(font.getSize2D()*0.7f));
		g.setColor(darkBackground() ? Color.white : Color.black);
		// Entries from n on belong to bond i - n; they are drawn only with the E/Z bit 16 and both
		// atoms visible.
		for (int i=n; i<cip.length; i++) {
			MolBond b = mol.getBond(i-n);
			int i1 = mol.indexOf(b.getAtom1()), i2 = mol.indexOf(b.getAtom2());
			if (cip[i] == null || (d & 0x10000) == 0 || !visible[i1] || !visible[i2])
				continue;
			// beside the middle, on the upper side of the bond
			double dx = px[i2]-px[i1], dy = py[i2]-py[i1], len = Math.max(1e-6, Math.hypot(dx, dy));
			// With this normal and the sign of sg the vertical offset is never positive, so the
			// label sits above the bond on screen.
			double nx = dy/len, ny = -dx/len, sg = ny > 0 ? -gap*1.4 : gap*1.4;
			g.drawString(cip[i], (float)((px[i1]+px[i2])/2+nx*sg-g.getFontMetrics().stringWidth(cip[i])/2.0),
				(float)((py[i1]+py[i2])/2+ny*sg+gap*0.5));
		}
		g.setFont(font);
		int[] grinv = null;
		// Graph invariants (bit 9) are written small and gray, up and right of each atom.
		if ((d & 0x200) != 0) {
			grinv = new int[n];
			mol.getGrinv(grinv);
		}
		for (int i=0; i<n; i++) {
			MolAtom a = mol.getAtom(i);
			if (!visible[i])
				continue;
			Color c = atomColor(a, d);
			if (grinv != null) {
				Font f = g.getFont();
				g.setFont(f.deriveFont(f.getSize2D()*0.6f));
				g.setColor(Color.gray);
				g.drawString(String.valueOf(grinv[i]), (float)(px[i]+gap), (float)(py[i]-gap));
				g.setFont(f);
			}
			// Wireknobs style (1) puts a dot on unlabeled atoms.
			if (style == 1 && !labeled[i]) {
				double r = w*1.5;
				g.setColor(c);
				g.fill(new Ellipse2D.Double(px[i]-r, py[i]-r, 2*r, 2*r));
			}
			if (labeled[i])
				paintLabel(g, fm, a, i, labels[i], c, d);
			paintAtomExtras(g, mol, a, i, d, fm);
			// Bits 14-15: 2 labels every stereocentre, 1 only selected atoms, 0 none.
			int rs = (d & 0xc000) >> 14;
			if (i < cip.length && cip[i] != null && (rs == 2 || rs == 1 && a.isSelected())) {
				g.setFont(font.deriveFont(font.getSize2D()*0.7f));
				g.setColor(c);
				double lw = labeled[i] ? fm.stringWidth(labels[i])/2.0 : gap*0.5;
				g.drawString(cip[i], (float)(px[i]+lw), (float)(py[i]+gap*1.6));
				g.setFont(font);
			}
			// The translucent halo is drawn last so it covers the atom's label and marks.
			if (a.isSelected()) {
				double r = gap*1.4;
				g.setColor(new Color(0, 160, 255, 90));
				g.fill(new Ellipse2D.Double(px[i]-r, py[i]-r, 2*r, 2*r));
			}
		}
		if ((d & 0x2000000) != 0 && mol.isAbsStereo())
			paintAbsLabel(g, fm);
	}

	/**
	 * @return "(R)"/"(S)" of the stereocentres at their atom indexes, then "(E)"/"(Z)" of the
	 * stereo double bonds at the atom count plus their bond index; null elsewhere
	 */
	static String[] cipLabels(Molecule mol)
	{
		int n = mol.getAtomCount();
		String[] s = new String[n+mol.getBondCount()];
		IAtomContainer ac = CDKConverter.toCDK(mol);
		CIPTool.label(ac);
		for (int i=0; i<s.length; i++) {
			// Relies on the CDK container listing atoms and bonds in the same order as mol; a
			// "NONE" descriptor counts as no label.
			Object o = (i < n ? ac.getAtom(i) : ac.getBond(i-n)).getProperty(CDKConstants.CIP_DESCRIPTOR);
			s[i] = o != null && !"NONE".equals(o) ? "("+o+")" : null;
		}
		return s;
	}

	/**
	 * The "Absolute" mark of a molecule with absolute stereo, over its top right atom.
	 */
	private void paintAbsLabel(Graphics2D g, FontMetrics fm)
	{
		double x = -Double.MAX_VALUE, y = Double.MAX_VALUE;
		// The mark is right-aligned to the rightmost atom x and set one line above the topmost
		// atom; these two may come from different atoms.
		for (int i=0; i<px.length; i++) {
			x = Math.max(x, px[i]);
			y = Math.min(y, py[i]);
		}
		if (px.length == 0)
			return;
		g.setColor(darkBackground() ? Color.white : Color.black);
		String s = "Absolute";
		g.drawString(s, (float)(x-fm.stringWidth(s)), (float)(y-fm.getHeight()));
	}

	private void paintLabel(Graphics2D g, FontMetrics fm, MolAtom a, int i, String label, Color c, int d)
	{
		int sw = fm.stringWidth(label);
		// the element symbol is centered on the atom
		String sym = label;
		// The search starts at index 1 so a leading H is never split off; for "NH2" only "N" is
		// centered and the H count trails right.
		int hpos = label.indexOf('H', 1);
		if (hpos > 0 && a.getAtno() != 1 && !label.startsWith("R"))
			sym = label.substring(0, hpos);
		double x = px[i]-fm.stringWidth(sym)/2.0;
		double y = py[i]+fm.getAscent()*0.35;
		g.setColor(background());
		// The background box under the whole label hides bond lines reaching the atom center.
		g.fill(new Rectangle.Double(x-1, py[i]-fm.getAscent()*0.5, sw+2, fm.getAscent()));
		g.setColor(c);
		// H count as subscript
		int k = 0;
		double xx = x;
		while (k < label.length()) {
			char ch = label.charAt(k);
			// Digits after the first character, except right after R, are drawn at 0.75 size and
			// lowered, so "NH2" shows a subscript 2.
			if (Character.isDigit(ch) && k > 0 && label.charAt(k-1) != 'R') {
				Font f = g.getFont();
				g.setFont(f.deriveFont(f.getSize2D()*0.75f));
				g.drawString(String.valueOf(ch), (float)xx, (float)(y+fm.getAscent()*0.3));
				xx += g.getFontMetrics().charWidth(ch);
				g.setFont(f);
			} else {
				g.drawString(String.valueOf(ch), (float)xx, (float)y);
				xx += fm.charWidth(ch);
			}
			k++;
		}
		int massno = a.getMassno();
		if (massno != 0) {
			Font f = g.getFont();
			g.setFont(f.deriveFont(f.getSize2D()*0.7f));
			String m = String.valueOf(massno);
			// Mass number: a smaller superscript ending at the label's left edge.
			g.drawString(m, (float)(x-g.getFontMetrics().stringWidth(m)), (float)(y-fm.getAscent()*0.5));
			g.setFont(f);
		}
	}

	private void paintAtomExtras(Graphics2D g, Molecule mol, MolAtom a, int i, int d, FontMetrics fm)
	{
		Font f = g.getFont();
		Font small = f.deriveFont(f.getSize2D()*0.7f);
		double off = fm.getAscent()*0.55;
		int ch = a.getCharge();
		if (ch != 0) {
			// +2 gives "2+", -1 a lone minus sign (U+2212); magnitude 1 is not written.
			String s = (Math.abs(ch) > 1 ? String.valueOf(Math.abs(ch)) : "")+(ch > 0 ? "+" : "\u2212");
			g.setFont(small);
			g.setColor(atomColor(a, d));
			// Starts at the label's right half-width when labeled, else a little right of the
			// atom.
			double lw = labeled[i] ? fm.stringWidth(labels[i])/2.0 : off*0.5;
			g.drawString(s, (float)(px[i]+lw), (float)(py[i]-off));
			g.setFont(f);
		}
		if (a.getRadical() != 0) {
			g.setColor(atomColor(a, d));
			double r = Math.max(1.5, fm.getAscent()*0.08);
			g.fill(new Ellipse2D.Double(px[i]-r, py[i]-off*1.6-r, 2*r, 2*r));
		}
		if (a.isLinkNode()) { // the repeat range under the atom
			String s = a.getMinRepetitions()+"-"+a.getMaxRepetitions();
			g.setFont(small);
			g.setColor(atomColor(a, d));
			g.drawString(s, (float)(px[i]-g.getFontMetrics().stringWidth(s)/2.0), (float)(py[i]+off*2.2));
			g.setFont(f);
		}
		if ((d & 0x1000) != 0 && a.getAtomMap() > 0) {
			g.setFont(small);
			g.setColor(Color.magenta.darker());
			g.drawString(":"+a.getAtomMap(), (float)(px[i]+off), (float)(py[i]+off));
			g.setFont(f);
		}
		if ((d & 0x800) != 0) {
			g.setFont(small);
			g.setColor(darkBackground() ? Color.cyan : Color.blue);
			// Atom numbers are 1-based, drawn down and left.
			g.drawString(String.valueOf(i+1), (float)(px[i]-off*1.6), (float)(py[i]+off*1.2));
			g.setFont(f);
		}
		// Lone pairs (bit 24) are drawn only for labeled atoms.
		if ((d & 0x1000000) != 0 && labeled[i])
			paintLonePairs(g, mol, a, i, off, d);
	}

	/**
	 * Draws the lone pairs of a main group atom as dot pairs in the free directions.
	 */
	private void paintLonePairs(Graphics2D g, Molecule mol, MolAtom a, int i, double off, int d)
	{
		int z = a.getAtno();
		if (!a.isElement() || z < 5)
			return;
		// main group number = valence electrons
		int valenceElectrons = PeriodicSystem.getGroup(z);
		// Example: group value 6, one bond, one implicit H, no charge gives lp = (6 - 0 - 2 - 0)/2
		// = 2; integer division drops an odd leftover electron.
		if (valenceElectrons < 5)
			return;
		int used = a.getBondOrderSum()+a.getImplicitHcount();
		int lp = (valenceElectrons-a.getCharge()-used-(a.getRadical() != 0 ? 1 : 0))/2;
		if (lp <= 0)
			return;
		// Screen angles of the bonds, so the free directions are found in the drawn picture.
		double[] taken = new double[a.getBondCount()];
		for (int k=0; k<taken.length; k++) {
			int j = mol.indexOf(a.getBond(k).getOtherAtom(a));
			taken[k] = Math.atan2(py[j]-py[i], px[j]-px[i]);
		}
		g.setColor(atomColor(a, d));
		double r = Math.max(1.2, off*0.12);
		double R = off*1.9;
		double[] dirs = freeDirections(taken, lp);
		for (int k=0; k<lp; k++) {
			double ang = dirs[k];
			double ux = Math.cos(ang), uy = Math.sin(ang);
			double cxp = px[i]+ux*R, cyp = py[i]+uy*R;
			for (int s=-1; s<=1; s+=2) {
				// Each pair is two dots either side of its direction, 1.8 r from the middle along
				// the perpendicular.
				double x = cxp-uy*s*r*1.8, y = cyp+ux*s*r*1.8;
				g.fill(new Ellipse2D.Double(x-r, y-r, 2*r, 2*r));
			}
		}
	}

	/**
	 * @return the directions of <code>count</code> lone pairs: each as far as possible from the
	 * bonds and the pairs placed before it
	 */
	private static double[] freeDirections(double[] taken, int count)
	{
		double[] used = new double[taken.length+count];
		System.arraycopy(taken, 0, used, 0, taken.length);
		int n = taken.length;
		double[] dirs = new double[count];
		for (int k=0; k<count; k++) {
			// Candidates are 72 angles in 5 degree steps from -90 degrees (up on screen), scored
			// by the smallest angular gap to bonds and earlier pairs.
			double best = -Math.PI/2, bestScore = -1;
			for (int c=0; c<72; c++) {
				double ang = -Math.PI/2+c*Math.PI/36;
				double score = n == 0 ? Math.PI : Math.PI*2;
				for (int t=0; t<n; t++)
					score = Math.min(score, Math.abs(Math.IEEEremainder(ang-used[t], 2*Math.PI)));
				// The small margin keeps the earliest candidate on ties. With one bond pointing
				// right only 180 degrees scores pi, so the pair goes left; with no bonds the first
				// pair goes up, the second down.
				if (score > bestScore+1e-9) {
					bestScore = score;
					best = ang;
				}
			}
			dirs[k] = best;
			// The chosen direction joins the used list so later pairs keep away from it.
			used[n++] = best;
		}
		return dirs;
	}

	/**
	 * Shortens a line end at a labeled atom.
	 */
	private double[] endPoints(int i1, int i2, double gap)
	{
		double x1 = px[i1], y1 = py[i1], x2 = px[i2], y2 = py[i2];
		double dx = x2-x1, dy = y2-y1;
		double len = Math.sqrt(dx*dx+dy*dy);
		if (len < 1e-6)
			return new double[] {x1, y1, x2, y2};
		double ux = dx/len, uy = dy/len;
		// Example: a 30 px bond with gap 6 and both ends labeled is drawn 18 px long.
		if (labeled[i1]) {
			x1 += ux*gap;
			y1 += uy*gap;
		}
		if (labeled[i2]) {
			x2 -= ux*gap;
			y2 -= uy*gap;
		}
		return new double[] {x1, y1, x2, y2};
	}

	private void paintBond(Graphics2D g, Molecule mol, MolBond b, int d, double gap, float w, int style)
	{
		MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
		int i1 = mol.indexOf(a1), i2 = mol.indexOf(a2);
		// Bonds to hidden atoms or atoms not in mol are not drawn at all.
		if (i1 < 0 || i2 < 0 || !visible[i1] || !visible[i2])
			return;
		double[] e = endPoints(i1, i2, gap);
		Color bc = bondColor(b, d);
		// A set color paints the whole bond; otherwise each half takes its atom's color.
		Color c1 = bc != null ? bc : atomColor(a1, d), c2 = bc != null ? bc : atomColor(a2, d);
		int type = b.getType();
		int stereo = b.getFlags() & MolBond.STEREO1_MASK;
		double dx = e[2]-e[0], dy = e[3]-e[1];
		double len = Math.sqrt(dx*dx+dy*dy);
		if (len < 1e-6)
			return;
		double nx = -dy/len, ny = dx/len;
		// Spacing follows the bond spacing setting in pixels but never falls below twice the
		// stroke width.
		double sp = Math.max(2*w, common.getBondSpacing()*scale);
		// Wedges are narrow at atom 1 and widest, 0.9 spacing, at atom 2.
		if (type == MolBond.SINGLE && stereo == MolBond.UP) {
			paintWedge(g, e, nx, ny, sp*0.9, c1, true);
		} else if (type == MolBond.SINGLE && stereo == MolBond.DOWN) {
			paintWedge(g, e, nx, ny, sp*0.9, c1, false);
		} else if (type == MolBond.SINGLE && stereo == MolBond.WAVY) {
			paintWavy(g, e, nx, ny, sp*0.5, c1);
		} else if (type == MolBond.DOUBLE || type == MolBond.AROMATIC || type == MolBond.DOUBLE_OR_AROMATIC) {
			int side = doubleBondSide(mol, a1, a2, i1, i2);
			// An unspecified cis/trans double bond is drawn as two crossed lines.
			boolean crossed = (b.getFlags() & MolBond.STEREO2_MASK) == MolBond.CTUNSPEC;
			if (side == 0 || crossed) {
				double[] l1 = {e[0]+nx*sp/2, e[1]+ny*sp/2, e[2]+nx*sp/2, e[3]+ny*sp/2};
				double[] l2 = {e[0]-nx*sp/2, e[1]-ny*sp/2, e[2]-nx*sp/2, e[3]-ny*sp/2};
				// Swapping the far ends of the two offset lines turns the parallel pair into an X.
				if (crossed) {
					double t = l1[2];
					l1[2] = l2[2];
					l2[2] = t;
					t = l1[3];
					l1[3] = l2[3];
					l2[3] = t;
				}
				line(g, l1, c1, c2);
				line(g, l2, c1, c2);
			} else {
				line(g, e, c1, c2);
				// The inner line is offset by a full spacing toward the neighbors and shortened by
				// 15% of the length at each end; aromatic kinds draw it dashed.
				double s = side*sp;
				double sh = 0.15*len;
				double[] l2 = {e[0]+nx*s+dx/len*sh, e[1]+ny*s+dy/len*sh, e[2]+nx*s-dx/len*sh, e[3]+ny*s-dy/len*sh};
				if (type == MolBond.DOUBLE)
					line(g, l2, c1, c2);
				else
					dashed(g, l2, c1, w);
			}
		} else if (type == MolBond.TRIPLE) {
			line(g, e, c1, c2);
			line(g, new double[] {e[0]+nx*sp, e[1]+ny*sp, e[2]+nx*sp, e[3]+ny*sp}, c1, c2);
			line(g, new double[] {e[0]-nx*sp, e[1]-ny*sp, e[2]-nx*sp, e[3]-ny*sp}, c1, c2);
		} else if (type == MolBond.ANY || type == MolBond.COORDINATE || type == MolBond.SINGLE_OR_DOUBLE
				   || type == MolBond.SINGLE_OR_AROMATIC) {
			// Query bonds are dashed unless the any-bond style (bits 21-22) is 2, solid;
			// coordinate bonds are always solid.
			int anyStyle = (common.getDispopts() & 0x600000) >> 21;
			if (type == MolBond.COORDINATE || anyStyle == 2)
				line(g, e, c1, c2);
			else
				dashed(g, e, c1, w);
		} else
			line(g, e, c1, c2);
		if ((d & 0x2000) != 0) {
			Font f = g.getFont();
			g.setFont(f.deriveFont(f.getSize2D()*0.6f));
			g.setColor(Color.gray);
			// Taken from 3D model coordinates, so the value is the same at any rotation or zoom.
			double l = distance(a1, a2);
			g.drawString(String.format("%.2f", l), (float)((e[0]+e[2])/2+nx*sp), (float)((e[1]+e[3])/2+ny*sp));
			g.setFont(f);
		}
		if (b.isSelected()) {
			g.setColor(new Color(0, 160, 255, 90));
			Stroke s = g.getStroke();
			// A translucent stroke three spacings wide; the previous stroke is restored so later
			// bonds keep the wire stroke.
			g.setStroke(new BasicStroke((float)(3*sp), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(new Line2D.Double(e[0], e[1], e[2], e[3]));
			g.setStroke(s);
		}
	}

	private static double distance(MolAtom a, MolAtom b)
	{
		double dx = a.getX()-b.getX(), dy = a.getY()-b.getY(), dz = a.getZ()-b.getZ();
		return Math.sqrt(dx*dx+dy*dy+dz*dz);
	}

	/**
	 * @return +1 or -1: the side of the bond (in screen normal direction) where the second line of
	 * a double bond goes (the side of the neighbors, e.g. into a ring), 0 for a centered pair
	 */
	private int doubleBondSide(Molecule mol, MolAtom a1, MolAtom a2, int i1, int i2)
	{
		double dx = px[i2]-px[i1], dy = py[i2]-py[i1];
		// Same direction as the normal paintBond uses, so the returned sign maps onto its side
		// offset.
		double nx = -dy, ny = dx;
		double sum = 0;
		int count = 0;
		for (int k=0; k<2; k++) {
			MolAtom a = k == 0 ? a1 : a2;
			MolAtom other = k == 0 ? a2 : a1;
			int ia = k == 0 ? i1 : i2;
			for (int j=0; j<a.getBondCount(); j++) {
				MolAtom nb = a.getBond(j).getOtherAtom(a);
				if (nb == other)
					continue;
				int in = mol.indexOf(nb);
				if (in < 0 || !visible[in])
					continue;
				double s = (px[in]-px[ia])*nx+(py[in]-py[ia])*ny;
				sum += Math.signum(s);
				count++;
			}
		}
		// Centered without neighbors, or at a labeled end of a terminal bond unless all neighbors
		// share one side; a tie picks +1. Two ring neighbors on the + side give sum 2 and +1.
		if (count == 0 || ((labeled[i1] || labeled[i2]) && (a1.getBondCount() == 1 || a2.getBondCount() == 1)
			&& Math.abs(sum) < count))
			return 0;
		if (sum == 0)
			return 1;
		return sum > 0 ? 1 : -1;
	}

	private static void line(Graphics2D g, double[] e, Color c1, Color c2)
	{
		// Different colors split the line at its midpoint, e.g. a C-O bond half foreground, half
		// red.
		if (c1.equals(c2)) {
			g.setColor(c1);
			g.draw(new Line2D.Double(e[0], e[1], e[2], e[3]));
		} else {
			double mx = (e[0]+e[2])/2, my = (e[1]+e[3])/2;
			g.setColor(c1);
			g.draw(new Line2D.Double(e[0], e[1], mx, my));
			g.setColor(c2);
			g.draw(new Line2D.Double(mx, my, e[2], e[3]));
		}
	}

	private static void dashed(Graphics2D g, double[] e, Color c, float w)
	{
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
									new float[] {3*w, 2.5f*w}, 0));
		g.setColor(c);
		g.draw(new Line2D.Double(e[0], e[1], e[2], e[3]));
		g.setStroke(s);
	}

	private void paintWedge(Graphics2D g, double[] e, double nx, double ny, double width, Color c, boolean up)
	{
		g.setColor(c);
		if (up) {
			GeneralPath p = new GeneralPath();
			p.moveTo(e[0], e[1]);
			p.lineTo(e[2]+nx*width/2, e[3]+ny*width/2);
			p.lineTo(e[2]-nx*width/2, e[3]-ny*width/2);
			p.closePath();
			g.fill(p);
		} else {
			// hashed wedge, or a plain hashed line in the "os" down wedge mode
			boolean os = (common.getDispopts() & 0x100000) != 0;
			// Seven hash lines at t = 1/7 to 1, widening towards atom 2, or all of half the width
			// in the "os" mode (bit 20).
			int nh = 7;
			for (int k=1; k<=nh; k++) {
				double t = k/(double)nh;
				double x = e[0]+(e[2]-e[0])*t, y = e[1]+(e[3]-e[1])*t;
				double h = os ? width/2 : width/2*t;
				g.draw(new Line2D.Double(x+nx*h, y+ny*h, x-nx*h, y-ny*h));
			}
		}
	}

	private static void paintWavy(Graphics2D g, double[] e, double nx, double ny, double amp, Color c)
	{
		g.setColor(c);
		GeneralPath p = new GeneralPath();
		p.moveTo(e[0], e[1]);
		int n = 8;
		for (int k=1; k<=n; k++) {
			double t0 = (k-0.5)/n, t = k/(double)n;
			// Eight quadratic pieces whose control points alternate sides by amp, starting on the
			// minus side.
			double s = (k%2 == 0 ? 1 : -1)*amp;
			p.quadTo(e[0]+(e[2]-e[0])*t0+nx*s, e[1]+(e[3]-e[1])*t0+ny*s,
					 e[0]+(e[2]-e[0])*t, e[1]+(e[3]-e[1])*t);
		}
		g.draw(p);
	}

	/**
	 * Sticks, ball and stick, spacefill: shaded spheres and cylinders drawn back to front.
	 */
	private void paint3D(Graphics2D g, final Molecule mol, int style, int d)
	{
		int n = mol.getAtomCount();
		Integer[] order = new Integer[n];
		for (int i=0; i<n; i++)
			order[i] = Integer.valueOf(i);
		// Smaller z is drawn first, so atoms with larger z end up in front.
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b)
			{
				return Double.compare(pz[a.intValue()], pz[b.intValue()]);
			}
		});
		// The stick stroke is used only in ball and stick style.
		double stick = common.getStickThickness()*scale*(style == 3 ? 1.2 : 2);
		Stroke s = new BasicStroke((float)Math.max(1, stick), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		for (int k=0; k<n; k++) {
			int i = order[k].intValue();
			if (!visible[i])
				continue;
			MolAtom a = mol.getAtom(i);
			if (style == 3) {
				g.setStroke(s);
				// Half-bonds towards neighbors at the same or smaller z go before the sphere,
				// which hides their inner end; the other half comes from the other atom.
				for (int j=0; j<a.getBondCount(); j++) {
					MolAtom nb = a.getBond(j).getOtherAtom(a);
					int in = mol.indexOf(nb);
					if (in < 0 || !visible[in] || pz[in] > pz[i])
						continue;
					double mx = (px[i]+px[in])/2, my = (py[i]+py[in])/2;
					g.setColor(shade(atomColor3D(a, d), 0.85));
					g.draw(new Line2D.Double(px[i], py[i], mx, my));
				}
			}
			// Spacefill uses the van der Waals radius, atomic numbers past the table taking the
			// last entry; ball and stick uses 0.7 ball radius, 0.5 for hydrogen.
			double r = style == 4 ? VDW[Math.min(a.getAtno(), VDW.length-1)]*scale
				: common.getBallRadius()*scale*(a.getAtno() == 1 ? 0.5 : 0.7);
			Color c = atomColor3D(a, d);
			// Highlight up and left of center, fading from the lightened to the darkened color
			// over 1.3 r.
			g.setPaint(new java.awt.RadialGradientPaint(
				new Point2D.Double(px[i]-r/3, py[i]-r/3), (float)Math.max(1, r*1.3),
				new float[] {0f, 1f}, new Color[] {shade(c, 1.6), shade(c, 0.5)}));
			g.fill(new Ellipse2D.Double(px[i]-r, py[i]-r, 2*r, 2*r));
			if (style == 3) {
				g.setStroke(s);
				for (int j=0; j<a.getBondCount(); j++) {
					MolAtom nb = a.getBond(j).getOtherAtom(a);
					int in = mol.indexOf(nb);
					// Half-bonds towards neighbors with larger z are drawn over the sphere.
					if (in < 0 || !visible[in] || pz[in] <= pz[i])
						continue;
					double mx = (px[i]+px[in])/2, my = (py[i]+py[in])/2;
					g.setColor(shade(c, 0.85));
					g.draw(new Line2D.Double(px[i], py[i], mx, my));
				}
			}
		}
	}

	private Color atomColor3D(MolAtom a, int d)
	{
		Color c = atomColor(a, d);
		// In any non-mono scheme carbon turns mid-gray unless set coloring is on, and hydrogen
		// always turns light gray, even over a set color.
		if (((d & 0xc0) >> 6) != 0 && a.getAtno() == 6 && (d & 0x100) == 0)
			c = new Color(0x909090);
		if (a.getAtno() == 1 && ((d & 0xc0) >> 6) != 0)
			c = new Color(0xe0e0e0);
		return c;
	}

	private static Color shade(Color c, double f)
	{
		// Above 1 blends toward white by f - 1, otherwise scales toward black: red 200 gives 233
		// at 1.6 and 100 at 0.5.
		if (f > 1) {
			double t = f-1;
			return new Color((int)(c.getRed()+(255-c.getRed())*t), (int)(c.getGreen()+(255-c.getGreen())*t),
							 (int)(c.getBlue()+(255-c.getBlue())*t));
		}
		return new Color((int)(c.getRed()*f), (int)(c.getGreen()*f), (int)(c.getBlue()*f));
	}
}
