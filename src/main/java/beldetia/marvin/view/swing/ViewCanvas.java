/*
 * Draws one slot of the viewer grid and turns mouse input on it into changes to the cell it shows.
 * The slot stores only its position; the cell index is recomputed from the panel's first visible
 * cell on each use, so scrolling changes what the slot shows without rebuilding it. Zoom, rotation
 * and shift live in the panel's Cell object: drags change them there, and the next paint reads
 * them back.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * One cell of the viewer: draws the molecule of the cell shown in it, with its label, and turns
 * mouse drags into zooming and rotation according to the navigation mode.
 */
public class ViewCanvas extends JComponent implements CallbackIface
{
	private static final long serialVersionUID = 1L;

	private final ViewPanel viewPanel;
	/** Position in the visible grid. */
	private final int position;
	private final MolPainter painter;
	/**
	 * Mouse position of the last press or drag; each drag step is the difference from it, not from
	 * the press point.
	 */
	private int lastX, lastY;
	/**
	 * The cell's shift at the moment of the press, put back by the "setTransform" verb.
	 */
	private int savedDx, savedDy;

	ViewCanvas(ViewPanel vp, int position)
	{
		this.viewPanel = vp;
		this.position = position;
		// Each slot has its own painter built on the panel's shared painter settings.
		this.painter = new MolPainter(vp.painterCommon);
		setOpaque(true);
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				lastX = e.getX();
				lastY = e.getY();
				ViewPanel.Cell c = viewPanel.getCell(getIndex());
				if (c != null) {
					savedDx = c.dx;
					savedDy = c.dy;
				}
				MolPanel.requestFocusInWindow(viewPanel);
				// The popup check runs on both press and release, since either one may be the
				// popup trigger depending on the platform; slots past the last cell cannot be
				// selected.
				if (e.isPopupTrigger())
					viewPanel.showPopup(ViewCanvas.this, e.getX(), e.getY());
				else if (getIndex() < viewPanel.getMolCount()) {
					viewPanel.setSelectedIndex(getIndex());
					if (e.getClickCount() == 2)
						viewPanel.cellDoubleClicked(getIndex());
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
					viewPanel.showPopup(ViewCanvas.this, e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e)
			{
				ViewCanvas.this.mouseDragged(e);
			}

			public void mouseWheelMoved(MouseWheelEvent e)
			{
				// One wheel notch zooms by 1.1; rolling up gives a negative rotation, so -1
				// becomes a factor of 1.1 (zoom in) and +1 about 0.91.
				zoom(Math.pow(1.1, -e.getPreciseWheelRotation()));
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		addMouseWheelListener(ma);
	}

	/**
	 * @return the index of the cell shown
	 */
	public int getIndex()
	{
		return viewPanel.getFirstVisibleCell()+position;
	}

	public MDocument getDocument()
	{
		return viewPanel.getDocument(getIndex());
	}

	public MolPainter getPainter()
	{
		return painter;
	}

	private void zoom(double f)
	{
		ViewPanel.Cell c = viewPanel.getCell(getIndex());
		// A scale of 0 or below means the cell has not been fitted yet (its first paint sets the
		// scale), so there is nothing to multiply.
		if (c == null || c.scale <= 0)
			return;
		// The scale stays between 1 and 400; for example 300 times 1.5 gives 450, which is stored
		// as 400.
		c.scale = Math.max(1, Math.min(400, c.scale*f));
		repaint();
	}

	/**
	 * Zooms, rotates or moves the molecule according to the navigation mode; Shift rotates in the
	 * plane, Ctrl zooms.
	 */
	public void mouseDragged(MouseEvent e)
	{
		if (!SwingUtilities.isLeftMouseButton(e))
			return;
		int dx = e.getX()-lastX, dy = e.getY()-lastY;
		lastX = e.getX();
		lastY = e.getY();
		ViewPanel.Cell c = viewPanel.getCell(getIndex());
		if (c == null)
			return;
		String mode = viewPanel.getNavmode();
		// Ctrl forces zooming and wins over Shift, which forces in-plane rotation.
		if (e.isControlDown())
			mode = "zoom";
		else if (e.isShiftDown())
			mode = "rotZ";
		CTransform3D r = new CTransform3D();
		if (mode.equals("zoom")) {
			// Each pixel of upward motion multiplies the scale by 1.01; 10 pixels up gives about
			// 1.105.
			zoom(Math.pow(1.01, -dy));
			return;
		} else if (mode.equals("rotZ") || mode.equals("zoomrotZ")) {
			// One degree of rotation about the z axis for each pixel of horizontal motion.
			r.setRotationZ(-dx*Math.PI/180);
			if (mode.equals("zoomrotZ"))
				zoom(Math.pow(1.01, -dy));
		} else if (mode.equals("rot3d") || mode.equals("zoomrot")) {
			// In rot3d the axis (dy, dx, 0) is perpendicular to the drag and the angle is the drag
			// length in degrees, so dx 3, dy 4 turns 5 degrees; zoomrot turns about the y axis and
			// zooms with vertical motion.
			if (mode.equals("zoomrot")) {
				r.setRotation(0, 1, 0, dx*Math.PI/180);
				zoom(Math.pow(1.01, -dy));
			} else if (dx*dx+dy*dy > 0)
				r.setRotation(dy, dx, 0, Math.sqrt(dx*dx+dy*dy)*Math.PI/180);
		} else {
			// Any other mode, such as translate, shifts the drawing by the drag.
			c.dx += dx;
			c.dy += dy;
			repaint();
			return;
		}
		// The step is combined with the cell's accumulated rotation and stored back, so successive
		// drags add up.
		r.mul(c.rotation);
		c.rotation.set(r);
		repaint();
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(viewPanel.getCellWidth(), viewPanel.getCellHeight());
	}

	protected void paintComponent(Graphics g0)
	{
		// Works on a copy of the graphics context, so the translation, font and colour set here
		// stay local; the copy is disposed in finally.
		Graphics2D g = (Graphics2D)g0.create();
		try {
			Dimension d = getSize();
			int index = getIndex();
			// The selection frame appears only when the grid holds more than one cell.
			boolean sel = index == viewPanel.getSelectedIndex() && viewPanel.getMolCount() > 1;
			g.setColor(viewPanel.getMolbg());
			g.fillRect(0, 0, d.width, d.height);
			ViewPanel.Cell c = viewPanel.getCell(index);
			if (c == null || c.doc == null)
				return;
			int lh = 0;
			FontMetrics fm = g.getFontMetrics(viewPanel.getSmallFont());
			// A label takes its font height plus 2 pixels from the bottom of the molecule's area.
			if (c.label != null)
				lh = fm.getHeight()+2;
			Molecule mol = c.doc.getPrimaryMolecule();
			painter.setScreen(new Dimension(d.width, d.height-lh));
			painter.setRTransform(c.rotation);
			painter.setCentralized(true);
			// On the first paint the molecule is fitted and the resulting scale is saved in the
			// cell, so later zooming starts from it.
			if (c.scale <= 0) {
				painter.setBoundsFor(mol, true);
				c.scale = painter.getScale();
			} else
				painter.setBoundsFor(mol, false);
			painter.setScale(c.scale);
			// The shift applies to the molecule only and is undone before the label is drawn.
			g.translate(c.dx, c.dy);
			painter.paintDocument(g, c.doc, null);
			g.translate(-c.dx, -c.dy);
			if (c.label != null) {
				g.setFont(viewPanel.getSmallFont());
				Color bg = viewPanel.getMolbg();
				// A colour sum below 384 (an average under 128) counts as dark and gets white
				// text: black (0) gives white, white (765) gives black.
				g.setColor(bg.getRed()+bg.getGreen()+bg.getBlue() < 384 ? Color.white : Color.black);
				int w = fm.stringWidth(c.label);
				// Centred, but kept at least 2 pixels from the left edge when the label is wider
				// than the cell.
				g.drawString(c.label, Math.max(2, (d.width-w)/2), d.height-fm.getDescent()-1);
			}
			if (sel) {
				g.setColor(Color.blue);
				g.drawRect(0, 0, d.width-1, d.height-1);
			}
		} finally {
			g.dispose();
		}
	}

	/**
	 * Verbs: "canbeDnDdrag" (non-null if the cell has a molecule to drag), "getSavedTransform" (the
	 * cell's rotation), "setTransform" (a CTransform3D), "getIndex".
	 */
	public Object callback(String verb, Object arg)
	{
		// getSavedTransform hands out a copy, so callers cannot change the cell's rotation through
		// it.
		ViewPanel.Cell c = viewPanel.getCell(getIndex());
		if (verb.equals("canbeDnDdrag")) // in the translate mode, dragging moves the molecule out
			return c != null && c.doc != null && "translate".equals(viewPanel.getNavmode()) ? Boolean.TRUE : null;
		else if (verb.equals("getSavedTransform"))
			return c != null ? new CTransform3D(c.rotation) : null;
		else if (verb.equals("setTransform")) {
			// Also restores the shift saved at the press, undoing any shift made during the drag.
			if (c != null) {
				c.rotation.set((CTransform3D)arg);
				c.dx = savedDx;
				c.dy = savedDy;
			}
			repaint();
		} else if (verb.equals("getIndex"))
			return Integer.valueOf(getIndex());
		return null;
	}
}
