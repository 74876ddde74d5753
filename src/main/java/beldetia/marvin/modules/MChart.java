/*
 * Wraps a LineChart behind a string-dispatched command interface: modfunc receives an Object array
 * whose first element names a command and whose second carries its argument, then configures the
 * chart or returns stored state. Calls depend on order: setSampleLabels fixes the decimal
 * precision that a later setSampleValues applies per series, and setSeriesColors only affects
 * setSampleValues or setLegendImages calls made after it. setRange merges with values already in
 * the chart, so it belongs after the data is loaded. Legend molecules are rendered to JPEG images
 * that shrink as their count grows.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import com.objectplanet.chart.ChartSample;
import com.objectplanet.chart.LineChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;

/**
 * This module draws a line chart.
 *
 */
public class MChart extends MarvinModule
{
  /**
   * Default palette; series beyond its length reuse colors by index modulo the array length.
   */
  private static Color[] SERIES_COLORS = { new Color(255, 102, 0), new Color(80, 160, 124), new Color(80, 100, 155),
      new Color(168, 24, 42), new Color(135, 42, 130), new Color(248, 28, 244), new Color(144, 118, 200),
      new Color(168, 86, 26), new Color(72, 214, 184), new Color(100, 100, 100), };
  /**
   * Per-instance palette, replaced wholesale by setSeriesColors.
   */
  private Color[] colors = SERIES_COLORS;
  /**
   * Smallest value span setRange accepts before widening the axis.
   */
  private static double EPSILON = 0.01;

  private static Font LEGEND_FONT = new Font("Arial", Font.BOLD, 24);
  private static Font SMALL_LEGEND_FONT = new Font("Arial", Font.BOLD, 14); // when legend contains texts
  private static Color BG_COLOR = new Color(164, 174, 204);
  private static int IMG_SIZE = 100;

  private LineChart chart = null;
  private int precision = 2;

  private Molecule[] legendMols = null;
  private String[] legendTexts = null;

  /**
   * Integer division, e.g. n=10 gives 500/10-3 = 47, n=5 gives 100, and any n above 50 gives 10.
   */
  private static int calcImageSize(int n) {
    if (n <= 5) {
      return IMG_SIZE;
    } else if (n <= 50) {
      return 500 / n - 3;
    } else {
      return 10;
    }
  }

  public MChart() {
    chart = new LineChart();
    chart.setValueLabelStyle(3);
    chart.setSampleDecimalCount(2);
    chart.setRangeDecimalCount(1);
    chart.setSampleLabelsOn(true);
    chart.setSampleLabelStyle(4);
    chart.setAutomaticRepaintOn(true);
    chart.setAutoLabelSpacingOn(true);

    chart.setBackground(BG_COLOR);

    chart.setTitleOn(true);

    // Large legend font by default; setLegendLabels switches to the small one.
    chart.setFont("legendFont", LEGEND_FONT);

    chart.setSeriesLabelStyle(3);
    chart.setLegendPosition(0);
    chart.setFloatingOnLegendOn(true);

    chart.setSampleHighlightOn(true);
  }

  @Override
  public Object modfunc(Object p) {
    Object[] params = (Object[])p;

    String methodName = (String)params[0];
    // A one-element array yields a null argument.
    Object param = params.length > 1 ? params[1] : null;

    if (methodName.equalsIgnoreCase("setTitle")) {
      chart.setTitle((String)param);
    } else if (methodName.equalsIgnoreCase("setSampleLabels")) {
      String[] labels = (String[])param;
      int length = labels.length;
      // Sample count is fixed to the label count, and all samples are made visible.
      chart.setSampleCount(length);
      chart.setVisibleSamples(0, length);
      for (int i = 0; i < length; i++) {
        chart.appendSampleLabel(stripEndingZeros(labels[i]), true);
      }

      chart.setLabel("SampleAxisLabel", "pH");

      // Stored precision is reused both for axis decimals here and for each series in
      // setSampleValues.
      precision = getDecimalCount(labels);
      chart.setRangeDecimalCount(precision);
    } else if (methodName.equalsIgnoreCase("setSampleValues")) {
      double[][] values = (double[][])param;
      int s = values.length;
      chart.setSeriesCount(s);

      chart.setSampleColors(colors);
      for (int se = 0; se < s; se++) {
        double[] ds = values[se];

        chart.setSampleDecimalCount(se, precision);
        // Modulo keeps the index in bounds when there are more series than colors.
        chart.setSeriesLabelColor(se, colors[se % colors.length]);
        chart.setLineWidth(se, 2);
        // Each row of the array becomes one series, appended sample by sample.
        for (int i = 0; i < ds.length; i++) {
          chart.appendSampleValue(se, ds[i], true);
        }
        chart.setSampleHighlightStyle(se, 7, 8);

        chart.setValueLabelsOn(se, true);
      }
    } else if (methodName.equalsIgnoreCase("setLegendImages")) {
      legendMols = (Molecule[])param;

      int s = legendMols.length;
      int size = calcImageSize(s);

      for (int i = 0; i < s; i++) {
        Molecule mol = legendMols[i];

        // A null molecule gets no image but still receives its numbered label below.
        if (mol != null) {
          byte[] jpg = mol.toBinFormat("jpeg:w" + size);
          ImageIcon icon = new ImageIcon(jpg);
          // The index string is the key that links the added image to that series' legend entry.
          chart.addImage(i + "", icon.getImage());
          chart.setLegendImage(i, i + "");
        }

        chart.setSeriesLabel(i, (i + 1) + "");
        chart.setSeriesLabelColor(i, colors[i % colors.length]);
      }
      chart.setLegendOn(true);
      chart.setSeriesLabelsOn(true);
    } else if (methodName.equalsIgnoreCase("setLegendTexts")) {
      legendTexts = (String[])param;
    } else if (methodName.equalsIgnoreCase("setLegendLabels")) {
      String[] legendLabels = (String[])param;
      chart.setSeriesLabels(legendLabels);

      chart.setFont("legendFont", SMALL_LEGEND_FONT);
      chart.setLegendPosition(3);
      chart.setLegendOn(true);
      chart.setSeriesLabelsOn(true);
    } else if (methodName.equalsIgnoreCase("setSampleHighlightOn")) {
      Boolean b = (Boolean)param;
      chart.setSampleHighlightOn(b);
    } else if (methodName.equalsIgnoreCase("setSeriesColors")) {
      colors = (Color[])param;
    } else if (methodName.equalsIgnoreCase("setRange")) {
      // Widens the requested bounds so they never exclude the chart's own min and max values.
      double minVal = Math.min(chart.getMinValue(-1), ((double[])param)[0]);
      double maxVal = Math.max(chart.getMaxValue(-1), ((double[])param)[1]);
      // Example: min=max=3.5 floors/ceils to 3..4; min=max=3.0 gives 3..3, which is widened to
      // 2..4.
      if (maxVal - minVal < EPSILON) {
        double min = Math.floor(minVal);
        double max = Math.ceil(maxVal);
        if (max - min < EPSILON) {
          min -= 1.0;
          max += 1.0;
        }

        minVal = min;
        maxVal = max;
      }

      // Both the full and the current range are set so the displayed axis matches immediately.
      chart.setLowerRange(0, minVal);
      chart.setRange(0, maxVal);

      chart.setCurrentLowerRange(0, minVal);
      chart.setCurrentRange(0, maxVal);
    } else if (methodName.equalsIgnoreCase("setRangeDecimalCount")) {
      chart.setRangeDecimalCount(((Integer)param).intValue());
    } else if (methodName.equalsIgnoreCase("addItemListener")) {
      chart.addItemListener((ItemListener)param);
    } else if (methodName.equalsIgnoreCase("removeItemListener")) {
      chart.removeItemListener((ItemListener)param);
    } else if (methodName.equalsIgnoreCase("getSeries")) {
      // Maps a chart sample, such as one from an item event, to its series index.
      return new Integer(((ChartSample)param).getSeries());
    } else if (methodName.equalsIgnoreCase("getLegendMols")) {
      return legendMols;
    } else if (methodName.equalsIgnoreCase("getLegendTexts")) {
      return legendTexts;
    } else if (methodName.equalsIgnoreCase("getChartComponent")) {
      return chart;
    } else if (methodName.equalsIgnoreCase("getChartImage")) {
      // Needs Integer width and height at positions 1 and 2; otherwise the cast or array access
      // throws.
      int width = ((Integer)params[1]).intValue();
      int height = ((Integer)params[2]).intValue();
      return chart.getImage(width, height);
    }
    // Setters and unknown commands return null.
    return null;
  }

  /**
   * Only the first label is tested as a number; if numeric, the result is the most digits after
   * the last '.' in any label, e.g. {"7","7.25","8.5"} gives 2. Empty or non-numeric input gives
   * 2.
   */
  private int getDecimalCount(String[] labels) {
    int result = 0;
    if (labels.length > 0) {
      String s = labels[0];
      try {
        Double.parseDouble(s);
      } catch (NumberFormatException e) {
        // no numeric values
        return 2;
      }

      for (int i = 0; i < labels.length; i++) {
        int ind = labels[i].lastIndexOf(".");
        if (ind >= 0) {
          int c = labels[i].length() - ind - 1;
          result = Math.max(c, result);
        }
      }
      return result;
    } else {
      return 2;
    }
  }

  /**
   * Reformats through Double, so "7.50" becomes "7.5" and "7" becomes "7.0"; text that does not
   * parse is returned unchanged.
   */
  private String stripEndingZeros(String s) {
    try {
      double d = Double.parseDouble(s);
      return d + "";
    } catch (NumberFormatException e) {
      return s;
    }
  }
}
