/*
 * Export module under the EMF_OUTPUT name that adds nothing to the shared export flow beyond
 * supplying an EmfExporter.
 */
package dalrarel.export.module;

import dalrarel.graph.io.GraphFormat;
import vector.export.format.EmfExporter;

public class EmfExportModule extends AbstractExportModule {
  public static final String EMF_OUTPUT_KEY = "EMF_OUTPUT";

  public EmfExportModule() {
    super(EMF_OUTPUT_KEY);
  }

  protected GraphFormat createWriter() {
    return new EmfExporter();
  }
}
