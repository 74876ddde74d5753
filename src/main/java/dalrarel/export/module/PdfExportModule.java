/*
 * Export module for PDF output that builds the writer's page setup from options. Its option
 * handler first records the margin unit named in a resource bundle, then adds a text mode enum,
 * paper and orientation enums grouped with four margin fields, and a tiling flag. Before each run,
 * mainrun pushes the tiling flag and text mode into the PdfExporter, converts the paper size and
 * margins to points to build a PageFormat, and then hands off to the shared export flow. A nested
 * Unit type converts between inches, centimeters and points.
 */
package dalrarel.export.module;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ResourceBundle;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

import dalrarel.lib.option.OptionItem;
import dalrarel.lib.option.OptionHandler;
import dalrarel.lib.option.OptionGroup;
import dalrarel.graph.io.GraphFormat;
import vector.export.format.PdfExporter;

public class PdfExportModule extends AbstractExportModule {
  public static final String MODULE_KEY = "PDF_OUTPUT";

  protected static final String FORMAT_PDF_KEY = "PDF";
  protected static final String TEXT_RENDERING_POLICY_KEY = "TEXT_RENDERING_POLICY";

  protected static final String PAGE_KEY = "PAGE";
  protected static final String PAPER_KEY = "PAPER";
  protected static final String ORIENTATION_KEY = "ORIENTATION";
  protected static final String MARGINS_KEY = "MARGINS";
  protected static final String MARGIN_TOP_KEY = "MARGIN_TOP";
  protected static final String MARGIN_LEFT_KEY = "MARGIN_LEFT";
  protected static final String MARGIN_BOTTOM_KEY = "MARGIN_BOTTOM";
  protected static final String MARGIN_RIGHT_KEY = "MARGIN_RIGHT";
  protected static final String PORTRAIT_KEY = "PORTRAIT";
  protected static final String LANDSCAPE_KEY = "LANDSCAPE";

  protected static final String PLAIN_TEXT_KEY = "PLAIN_TEXT";
  protected static final String PLAIN_TEXT_EMBEDDED_FONTS_KEY = "PLAIN_TEXT_WITH_EMBEDDED_FONTS";
  protected static final String VECTORIZED_TEXT_KEY = "VECTORIZED_TEXT";

  protected static final String UNIT_KEY = "yext.export.module.PDFOutputModule.UNIT";

  /**
   * The bundle is named after the runtime class, so a subclass looks up its own bundle;
   * createOptionHandler reads the margin unit name from it.
   */
  private final ResourceBundle resources = ResourceBundle.getBundle(getClass().getName());

  public PdfExportModule() {
    super(MODULE_KEY);
  }

  protected void addPageOptions(OptionHandler p) {
    // Index 4 of this list is ISO_A4, which is the default chosen for PAPER_KEY below.
    MediaSizeName[] mediaSizes = {MediaSizeName.ISO_A0, MediaSizeName.ISO_A1, MediaSizeName.ISO_A2,
                                  MediaSizeName.ISO_A3, MediaSizeName.ISO_A4, MediaSizeName.ISO_A5,
                                  MediaSizeName.ISO_A6, MediaSizeName.NA_LETTER};
    String[] orientations = {PORTRAIT_KEY, LANDSCAPE_KEY};

    // The order of vals must match textModes in mainrun, which is indexed by this key's enum index.
    String[] vals = new String[]{PLAIN_TEXT_KEY, PLAIN_TEXT_EMBEDDED_FONTS_KEY, VECTORIZED_TEXT_KEY};
    p.addEnum(TEXT_RENDERING_POLICY_KEY, vals, 2);

    OptionGroup pageOptionGroup = new OptionGroup();
    pageOptionGroup.setAttribute("OptionGroup.title", PAGE_KEY);

    pageOptionGroup.addItem(p.addEnum(PAPER_KEY, mediaSizes, 4));
    // Default index 0 selects PORTRAIT.
    pageOptionGroup.addItem(p.addEnum(ORIENTATION_KEY, orientations, 0));

    // This attribute is set in createOptionHandler before addPageOptions is called, so that order
    // has to be kept.
    Unit unit = (Unit) p.getAttribute(UNIT_KEY);
    // Four inches expressed in the margin unit and rounded: 4 for inches, and 10.16 rounded to 10
    // for centimeters.
    double defaultMargin = Math.rint(unit.fromInches(4));

    OptionGroup marginOptionGroup = new OptionGroup();
    marginOptionGroup.setAttribute("OptionGroup.title", MARGINS_KEY);

    OptionItem item = p.addDouble(MARGIN_TOP_KEY, 0.0d, 0.0d, defaultMargin);
    pageOptionGroup.addItem(item);
    marginOptionGroup.addItem(item);
    item = p.addDouble(MARGIN_LEFT_KEY, 0.0d, 0.0d, defaultMargin);
    pageOptionGroup.addItem(item);
    marginOptionGroup.addItem(item);
    item = p.addDouble(MARGIN_BOTTOM_KEY, 0.0d, 0.0d, defaultMargin);
    pageOptionGroup.addItem(item);
    marginOptionGroup.addItem(item);
    item = p.addDouble(MARGIN_RIGHT_KEY, 0.0d, 0.0d, defaultMargin);
    pageOptionGroup.addItem(item);
    marginOptionGroup.addItem(item);
  }

  protected void addTilingOptions(OptionHandler p) {
    // mainrun reads this key back with getBool, so both spellings must stay identical.
    p.addBool("TILING_ACTIVE", false);
  }

  protected GraphFormat createWriter() {
    return new PdfExporter();
  }

  protected OptionHandler createOptionHandler() {
    OptionHandler p = super.createOptionHandler();

    // Must come before addPageOptions, which reads this unit back to size the margin options.
    p.setAttribute(UNIT_KEY, Unit.forName(resources.getString(MODULE_KEY + ".PDF.MARGIN_UNIT")));

    p.useSection(FORMAT_PDF_KEY);
    addPageOptions(p);

    p.useSection("TILING");
    addTilingOptions(p);

    return p;
  }

  protected void mainrun() {
    byte[] textModes = {0, 1, 2};

    OptionHandler p = getOptionHandler();

    PdfExporter format = (PdfExporter) getIoHandler();
    format.setMultiPage(p.getBool("TILING_ACTIVE"));
    // The index of this key's value indexes textModes and must stay within 0..2, matching the
    // three entries in addPageOptions.
    format.setTextMode(textModes[p.getEnumIndex(TEXT_RENDERING_POLICY_KEY)]);

    // The cast shows the PAPER_KEY value is the chosen MediaSizeName itself, whose physical size
    // is then looked up.
    MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName) p.get(PAPER_KEY));
    PageFormat pf = new PageFormat();

    double w;
    double h;

    // getSize in inches gives width then height; for ISO_A4, about 8.27 by 11.69 inches, which
    // become about 595 by 842 points.
    float[] imageableSize_ = mediaSize.getSize(MediaSize.INCH);
    w = convertToPoints(Unit.inches, imageableSize_[0]);
    h = convertToPoints(Unit.inches, imageableSize_[1]);

    Paper pp = new Paper();
    pp.setSize(w, h);
    pp.setImageableArea(0, 0, w, h);

    // Compute the margins.
    Unit unit = (Unit) p.getAttribute(UNIT_KEY);

    double left = convertToPoints(unit, p.getDouble(MARGIN_LEFT_KEY));
    double top = convertToPoints(unit, p.getDouble(MARGIN_TOP_KEY));
    double right = convertToPoints(unit, p.getDouble(MARGIN_RIGHT_KEY));
    double bottom = convertToPoints(unit, p.getDouble(MARGIN_BOTTOM_KEY));
    // Shrinks the imageable area by the margins; on A4 with one-inch left and right margins, 72
    // points each, the width is about 595 - 144 = 451 points.
    pp.setImageableArea(left, top, pp.getWidth() - left - right, pp.getHeight() - top - bottom);

    pf.setPaper(pp);

    // Any orientation value other than LANDSCAPE falls to portrait.
    if (LANDSCAPE_KEY.equals(p.get(ORIENTATION_KEY))) {
      pf.setOrientation(PageFormat.LANDSCAPE);
    } else {
      pf.setOrientation(PageFormat.PORTRAIT);
    }
    // All writer settings are applied before super.mainrun starts the shared export.
    format.setPageFormat(pf);

    super.mainrun();
  }

  private static double convertToPoints(final Unit unit, final double val) {
    return unit.toPoints(val);
  }

  /**
   * Conversion helper with two shared instances, inches and centimeters; margins are entered in
   * one of them and always converted to points.
   */
  private abstract static class Unit {
    /** The unit that represents inches: 1 inch == 72 points. */
    static final Unit inches = new InchUnit();

    /**
     * The unit that represents centimeters: 1 cm == 10 mm
     * == 72 points / 2.54 cm == 1 inch / 2.54 cm.
     */
    static final Unit centimeters = new CentimeterUnit();

    /**
     * Returns the unit that corresponds to the specified name;
     * any name other than "CM" yields inches.
     */
    static Unit forName(final String name) {
      Unit un;
      // The match ignores case, so "cm" and "Cm" also select centimeters.
      if ("CM".equalsIgnoreCase(name)) {
        un = centimeters;
      } else {
        un = inches;
      }
      return un;
    }

    /** Converts a value given in inches to this unit. */
    abstract double fromInches(double v);
  
    /** Converts a value given in this unit to points. */
    abstract double toPoints(double v);

    private static final class InchUnit extends Unit {
      private InchUnit() {
      }

      /**
       * Inches are the base unit, so no conversion is needed.
       */
      double fromInches(final double v) {
        return v;
      }

      double toPoints(final double v) {
        // One inch is 72 points, so a 0.5 inch margin becomes 36 points.
        return 72 * v;
      }
    }

    private static final class CentimeterUnit extends Unit {
      private CentimeterUnit() {
      }

      double fromInches(final double v) {
        // Four inches give 4 * 2.54 = 10.16 centimeters.
        return v * 2.54;
      }

      double toPoints(final double v) {
        // 2.54 centimeters make 72 points, so 1 cm gives about 28.35 points.
        return 72 * v / 2.54;
      }
    }
  }  
}
