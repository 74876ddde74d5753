/*
 * Export module for EPS output that adds one text rendering choice to the shared export flow. Its
 * option handler gains an EPS section holding a three-entry enum, and before each run mainrun
 * turns the chosen enum index into a text mode byte on the EpsExporter, then hands off to the base
 * run.
 */
package dalrarel.export.module;

import dalrarel.lib.option.OptionHandler;
import dalrarel.graph.io.GraphFormat;
import vector.export.format.EpsExporter;

public class EpsExportModule extends AbstractExportModule {
  public static final String EPS_OUTPUT_KEY = "EPS_OUTPUT";

  protected static final String EPS_KEY = "EPS";
  protected static final String TEXT_RENDERING_POLICY_KEY = "TEXT_RENDERING_POLICY";
  protected static final String PLAIN_TEXT_KEY = "PLAIN_TEXT";
  protected static final String PLAIN_TEXT_EMBEDDED_FONTS_KEY = "PLAIN_TEXT_WITH_EMBEDDED_FONTS";
  protected static final String VECTORIZED_TEXT_KEY = "VECTORIZED_TEXT";

  public EpsExportModule() {
    super(EPS_OUTPUT_KEY);
  }

  protected void addTextRenderingOptions(OptionHandler p) {
    String[] vals = new String[]{PLAIN_TEXT_KEY, PLAIN_TEXT_EMBEDDED_FONTS_KEY, VECTORIZED_TEXT_KEY};
    // The default index 2 selects VECTORIZED_TEXT; the order of vals must match textModes in
    // mainrun.
    p.addEnum(TEXT_RENDERING_POLICY_KEY, vals, 2);
  }

  protected GraphFormat createWriter() {
    return new EpsExporter();
  }

  protected OptionHandler createOptionHandler() {
    OptionHandler p = super.createOptionHandler();

    p.useSection(EPS_KEY);
    addTextRenderingOptions(p);

    return p;
  }

  protected void mainrun() {
    // textModes maps enum index to mode one to one, so picking PLAIN_TEXT_WITH_EMBEDDED_FONTS,
    // index 1, sets text mode 1.
    byte[] textModes = {0, 1, 2};

    OptionHandler p = getOptionHandler();

    EpsExporter format = (EpsExporter) getIoHandler();
    // The index of this key's value indexes textModes, so it must stay within 0..2.
    format.setTextMode(textModes[p.getEnumIndex(TEXT_RENDERING_POLICY_KEY)]);

    super.mainrun();
  }
}
