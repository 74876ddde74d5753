/*
 * Exports a copy of the demo GraphML file through GraphExport.convert, to output names ending in
 * pdf, eps, swf or emf, with options passed as NAME=value strings. It then checks each file's
 * signature and a few structural markers. Every test works in its own temporary folder, and the
 * demo is copied there before each test.
 */
package vector.export.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dalrarel.export.GraphExport;

public class VectorExportTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File in;

  @Before
  public void copyDemo() throws IOException {
    in = tmp.newFile("demo.graphml");
    // The resource is copied to a real file because convert takes paths, not streams.
    try (InputStream s = getClass().getResourceAsStream("/dalrarel/graphml/demo.graphml")) {
      Files.copy(s, in.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private String export(String name, String... options) throws IOException {
    File out = new File(tmp.getRoot(), name);
    GraphExport.convert(in.getPath(), out.getPath(), Arrays.asList(options));
    // ISO-8859-1 maps each byte to one char, so binary output can be searched as text and char
    // positions equal byte offsets.
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
  }

  private static int pdfPages(String pdf) {
    // The first /Count in the file is taken as the page count.
    Matcher m = Pattern.compile("/Count (\\d+)").matcher(pdf);
    assertTrue(m.find());
    return Integer.parseInt(m.group(1));
  }

  @Test
  public void pdfOnOnePageOrTiled() throws IOException {
    String pdf = export("one.pdf");
    assertTrue(pdf.startsWith("%PDF-"));
    assertEquals(1, pdfPages(pdf));
    // 510 x 380 points on A6 landscape (420 x 298) less 3 cm and 1 cm margins: 2 x 2 tiles
    assertEquals(4, pdfPages(export("tiled.pdf", "TILING_ACTIVE=true", "PAPER=iso-a6", "ORIENTATION=LANDSCAPE",
        "MARGIN_LEFT=3", "MARGIN_TOP=1")));
    // A4, 210 x 297 mm, is about 595.3 x 841.9 points; the MediaBox gives it as 596.00 x 842.00.
    assertTrue(export("a4.pdf", "TILING_ACTIVE=true").contains("MediaBox [0.0000 0.0000 596.00 842.00]"));
  }

  @Test
  public void paperOutsideItsChoicesRefusedWithoutOutput() {
    // The paper value must be one of the listed choices, and it is checked before any file is
    // written.
    Exception e = assertThrows(IllegalArgumentException.class, () -> export("bad.pdf", "PAPER=iso-a9"));
    assertTrue(e.getMessage().startsWith("PAPER: iso-a9 is not one of iso-a0, iso-a1,"));
    assertFalse(new File(tmp.getRoot(), "bad.pdf").exists());
  }

  @Test
  public void epsWithBoundingBox() throws IOException {
    // PLAIN_TEXT makes labels come out through the file's recshow procedure; the default export
    // leaves that out.
    String eps = export("out.eps", "TEXT_RENDERING_POLICY=PLAIN_TEXT");
    assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
    assertTrue(eps.contains("%%BoundingBox:"));
    assertTrue(eps.contains(") recshow"));
    assertFalse(export("shapes.eps").contains(") recshow"));
  }

  @Test
  public void swfAndEmf() throws IOException {
    // (?s) lets the dot match across line breaks in the binary data; FWS starts an uncompressed
    // SWF file and CWS a compressed one.
    assertTrue(export("out.swf").matches("(?s)^[FC]WS.*"));
    // The EMF part needs a display, so on a headless JVM the test stops here after the SWF check
    // has run.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    String emf = export("out.emf");
    // An EMF file starts with record type 1, the header record, which holds the signature " EMF"
    // at byte offset 40.
    assertEquals(1, emf.charAt(0));
    assertEquals(" EMF", emf.substring(40, 44));
  }
}
