/*
 * Export module under the SWF_OUTPUT name that adds nothing to the shared export flow beyond
 * supplying an SwfExporter.
 */
package dalrarel.export.module;

import dalrarel.graph.io.GraphFormat;
import vector.export.format.SwfExporter;

public class SwfExportModule extends AbstractExportModule {
  public static final String SWF_OUTPUT_KEY = "SWF_OUTPUT";

  public SwfExportModule() {
    super(SWF_OUTPUT_KEY);
  }

  protected GraphFormat createWriter() {
    return new SwfExporter();
  }
}
