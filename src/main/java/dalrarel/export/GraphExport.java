/*
 * A command-line converter in which main takes the input, the output and NAME=VALUE options, and
 * reports expected failures with exit code 1 and usage errors with exit code 2. convert builds a
 * graph with a folder helper and a view, then either reads GraphML directly or prepares a
 * stylesheet input module. It picks an export module from the output extension and applies the
 * options, then runs the stylesheet read, the post-processors and view fitting before writing. The
 * order matters, because options must reach the input module before it reads and the export module
 * before it writes.
 */
package dalrarel.export;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import dalrarel.export.module.EmfExportModule;
import dalrarel.export.module.EpsExportModule;
import dalrarel.export.module.PdfExportModule;
import dalrarel.export.module.SwfExportModule;
import dalrarel.graph.io.GraphFormat;
import dalrarel.graph.view.ExportablePage;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.graph.view.hierarchy.FolderHelper;
import dalrarel.graphml.format.GraphmlFormat;
import dalrarel.graphml.io.ZippedGraphmlFormat;
import dalrarel.graphml.postprocessor.PostProcessorGraphmlReader;
import dalrarel.graphml.xmlinput.XslInputModule;
import dalrarel.lib.module.io.IoModule;
import dalrarel.lib.option.OptionHandler;

/**
 * Converts a graph file: reads GraphML (.graphml), gzipped GraphML (.graphmlz) or any other XML
 * file through a stylesheet, runs the graph's post-processors and writes the format named by the
 * output file's extension (graphml, graphmlz, pdf, eps, emf, swf). Further arguments NAME=VALUE
 * set options of the input or export module, e.g. XSL_FILE=ANT2GRAPHML or TILING_ACTIVE=true.
 */
public final class GraphExport {
  private GraphExport() {
  }

  public static void main(String[] args) {
    // Both IN and OUT are required, and every argument after them is taken as an option.
    if (args.length < 2) {
      System.err.println("usage: GraphExport IN OUT [NAME=VALUE ...]\n"
          + "  IN:  .graphml, .graphmlz, or XML read through XSL_FILE=ANT2GRAPHML|OWL2GRAPHML|XMLTREE2GRAPHML"
          + " (default) or XSL_FILE=<CUSTOM> CUSTOM_FILE=file.xsl\n"
          + "  OUT: .graphml, .graphmlz, .pdf, .eps, .emf (needs a display) or .swf");
      System.exit(2);
    }
    List options = new ArrayList();
    for (int i = 2; i < args.length; i++) {
      options.add(args[i]);
    }
    try {
      convert(args[0], args[1], options);
    } catch (IOException | UncheckedIOException | IllegalArgumentException | IllegalStateException e) {
      // Only the message is printed; other exception types escape main with a stack trace.
      System.err.println("GraphExport: " + e.getMessage());
      System.exit(1);
    }
  }

  /** Reads IN into a new graph with folder support, then writes OUT. */
  public static GraphReaderContext convert(String in, String out, List options) throws IOException {
    GraphReaderContext graph = new GraphReaderContext();
    // Created for its effect on the graph; the reference is not kept here.
    new FolderHelper(graph);
    ExportablePage view = new ExportablePage(graph);
    graph.setCurrentView(view);

    // Locale.ROOT keeps the match independent of the default locale, so FILE.GRAPHML is read as
    // GraphML.
    String inName = in.toLowerCase(Locale.ROOT);
    XslInputModule xml = null;
    if (inName.endsWith(".graphmlz")) {
      read(new ZippedGraphmlFormat(), graph, in);
    } else if (inName.endsWith(".graphml")) {
      read(GraphmlFormat.createInstance(), graph, in);
    } else {
      // The stylesheet input is only configured here and read later, so an XSL_FILE option can
      // replace this default first.
      xml = new XslInputModule();
      xml.setXslFile("XMLTREE2GRAPHML");
      xml.setFileName(in);
    }

    // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, so an output
    // named "out" is rejected as ".out".
    String ext = out.substring(out.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    IoModule export = null;
    if ("pdf".equals(ext)) {
      export = new PdfExportModule();
    } else if ("eps".equals(ext)) {
      export = new EpsExportModule();
    } else if ("emf".equals(ext)) {
      export = new EmfExportModule();
    } else if ("swf".equals(ext)) {
      export = new SwfExportModule();
    } else if (!"graphml".equals(ext) && !"graphmlz".equals(ext)) {
      throw new IllegalArgumentException("unknown output format ." + ext);
    }
    setOptions(options, xml, export);

    if (xml != null) {
      xml.start(graph);
    }
    // Runs after the stylesheet read, so the post-processors see the graph from either input path.
    PostProcessorGraphmlReader.runAll(graph);
    // Frames the graph with a margin of 10 world units before anything is written.
    view.fitContent(10);

    // GraphML outputs leave export null and are written by a GraphFormat below.
    if (export != null) {
      export.setFileName(out);
      export.start(graph);
    } else {
      // The cast gives both branches of the conditional the common type GraphFormat.
      GraphFormat f = "graphmlz".equals(ext) ? new ZippedGraphmlFormat() : (GraphFormat) GraphmlFormat.createInstance();
      OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
      try {
        f.write(graph, os);
      } finally {
        os.close();
      }
    }
    return graph;
  }

  private static void read(GraphFormat f, GraphReaderContext graph, String file) throws IOException {
    InputStream is = new BufferedInputStream(new FileInputStream(file));
    try {
      f.read(graph, is);
    } finally {
      is.close();
    }
  }

  /**
   * Applies each NAME=VALUE to every module whose option handler knows NAME, so one option can set
   * both modules. The value is everything after the first '=', e.g. A=b=c sets A to "b=c", and an
   * option that no module knows fails the run.
   */
  private static void setOptions(List options, IoModule input, IoModule export) {
    for (Iterator it = options.iterator(); it.hasNext();) {
      String o = (String) it.next();
      int eq = o.indexOf('=');
      if (eq < 0) {
        throw new IllegalArgumentException("option " + o + " is not NAME=VALUE");
      }
      String name = o.substring(0, eq);
      boolean used = false;
      IoModule[] modules = {input, export};
      for (int i = 0; i < modules.length; i++) {
        // A null module, such as the missing input module for GraphML files, is skipped.
        OptionHandler h = modules[i] == null ? null : modules[i].getOptionHandler();
        if (h != null && h.contains(name)) {
          h.getItem(name).setValueText(o.substring(eq + 1));
          used = true;
        }
      }
      if (!used) {
        throw new IllegalArgumentException("no option " + name + " for these files");
      }
    }
  }
}
