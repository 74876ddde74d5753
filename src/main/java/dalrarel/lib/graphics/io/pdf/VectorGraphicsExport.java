package dalrarel.lib.graphics.io.pdf;

import java.awt.Dimension;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * PDF graphics that take the page size from {@link #PREFERRED_PAGE_SIZE} when it is set.
 */
public class VectorGraphicsExport extends PDFGraphics2D {
  /** A page size (Dimension, in points) that replaces the named PAGE_SIZE. */
  public static final String PREFERRED_PAGE_SIZE = PDFGraphics2D.class.getName() + ".PreferredPageSize";

  public VectorGraphicsExport(OutputStream out, Dimension size) {
    super(out, size);
  }

  public static Properties getDefaultProperties() {
    return PDFGraphics2D.getDefaultProperties();
  }

  public void setProperties(Properties newProperties) {
    Properties p = new Properties();
    p.putAll(newProperties);
    if (p.getProperty(PREFERRED_PAGE_SIZE) != null) {
      UserProperties up = new UserProperties(p);
      Dimension d = up.getPropertyDimension(PREFERRED_PAGE_SIZE);
      p.setProperty(PAGE_SIZE, CUSTOM_PAGE_SIZE);
      UserProperties.setProperty(p, CUSTOM_PAGE_SIZE, d);
    }
    super.setProperties(p);
  }
}
