/*
 * Base for modules that export the graph through a format writer: the option handler gets a
 * VIEWPORT section, and each run builds a fresh view from the writer, makes it current, runs the
 * inherited export, then drops that view and restores the previous one. Subclasses supply the
 * writer and may set it up before calling this mainrun.
 */
package dalrarel.export.module;

import dalrarel.lib.module.io.IoModule;
import dalrarel.lib.option.OptionHandler;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.graph.view.ExportablePage;
import vector.export.format.AbstractExporter;

public abstract class AbstractExportModule extends IoModule  {
  protected AbstractExportModule(String moduleName) {
    super(moduleName, "Example Module Authors", "");
    setMode((byte)0);
  }

  protected OptionHandler createOptionHandler() {
    final OptionHandler p = new OptionHandler(getModuleName());

    p.useSection("VIEWPORT");
    addViewportOptions(p);
    return p;
  }

  protected void mainrun() {
    // oldPage is made current again after super.mainrun, undoing the earlier setCurrentView(page).
    final AbstractExporter format = (AbstractExporter) getIoHandler();

    GraphReaderContext graph = getGraph2D();
    ExportablePage page = format.createView(graph);
    ExportablePage oldPage = getGraph2DView();

    graph.setCurrentView(page);

    setupExportView(page, oldPage);
    super.mainrun();
    // Removes whichever view is current after the export, which is page unless super.mainrun
    // switched it.
    graph.removeView(graph.getCurrentView());
    graph.setCurrentView(oldPage);
  }
}
