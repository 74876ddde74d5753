/*
 * Copies a view of the demo graph to the system clipboard through GraphTransferable, reads it back
 * as an image and as an EMF stream, then asks a transferable built with true for raw and TIFF
 * image streams. The test is skipped on a headless JVM, where there is no system clipboard to use.
 */
package dalrarel.export.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;

import dalrarel.graph.view.ExportablePage;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.graphml.format.GraphmlFormat;

public class GraphTransferableTest {
  @Test
  public void viewCopiedToTheClipboardAndReadBack() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    GraphReaderContext g = new GraphReaderContext();
    GraphmlFormat.createInstance().read(g, getClass().getResourceAsStream("/dalrarel/graphml/demo.graphml"));
    ExportablePage view = new ExportablePage(g);
    view.fitContent(10);

    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    GraphTransferable t = new GraphTransferable(view);
    // The transferable is passed as its own clipboard owner.
    clipboard.setContents(t, t);
    Transferable back = clipboard.getContents(null);
    BufferedImage image = (BufferedImage) back.getTransferData(DataFlavor.imageFlavor);
    assertEquals(view.getWidth(), image.getWidth());
    // node "work" (200, 150, 120 x 50) is painted in its fill colour
    assertEquals(0xFF99CCFF, image.getRGB(230, 170));
    // Only checks that the EMF stream has more than 100 bytes ready, not what they hold.
    assertTrue(((InputStream) back.getTransferData(GraphTransferable.EMF_FLAVOR)).available() > 100);

    GraphTransferable all = new GraphTransferable(view, true);
    // These two flavors are asked for by MIME type, with InputStream as the representation class.
    DataFlavor raw = new DataFlavor("image/x-raw; class=java.io.InputStream", "image/x-raw");
    BufferedImage rawImage = ImageIO.read((InputStream) all.getTransferData(raw));
    assertEquals(view.getHeight(), rawImage.getHeight());
    // the TIFF data were read before the image stream was flushed, and came out empty
    DataFlavor tiff = new DataFlavor("image/tiff; class=java.io.InputStream", "image/tiff");
    assertEquals(0xFF99CCFF, ImageIO.read((InputStream) all.getTransferData(tiff)).getRGB(230, 170));
  }
}
