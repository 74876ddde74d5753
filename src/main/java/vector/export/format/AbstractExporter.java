package vector.export.format;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.freehep.graphics2d.AbstractVectorGraphics;

import dalrarel.graph.io.GraphFormat;
import dalrarel.graph.view.ExportablePage;
import dalrarel.graph.view.GraphReaderContext;

/**
 * A write-only format that paints the graph's current view (or a view fitted to the whole graph)
 * into vector graphics.
 */
public abstract class AbstractExporter extends GraphFormat {
  public String getDefaultExtension() {
    return getFormatName();
  }

  public boolean canRead() {
    return false;
  }

  public boolean canWrite() {
    return true;
  }

  public void read(GraphReaderContext graph, InputStream in) throws IOException {
    throw new UnsupportedOperationException("Read not supported");
  }

  /** A new view of the graph showing all of it. */
  public ExportablePage createView(GraphReaderContext graph) {
    ExportablePage page = new ExportablePage(graph);
    page.fitContent(10);
    return page;
  }

  public void write(GraphReaderContext graph, OutputStream out) throws IOException {
    ExportablePage page = graph.getCurrentView();
    if (page == null) {
      page = createView(graph);
    }
    exportPages(createGraphics(out, page.getSize()), page);
  }

  void exportPages(AbstractVectorGraphics bg, ExportablePage page) throws IOException {
    bg.startExport();
    page.paintContent(bg);
    bg.endExport();
  }

  abstract AbstractVectorGraphics createGraphics(OutputStream out, Dimension dim);
}
