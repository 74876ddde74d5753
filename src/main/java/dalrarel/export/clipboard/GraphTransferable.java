package dalrarel.export.clipboard;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.freehep.graphicsio.emf.EMFGraphics2D;

import dalrarel.graph.view.ExportablePage;

/**
 * A generic {@link java.awt.datatransfer.Transferable} for graphs
 * that supports exporting graphs to images for the
 * system clipboard.
 * This transferable can also inject rendering hints into the rendering of the
 * {@link ExportablePage}
 */
public class GraphTransferable implements ClipboardOwner, Transferable {
  /**
   * The DataFlavor of an Enhanced Metafile image.
   */
  public static final DataFlavor EMF_FLAVOR;

  /** The DataFlavor of any image. */
  private static final DataFlavor IMAGE_FLAVOR;

  /** The DataFlavor of the "raw" image format. */
  private static final DataFlavor RAW_FLAVOR;
  
  private static final byte[] EMPTY_BYTES = new byte[0];

  /** Maps image format name to DataFlavor. */
  private final static Map FLAVORS_BY_NAME;

  static {
    // Registering the native name "ENHMETAFILE" lets the system clipboard map this flavor to
    // native EMF data.
    EMF_FLAVOR = new DataFlavor("image/x-emf", "Enhanced Metafile");
    ((SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(EMF_FLAVOR, "ENHMETAFILE");
    
    // Insertion order is kept, so getTransferDataFlavors lists EMF and raw first, then the ImageIO
    // formats, then the Java image flavor.
    FLAVORS_BY_NAME = new LinkedHashMap();
    FLAVORS_BY_NAME.put("x-emf", EMF_FLAVOR);
    RAW_FLAVOR = new DataFlavor("image/x-raw; class=java.io.InputStream", "image/x-raw");
    FLAVORS_BY_NAME.put("x-raw", RAW_FLAVOR);
    // Both "x-raw" and "raw" are keys, because getTransferData strips the "x-" prefix before
    // lookup.
    FLAVORS_BY_NAME.put("raw", RAW_FLAVOR);
    String[] formatNames = ImageIO.getWriterFormatNames();
    for (int i = 0; i < formatNames.length; i++) {
      // Lowercasing merges names such as "PNG" and "png". The first mapping for a name is kept.
      String formatName = formatNames[i].toLowerCase();
      if (!FLAVORS_BY_NAME.containsKey(formatName)) {
        FLAVORS_BY_NAME.put(formatName,
                              new DataFlavor("image/" + formatName + "; class=java.io.InputStream",  "image/" + formatName));
      }    
    }

    IMAGE_FLAVOR = DataFlavor.imageFlavor;
    FLAVORS_BY_NAME.put("x-java-image", IMAGE_FLAVOR);

    // Removed last, so wbmp is never offered or matched by name.
    FLAVORS_BY_NAME.remove("wbmp");
  }

  private final ExportablePage graph;
  private final Map renderingHints;
  private final boolean allFormats;


  /**
   * Creates a new GraphTransferable for a given {@link ExportablePage} and only supports
   * flavors that are guaranteed to work.
   */
  public GraphTransferable(ExportablePage g) {
    this(g, false);
  }

  /**
   * Creates a new GraphTransferable for a given {@link ExportablePage}
   * @param allFormats iff <code>true</code> this transferable will support all flavors (some of the may not work),
   * otherwise only flavors that are guarateed to work will be supported
   */
  public GraphTransferable(ExportablePage g, boolean allFormats) {
    this.graph = g;
    this.renderingHints = defaultRenderingHints();
    this.allFormats = allFormats;
  }

  /**
   * Returns the data for the desired flavor: an EMF or encoded image stream,
   * or a rendered image.
   * @throws UnsupportedFlavorException if the flavor is not supported.
   */
  public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException
  {
    // A null subtype becomes "". For example, "image/x-raw" is looked up as "raw".
    String sub = flavor.getSubType();
    if (sub == null) {
      sub  = "";
    }
    sub = sub.toLowerCase();

    if (sub.startsWith("x-")) {
      sub = sub.substring(2);
    }

    DataFlavor imageFormatFlavor = (DataFlavor)FLAVORS_BY_NAME.get(sub);

    // EMF is tested first, so it is served whether or not allFormats is set.
    if (flavor.match(EMF_FLAVOR)) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      EMFGraphics2D g2d = new EMFGraphics2D(bos, this.graph.getSize());
      applyRenderingHints(g2d);
      g2d.startExport();
      this.graph.paintContent(g2d);
      g2d.endExport();
      return new ByteArrayInputStream(bos.toByteArray());
    }
    else if (allFormats && !"x-java-image".equals(sub) && flavor.match(imageFormatFlavor)) {
	  return writeImage(graph, sub);
	}
    else if (flavor.match(IMAGE_FLAVOR)) {
      // The Java image flavor gets an ARGB image, which keeps transparency.
      return renderImage(graph, BufferedImage.TYPE_INT_ARGB);
    }
    else {
      throw new UnsupportedFlavorException(flavor);
    }

  }

  /**
   * Does nothing.
   */
  public void lostOwnership(Clipboard c, Transferable t) { }

  /**
   * Returns a list of all flavors that this transferable can provide.
   * If all formats are supported, this includes {@link #EMF_FLAVOR} and all
   * image flavors supported by the running JVM, otherwise only
   * {@link #EMF_FLAVOR} and the image flavor.
   */
  public DataFlavor[] getTransferDataFlavors() {
	  if (allFormats) {
        Collection values = FLAVORS_BY_NAME.values();
		return (DataFlavor[])values.toArray(new DataFlavor[values.size()]);
      }
	  else {
        return new DataFlavor [] { EMF_FLAVOR, IMAGE_FLAVOR };
	  }
  }

  /**
   * Checks if the given flavor is supported by this transferable.
   * This flavor is supported if it is one of the flavors returned by
   * {@link #getTransferDataFlavors()}.
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
	if (allFormats) {
      // In this mode only exact equality with a registered flavor counts, not the looser match
      // used otherwise.
      for (Iterator iterator = FLAVORS_BY_NAME.values().iterator(); iterator.hasNext();) {
		DataFlavor data = (DataFlavor) iterator.next();
		if (flavor.equals(data)) {
		  return true;
		}
	  }
	  return false;
	}
  else {
	  return flavor.match(EMF_FLAVOR) || flavor.match(IMAGE_FLAVOR);
	}
  }

  /**
   * Returns <code>true</code> iff this transferable supports all known image formats.
   */
  public boolean isAllFormats() {
	return allFormats;
  }

  /**
   * Sets a RenderingHints key/value pair that this transferable will use to
   * render the {@link ExportablePage this transferable contains}.
   * By default this transferable will use the rendering hints returned
   * by {@link #defaultRenderingHints()}.
   */
  public void setRenderingHint(RenderingHints.Key key, Object value) {
    this.renderingHints.put(key, value);
  }

  /**
   * Removes a key/value pair from the rendering hints that this transferable uses
   * to render the {@link ExportablePage this transferable contains}
   * @param key the key to remove from the rendering hints
   */
  public void removeRenderingHint(RenderingHints.Key key) {
    this.renderingHints.remove(key);
  }

  /**
   * Applies the rendering hints to a {@link java.awt.Graphics2D} context.
   */
  private void applyRenderingHints(Graphics2D g) {
    if (!renderingHints.isEmpty()) {
      for (Iterator it = renderingHints.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        g.setRenderingHint((RenderingHints.Key) entry.getKey(), entry.getValue());
      }
    }
  }

  private BufferedImage renderImage(ExportablePage graph, int imageType) {
    //render the image
    int width = graph.getWidth();
    int height = graph.getHeight();
    BufferedImage im = null;
    try {
      im = new BufferedImage(width, height, imageType);
    } catch (OutOfMemoryError err) {
      // The estimate uses 4 bytes per pixel. For example, 2000 x 1500 is 12,000,000 bytes,
      // reported as 11 mb after truncation.
      String message = "Not enough memory (need approx. " + ((int) ((width * height * 4) / 1024d /
              1024)) + "mb) for image of size [" + width + ", " + height + " ].";
      throw new OutOfMemoryError(message);
    }
    Graphics2D g = (Graphics2D) im.getGraphics();
    applyRenderingHints(g);
    graph.paintContent(g);

    g.dispose();
    return im;
  }

  private BufferedImage renderImageForFormat(ExportablePage graph, String imageFormat) {
    //render the image
	if ("raw".equals(imageFormat)) {
      return renderImage(graph, BufferedImage.TYPE_INT_ARGB);
    }
	else {
      return renderImage(graph, BufferedImage.TYPE_INT_RGB);
    }
  }

  private ByteArrayInputStream writeImage(ExportablePage graph, String format) throws IOException {
    // Only the first writer is used; "raw" (no ImageIO writer) is sent as ARGB PNG. With no
    // writer, an empty stream is returned rather than an exception.
    Iterator writers = ImageIO.getImageWritersByFormatName("raw".equals(format) ? "png" : format);
    if (writers.hasNext()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ImageOutputStream ios = new MemoryCacheImageOutputStream(bos);
      ImageWriter writer = (ImageWriter)writers.next();
      writer.setOutput(ios);
      writer.write(renderImageForFormat(graph, format));
      ios.close();
      return new ByteArrayInputStream(bos.toByteArray());
    } else {
      return new ByteArrayInputStream(EMPTY_BYTES);
    }
  }


  /**
   * Returns a map of rendering hints that holds sensible defaults
   * for graph rendering.
   */
  private static Map defaultRenderingHints() {
    // A new mutable map is built for each instance, so setRenderingHint and removeRenderingHint
    // affect only that transferable.
    HashMap rh = new HashMap();
    rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    rh.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    return rh;
  }
 
}
