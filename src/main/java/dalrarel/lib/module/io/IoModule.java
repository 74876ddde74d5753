package dalrarel.lib.module.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import dalrarel.graph.io.GraphFormat;
import dalrarel.graph.view.ExportablePage;
import dalrarel.lib.module.GraphModule;
import dalrarel.lib.option.OptionHandler;

/**
 * A module that reads the graph from a file (mode 1) or writes it to one (mode 0) through its
 * format.
 */
public abstract class IoModule extends GraphModule {
  public static final byte MODE_WRITE = 0;
  public static final byte MODE_READ = 1;

  /** Viewport option: export the whole graph or what the current view shows. */
  public static final String CLIP_REGION = "CLIP_REGION";
  public static final String CLIP_GRAPH = "GRAPH";
  public static final String CLIP_VIEW = "VIEW";
  /** Viewport option: space around the graph, in world units. */
  public static final String MARGIN = "MARGIN";

  private byte mode = MODE_WRITE;
  private GraphFormat ioHandler;
  private String fileName;

  protected IoModule(String name, String author, String description) {
    super(name, author, description);
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  protected GraphFormat createReader() {
    return null;
  }

  protected GraphFormat createWriter() {
    return null;
  }

  /** The format, made once by createReader or createWriter according to the mode. */
  public GraphFormat getIoHandler() {
    if (ioHandler == null) {
      ioHandler = mode == MODE_READ ? createReader() : createWriter();
    }
    return ioHandler;
  }

  /** Adds the viewport options to the handler's current section. */
  protected void addViewportOptions(OptionHandler p) {
    p.addEnum(CLIP_REGION, new String[]{CLIP_GRAPH, CLIP_VIEW}, 0);
    p.addDouble(MARGIN, 10.0, 0.0, 1000.0);
  }

  /**
   * Sets up the export view: the source view's region and zoom with clip region VIEW (when the
   * source has a size), else the whole graph with the margin; the background is taken over.
   */
  protected void setupExportView(ExportablePage target, ExportablePage source) {
    OptionHandler p = getOptionHandler();
    if (source != null) {
      target.getBackgroundRenderer().copyFrom(source.getBackgroundRenderer());
    }
    if (source != null && CLIP_VIEW.equals(p.get(CLIP_REGION)) && source.getWidth() > 0 && source.getHeight() > 0) {
      target.setZoom(source.getZoom());
      target.setViewPoint2D(source.getViewX(), source.getViewY());
      target.setSize(source.getSize());
    } else {
      target.fitContent(p.getDouble(MARGIN));
    }
  }

  /** Reads or writes the file named by setFileName; a failure is thrown as UncheckedIOException. */
  protected void mainrun() {
    if (fileName == null) {
      throw new IllegalStateException(getModuleName() + ": no file name set");
    }
    try {
      if (mode == MODE_READ) {
        InputStream in = new BufferedInputStream(new FileInputStream(fileName));
        try {
          getIoHandler().read(getGraph2D(), in);
        } finally {
          in.close();
        }
      } else {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
        try {
          getIoHandler().write(getGraph2D(), out);
        } finally {
          out.close();
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(getModuleName() + ": " + fileName + ": " + e.getMessage(), e);
    }
  }
}
