package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The spreadsheet layout of a viewer panel: a row per record, the molecule in the first column
 * and a column per data field. Records of the panel's document storage are read in the
 * background (with the progress in a bar) while their rows are visible; records loaded into the
 * panel's cells are shown at once.
 */
public class ResizableTable extends JTable
{
	private static final long serialVersionUID = 1L;

	private final ViewPanel viewPanel;
	private final MDocStorage storage;
	private final RecordFetcher fetcher;
	private final Map filled = new HashMap();
	private final Set requested = new HashSet();
	private final Vector fields = new Vector();
	private int rowLimit = Integer.MAX_VALUE;
	private ActionListener molListener;

	private final AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount()
		{
			int n = storage.hasSource() ? storage.getSize() : viewPanel.getMolCount();
			return Math.min(n, rowLimit);
		}

		public int getColumnCount()
		{
			return 1+fields.size();
		}

		public String getColumnName(int col)
		{
			return col == 0 ? "Molecule" : (String)fields.elementAt(col-1);
		}

		public Class getColumnClass(int col)
		{
			return col == 0 ? MDocument.class : String.class;
		}

		public Object getValueAt(int row, int col)
		{
			MDocument doc = getDoc(row);
			Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
			if (col == 0 || m == null)
				return col == 0 ? doc : null;
			return m.getProperty((String)fields.elementAt(col-1));
		}
	};

	private final SpreadsheetCellFiller filler;

	/**
	 * @param vp the viewer panel whose records are shown
	 * @param bar shows the progress of reading a record, may be <code>null</code>
	 */
	public ResizableTable(ViewPanel vp, JProgressBar bar)
	{
		viewPanel = vp;
		storage = vp.getViewHandler().getStorage();
		fetcher = new RecordFetcher(storage);
		fetcher.setProgressBar(bar);
		fetcher.setErrorDisplay(vp.getErrorDisplay());
		filler = new SpreadsheetCellFiller(vp) {
			public void fillCellInViewApp(int row, MDocument doc, String s, int col)
			{
				super.fillCellInViewApp(row, doc, s, col);
				filled.put(Integer.valueOf(row), doc);
				if (!addFields(doc))
					model.fireTableRowsUpdated(row, row);
			}
		};
		setModel(model);
		setDefaultRenderer(MDocument.class, new MolRenderer());
		setDefaultRenderer(String.class, new TextCellRenderer(0));
		setRowHeight(120);
		if (!storage.hasSource()) {
			refresh();
			// molecules loaded into the cells later (File > Open, a drop) come in too
			molListener = new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					if ("molLoaded".equals(e.getActionCommand()))
						refresh();
				}
			};
		}
	}

	public void addNotify()
	{
		super.addNotify();
		if (molListener != null) {
			viewPanel.addActionListener(molListener);
			refresh();
		}
	}

	public void removeNotify()
	{
		if (molListener != null)
			viewPanel.removeActionListener(molListener);
		super.removeNotify();
	}

	private void refresh()
	{
		for (int i=0; i<viewPanel.getMolCount(); i++)
			addFields(viewPanel.getDocument(i));
		model.fireTableDataChanged();
	}

	/**
	 * Adds the record's data fields not seen before as columns.
	 *
	 * @return <code>true</code> if columns were added
	 */
	private boolean addFields(MDocument doc)
	{
		Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
		String[] keys = m != null ? m.getPropertyKeys() : new String[0];
		int n = fields.size();
		for (int i=0; i<keys.length; i++)
			if (!fields.contains(keys[i]))
				fields.addElement(keys[i]);
		if (fields.size() == n)
			return false;
		model.fireTableStructureChanged();
		getColumnModel().getColumn(0).setPreferredWidth(160);
		return true;
	}

	/**
	 * @return the record, or <code>null</code> while it is read in the background
	 */
	private MDocument getDoc(final int row)
	{
		if (!storage.hasSource())
			return viewPanel.getDocument(row);
		final Integer key = Integer.valueOf(row);
		if (filled.containsKey(key) || !requested.add(key))
			return (MDocument)filled.get(key);
		fetcher.enqueueFetching(this, model, row);
		fetcher.getThreadSerializer().enqueue(new Runnable() {
			public void run()
			{
				// canceled (the row left the view) or unavailable: asked again when shown
				if (!storage.isStored(row)) {
					EventQueue.invokeLater(new Runnable() {
						public void run()
						{
							requested.remove(key);
						}
					});
					return;
				}
				try {
					final MDocument doc = storage.getMainDoc(row, null);
					EventQueue.invokeLater(new Runnable() {
						public void run()
						{
							filler.fillCellInViewApp(row, doc, null, 0);
						}
					});
				} catch (IOException ex) {
					EventQueue.invokeLater(new Runnable() {
						public void run()
						{
							requested.remove(key);
						}
					});
				}
			}
		}, row, null);
		return null;
	}

	/**
	 * @return the first row in view
	 */
	public int getTopRow()
	{
		return Math.max(0, rowAtPoint(getVisibleRect().getLocation()));
	}

	/**
	 * @return the last row in view
	 */
	public int getBottomRow()
	{
		Rectangle r = getVisibleRect();
		int i = rowAtPoint(new Point(r.x, r.y+r.height-1));
		return i < 0 ? getRowCount()-1 : i;
	}

	/**
	 * Ends the table at a row (the records after it do not exist).
	 */
	public void setBottomRow(int row)
	{
		rowLimit = row+1;
		model.fireTableDataChanged();
	}

	/**
	 * Draws the molecule of a record.
	 */
	private class MolRenderer extends JComponent implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;
		private final MolPainter painter = new MolPainter(viewPanel.painterCommon);
		private MDocument doc;

		public Component getTableCellRendererComponent(JTable t, Object value, boolean sel,
			boolean focus, int row, int col)
		{
			doc = (MDocument)value;
			return this;
		}

		protected void paintComponent(Graphics g)
		{
			g.setColor(viewPanel.getMolbg());
			g.fillRect(0, 0, getWidth(), getHeight());
			if (doc == null || doc.getPrimaryMolecule() == null)
				return;
			painter.setScreen(new Dimension(getWidth(), getHeight()));
			painter.setCentralized(true);
			painter.setBoundsFor(doc.getPrimaryMolecule(), true);
			painter.paintDocument((Graphics2D)g, doc, null);
		}
	}
}
