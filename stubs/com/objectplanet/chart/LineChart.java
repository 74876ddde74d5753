/*
 * The chart is drawn with Java2D from its own series lists. In this stub the style setters, the
 * sample decimal counts, setVisibleSamples, setValueLabelsOn and setAutomaticRepaintOn have empty
 * bodies and change nothing, unlike EasyCharts, where they change what is drawn. All kept samples
 * are always drawn, so a scrolling window never takes effect. Setters such as setSampleLabelsOn or
 * setLegendOn call no repaint, so their change shows only at the next paint.
 */
package com.objectplanet.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Stand-in for the EasyCharts line chart (the library is not served): a Java2D line chart with
 * a title, sample labels on the x axis, a value range on the y axis, one line a series with
 * sample markers, and a legend of series labels and images. Clicking a sample reports it to the
 * item listeners as a {@link ChartSample}. Only the members its callers use are here; the style
 * numbers are taken and otherwise ignored.
 */
public class LineChart extends JComponent implements ItemSelectable
{
	private static final long serialVersionUID = 1L;

	private String title = null;
	private boolean titleOn = false;
	private int sampleCount = 0;
	private final List<String> sampleLabels = new ArrayList<String>();
	private boolean sampleLabelsOn = true;
	private final List<List<Double>> values = new ArrayList<List<Double>>();
	private Color[] sampleColors = {Color.blue};
	private final Map<Integer, Color> seriesLabelColors = new HashMap<Integer, Color>();
	private final Map<Integer, Integer> lineWidths = new HashMap<Integer, Integer>();
	private final Map<Integer, String> seriesLabels = new HashMap<Integer, String>();
	private final Map<String, Image> images = new HashMap<String, Image>();
	private final Map<Integer, String> legendImages = new HashMap<Integer, String>();
	private final Map<String, String> labels = new HashMap<String, String>();
	private final Map<String, Font> fonts = new HashMap<String, Font>();
	private boolean legendOn = false;
	private boolean seriesLabelsOn = false;
	private int legendPosition = 0;
	private boolean highlightOn = false;
	private int rangeDecimals = 1;
	private double lowerRange = 0, upperRange = 1;
	private final List<ItemListener> itemListeners = new ArrayList<ItemListener>();
	private double[][] points = new double[0][];

	public LineChart()
	{
		setPreferredSize(new Dimension(600, 400));
		setOpaque(true);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				click(e.getX(), e.getY());
			}
		});
	}

	public void setValueLabelStyle(int style) {}
	public void setSampleDecimalCount(int n) {}
	public void setSampleDecimalCount(int series, int n) {}
	public void setSampleLabelStyle(int style) {}
	public void setAutomaticRepaintOn(boolean b) {}
	public void setAutoLabelSpacingOn(boolean b) {}
	public void setSeriesLabelStyle(int style) {}
	public void setFloatingOnLegendOn(boolean b) {}
	public void setSampleHighlightStyle(int series, int style, int size) {}
	public void setValueLabelsOn(int series, boolean b) {}

	public void setRangeDecimalCount(int n)
	{
		rangeDecimals = n;
		repaint();
	}

	public void setSampleLabelsOn(boolean b)
	{
		sampleLabelsOn = b;
	}

	public void setTitleOn(boolean b)
	{
		titleOn = b;
	}

	public void setTitle(String s)
	{
		title = s;
		repaint();
	}

	/**
	 * @param key "legendFont", "titleFont" or "sampleLabelFont"
	 */
	public void setFont(String key, Font f)
	{
		fonts.put(key, f);
	}

	/**
	 * @param pos 0: right, 3: bottom
	 */
	public void setLegendPosition(int pos)
	{
		legendPosition = pos;
	}

	public void setSampleHighlightOn(boolean b)
	{
		highlightOn = b;
	}

	/**
	 * The number of samples kept: appending beyond it drops the first ones.
	 */
	public void setSampleCount(int n)
	{
		sampleCount = n;
	}

	public void setVisibleSamples(int start, int count) {}

	public void appendSampleLabel(String label, boolean repaint)
	{
		sampleLabels.add(label);
		while (sampleCount > 0 && sampleLabels.size() > sampleCount)
			sampleLabels.remove(0);
		if (repaint)
			repaint();
	}

	/**
	 * @param key "SampleAxisLabel" or "ValueAxisLabel"
	 */
	public void setLabel(String key, String text)
	{
		labels.put(key, text);
	}

	public void setSeriesCount(int n)
	{
		while (values.size() < n)
			values.add(new ArrayList<Double>());
		while (values.size() > n)
			values.remove(values.size()-1);
	}

	public void setSampleColors(Color[] colors)
	{
		sampleColors = colors;
	}

	public void setSeriesLabelColor(int series, Color c)
	{
		seriesLabelColors.put(series, c);
	}

	public void setLineWidth(int series, int w)
	{
		lineWidths.put(series, w);
	}

	public void appendSampleValue(int series, double v, boolean repaint)
	{
		List<Double> l = values.get(series);
		l.add(v);
		while (sampleCount > 0 && l.size() > sampleCount)
			l.remove(0);
		if (repaint)
			repaint();
	}

	public void addImage(String name, Image img)
	{
		images.put(name, img);
	}

	public void setLegendImage(int series, String name)
	{
		legendImages.put(series, name);
	}

	public void setSeriesLabel(int series, String label)
	{
		seriesLabels.put(series, label);
	}

	public void setSeriesLabels(String[] ls)
	{
		for (int i=0; i<ls.length; i++)
			seriesLabels.put(i, ls[i]);
	}

	public void setLegendOn(boolean b)
	{
		legendOn = b;
	}

	public void setSeriesLabelsOn(boolean b)
	{
		seriesLabelsOn = b;
	}

	/**
	 * @param series -1 for all series
	 */
	public double getMinValue(int series)
	{
		double m = Double.POSITIVE_INFINITY;
		for (int s=0; s<values.size(); s++)
			if (series < 0 || s == series)
				for (double v : values.get(s))
					m = Math.min(m, v);
		return m;
	}

	public double getMaxValue(int series)
	{
		double m = Double.NEGATIVE_INFINITY;
		for (int s=0; s<values.size(); s++)
			if (series < 0 || s == series)
				for (double v : values.get(s))
					m = Math.max(m, v);
		return m;
	}

	/**
	 * The axis argument is ignored in this stub, as it is in setRange, setCurrentLowerRange and
	 * setCurrentRange: every index sets the one value range used for drawing, whereas EasyCharts
	 * keeps a range for each range axis.
	 */
	public void setLowerRange(int axis, double v)
	{
		lowerRange = v;
	}

	public void setRange(int axis, double v)
	{
		upperRange = v;
	}

	public void setCurrentLowerRange(int axis, double v)
	{
		lowerRange = v;
		repaint();
	}

	public void setCurrentRange(int axis, double v)
	{
		upperRange = v;
		repaint();
	}

	public void addItemListener(ItemListener l)
	{
		itemListeners.add(l);
	}

	public void removeItemListener(ItemListener l)
	{
		itemListeners.remove(l);
	}

	public Object[] getSelectedObjects()
	{
		return null;
	}

	/**
	 * @return the chart drawn in an image of the given size
	 */
	public Image getImage(int width, int height)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		draw(g, width, height);
		g.dispose();
		return img;
	}

	protected void paintComponent(Graphics g)
	{
		draw((Graphics2D)g, getWidth(), getHeight());
	}

	private Color seriesColor(int s)
	{
		return sampleColors[s % sampleColors.length];
	}

	private void draw(Graphics2D g, int w, int h)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getBackground() != null ? getBackground() : Color.white);
		g.fillRect(0, 0, w, h);
		FontMetrics fm = g.getFontMetrics();
		int top = 10, left = 60, right = 20, bottom = 50;
		if (titleOn && title != null) {
			g.setColor(Color.black);
			g.drawString(title, (w-fm.stringWidth(title))/2, 10+fm.getAscent());
			top += fm.getHeight()+5;
		}
		int legendW = 0, legendH = 0;
		int n = values.size();
		Font lf = fonts.containsKey("legendFont") ? fonts.get("legendFont") : getFont();
		if (legendOn && lf != null) {
			FontMetrics lfm = g.getFontMetrics(lf);
			for (int s=0; s<n; s++) {
				String label = seriesLabelsOn && seriesLabels.containsKey(s) ? seriesLabels.get(s) : "";
				Image img = legendImages.containsKey(s) ? images.get(legendImages.get(s)) : null;
				legendW = Math.max(legendW, lfm.stringWidth(label)+(img != null ? img.getWidth(null)+4 : 0)+20);
				legendH += Math.max(lfm.getHeight(), img != null ? img.getHeight(null) : 0)+4;
			}
			if (legendPosition == 3)
				bottom += legendH;
			else
				right += legendW;
		}
		int pw = Math.max(10, w-left-right), ph = Math.max(10, h-top-bottom);
		g.setColor(Color.white);
		g.fillRect(left, top, pw, ph);
		g.setColor(Color.black);
		g.drawRect(left, top, pw, ph);
		double lo = lowerRange, hi = upperRange > lowerRange ? upperRange : lowerRange+1;
		for (int k=0; k<=5; k++) {
			double v = lo+(hi-lo)*k/5;
			int y = top+ph-(int)Math.round(ph*k/5.0);
			String s = String.format("%."+Math.max(0, rangeDecimals)+"f", v);
			g.setColor(Color.lightGray);
			g.drawLine(left, y, left+pw, y);
			g.setColor(Color.black);
			g.drawString(s, left-4-fm.stringWidth(s), y+fm.getAscent()/2);
		}
		int count = Math.max(sampleLabels.size(), sampleCount);
		for (List<Double> l : values)
			count = Math.max(count, l.size());
		double dx = count > 1 ? pw/(double)(count-1) : pw;
		if (sampleLabelsOn) {
			int step = Math.max(1, (int)Math.ceil(count/(pw/40.0)));
			for (int i=0; i<sampleLabels.size(); i+=step) {
				String s = sampleLabels.get(i);
				int x = left+(int)Math.round(i*dx);
				g.drawString(s, x-fm.stringWidth(s)/2, top+ph+fm.getAscent()+3);
			}
		}
		String axis = labels.get("SampleAxisLabel");
		if (axis != null)
			g.drawString(axis, left+(pw-fm.stringWidth(axis))/2, top+ph+2*fm.getHeight()+3);
		List<double[]> pts = new ArrayList<double[]>();
		for (int s=0; s<n; s++) {
			List<Double> l = values.get(s);
			Integer lw = lineWidths.get(s);
			g.setStroke(new BasicStroke(lw != null ? lw : 1));
			g.setColor(seriesColor(s));
			double px = 0, py = 0;
			for (int i=0; i<l.size(); i++) {
				double x = left+i*dx, y = top+ph-(l.get(i)-lo)/(hi-lo)*ph;
				if (i > 0)
					g.draw(new Line2D.Double(px, py, x, y));
				if (highlightOn)
					g.fill(new Ellipse2D.Double(x-3, y-3, 6, 6));
				pts.add(new double[] {x, y, s, i, l.get(i)});
				px = x;
				py = y;
			}
		}
		g.setStroke(new BasicStroke(1));
		points = pts.toArray(new double[pts.size()][]);
		if (legendOn && lf != null) {
			g.setFont(lf);
			FontMetrics lfm = g.getFontMetrics();
			int x = legendPosition == 3 ? left : left+pw+10;
			int y = legendPosition == 3 ? top+ph+2*fm.getHeight()+10 : top;
			for (int s=0; s<n; s++) {
				Image img = legendImages.containsKey(s) ? images.get(legendImages.get(s)) : null;
				int rowH = Math.max(lfm.getHeight(), img != null ? img.getHeight(null) : 0)+4;
				g.setColor(seriesColor(s));
				g.fillRect(x, y+rowH/2-4, 8, 8);
				int tx = x+14;
				if (img != null) {
					g.drawImage(img, tx, y, null);
					tx += img.getWidth(null)+4;
				}
				Color c = seriesLabelColors.get(s);
				g.setColor(c != null ? c : Color.black);
				if (seriesLabelsOn && seriesLabels.containsKey(s))
					g.drawString(seriesLabels.get(s), tx, y+(rowH+lfm.getAscent())/2-2);
				y += rowH;
			}
		}
	}

	private void click(int x, int y)
	{
		double[] best = null;
		double bd = 36;
		for (double[] p : points) {
			double d = (p[0]-x)*(p[0]-x)+(p[1]-y)*(p[1]-y);
			if (d < bd) {
				bd = d;
				best = p;
			}
		}
		if (best == null)
			return;
		ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
									new ChartSample((int)best[2], (int)best[3], best[4]), ItemEvent.SELECTED);
		for (ItemListener l : new ArrayList<ItemListener>(itemListeners))
			l.itemStateChanged(e);
	}
}
