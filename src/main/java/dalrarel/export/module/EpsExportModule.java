package dalrarel.export.module;

import dalrarel.d.f.pd;
import dalrarel.d.i.g;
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

  protected void addTextRenderingOptions(pd p) {
    String[] vals = new String[]{PLAIN_TEXT_KEY, PLAIN_TEXT_EMBEDDED_FONTS_KEY, VECTORIZED_TEXT_KEY};
    // Index 2 of vals is VECTORIZED_TEXT_KEY. The order must match textModes in mainrun.
    p.b(TEXT_RENDERING_POLICY_KEY, vals, 2);
  }

  protected g d() {
    return new EpsExporter();
  }

  protected pd createOptionHandler() {
    pd p = super.createOptionHandler();

    p.w(EPS_KEY);
    addTextRenderingOptions(p);

    return p;
  }

  protected void mainrun() {
    byte[] textModes = {0, 1, 2};

    pd p = getOptionHandler();

    EpsExporter format = (EpsExporter) e();
    // The value of p.s for this key indexes textModes, so it must stay within 0..2.
    format.setTextMode(textModes[p.s(TEXT_RENDERING_POLICY_KEY)]);

    super.mainrun();
  }
}
