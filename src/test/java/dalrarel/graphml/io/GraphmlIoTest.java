/*
 * Tests reading and writing GraphML: the demo file read with folder support, a write-read-write
 * round trip that must give identical text, also through the zipped format, collection of a
 * dropped graph, a static group-name mapper, parse errors for malformed documents, and import of
 * an Ant build file through an XSL stylesheet. read attaches a FolderHelper before parsing, and
 * demo and write build on it to give each test a fresh graph.
 */
package dalrarel.graphml.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.io.GraphFormat;
import dalrarel.graph.layout.DataKeys;
import dalrarel.graph.layout.EdgeLabelInfo;
import dalrarel.graph.util.NameMapper;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.graph.view.NodeRealizer;
import dalrarel.graph.view.PolyLineEdgeRealizer;
import dalrarel.graph.view.hierarchy.FolderHelper;
import dalrarel.graphml.format.GraphmlFormat;
import dalrarel.graphml.postprocessor.PostProcessorGraphmlWriter;
import dalrarel.graphml.xmlinput.XslInputModule;
import dalrarel.lib.geom.RectangleD;
import dalrarel.lib.graphml.core.input.ParseException;

public class GraphmlIoTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static GraphReaderContext read(GraphFormat f, InputStream in) throws IOException {
    GraphReaderContext g = new GraphReaderContext();
    // The helper is created only for its tie to g, which FolderHelper.forGraph looks up later; it
    // must exist before reading so the folder gets its inner graph.
    new FolderHelper(g);
    f.read(g, in);
    return g;
  }

  static GraphReaderContext demo() throws IOException {
    return read(GraphmlFormat.createInstance(), GraphmlIoTest.class.getResourceAsStream("/dalrarel/graphml/demo.graphml"));
  }

  static byte[] write(GraphFormat f, GraphReaderContext g) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    f.write(g, out);
    return out.toByteArray();
  }

  @Test
  public void graphmlAndZippedGraphmlReadBackEqual() throws IOException {
    GraphReaderContext g = demo();
    GraphNode work = g.getNode(1);
    // A delta of 0 means the coordinates must read back exactly.
    assertEquals(200, g.getX(work), 0);
    assertEquals(120, g.getWidth(work), 0);
    LayoutEdge e = g.getEdge(0);
    assertEquals(2, g.getBendPoints(e).size());
    // RectangleD holds the point (260, 100) here, the second of the edge's two bends.
    assertEquals(new RectangleD(260, 100), g.getBendPoints(e).get(1));
    assertEquals(new RectangleD(0, -25), g.getTargetPoint(e));
    assertTrue(((PolyLineEdgeRealizer) g.getRealizer(e)).isSmoothedBends());
    assertEquals(EdgeLabelInfo.create((byte) 2, true), g.getDataProvider(DataKeys.SOURCE_PORT_CONSTRAINT_KEY).get(e));
    FolderHelper h = FolderHelper.forGraph(g);
    GraphNode folder = g.getNode(2);
    assertTrue(h.isFolderNode(folder));
    assertEquals(NodeRealizer.KIND_GROUP, g.getRealizer(folder).getKind());
    assertEquals(1, h.getInnerGraph(folder).getNodeCount());
    // the edge from the folder's inner node is kept between the folder and the note, with its real ends
    LayoutEdge crossing = g.getEdge(2);
    assertEquals(folder, crossing.getSource());
    // getSource gives the folder that stands in for the inner node, and mappedLabel gives the
    // inner node the edge really starts at.
    assertEquals(h.getInnerGraph(folder).getNode(0), h.mappedLabel(crossing));
    // The post-processor list is stored under the graph itself as key, not under a node or edge.
    assertEquals(1, ((List) g.getDataProvider(PostProcessorGraphmlWriter.PROCESSORS_KEY).get(g)).size());

    // Writing what was read, reading that text back and writing again must give the same string,
    // so a second pass neither loses nor reorders anything; strings are compared, not graph
    // objects.
    String first = new String(write(GraphmlFormat.createInstance(), g), StandardCharsets.UTF_8);
    GraphReaderContext again = read(GraphmlFormat.createInstance(), new ByteArrayInputStream(first.getBytes(StandardCharsets.UTF_8)));
    assertEquals(first, new String(write(GraphmlFormat.createInstance(), again), StandardCharsets.UTF_8));
    byte[] zipped = write(new ZippedGraphmlFormat(), g);
    // 0x1f is the first byte of the gzip magic number, so the zipped format writes a gzip stream.
    assertEquals(0x1f, zipped[0] & 0xff);
    GraphReaderContext unzipped = read(new ZippedGraphmlFormat(), new ByteArrayInputStream(zipped));
    assertEquals(first, new String(write(GraphmlFormat.createInstance(), unzipped), StandardCharsets.UTF_8));
  }

  /** The hierarchy goes with its graph: a graph with a folder, once dropped, is collected. */
  @Test
  public void aDroppedGraphIsCollectedWithItsHierarchy() throws Exception {
    // No strong reference to the graph is kept; the loop asks for a collection up to 50 times, 20
    // ms apart, about one second in all, and stops as soon as the reference is cleared.
    WeakReference<GraphReaderContext> ref = new WeakReference<GraphReaderContext>(demo());
    for (int i = 0; i < 50 && ref.get() != null; i++) {
      System.gc();
      Thread.sleep(20);
    }
    assertNull(ref.get());
  }

  @Test
  public void sourceAndTargetGroupsGoThroughTheNameMapper() throws IOException {
    // The mapper is static and used by every read, so finally resets it to keep other tests from
    // seeing it.
    PortConstraintParser.setGroupNameMapper(new NameMapper() {
      public Object resolve(String name, Class type) {
        // Each group name read gets this prefix, so the demo's target group in comes back as group
        // in.
        return "group " + name;
      }
    });
    try {
      GraphReaderContext g = demo();
      assertEquals("group in", g.getDataProvider(DataKeys.TARGET_GROUP_KEY).get(g.getEdge(0)));
    } finally {
      PortConstraintParser.setGroupNameMapper(null);
    }
  }

  private static ParseException parseError(String doc) {
    try {
      // GraphmlReader reports a malformed document as an IOException whose cause is the
      // ParseException; any other cause fails the assertion, and a document read without error
      // falls through to fail.
      read(new GraphmlReader(), new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
    } catch (IOException e) {
      assertTrue(e.getCause() instanceof ParseException);
      return (ParseException) e.getCause();
    }
    fail("no parse error for " + doc);
    // fail always throws, so this return is never reached; Java still needs it for the method to
    // return a value.
    return null;
  }

  @Test
  public void malformedGraphmlGivesTheParseError() {
    String head = "<graphml xmlns='http://graphml.graphdrawing.org/xmlns'>\n<graph id='G'>\n";
    assertTrue(parseError(head + "<node id='a'>\n</graph></graphml>").getMessage().startsWith("line 4"));
    assertEquals("edge 'e' refers to an unknown node 'b'",
        parseError(head + "<node id='a'/><edge id='e' source='a' target='b'/></graph></graphml>").getMessage());
    assertEquals("node id 'a' is used twice", parseError(head + "<node id='a'/><node id='a'/></graph></graphml>").getMessage());
    // A root element other than graphml is refused, and the message names the expected element.
    assertTrue(parseError("<graph/>").getMessage().contains("not <graphml>"));
  }

  @Test
  public void edgeGraphicsWithoutNamespaceAreSkipped() throws IOException {
    // The edge graphics element has an empty namespace, so it is skipped as graphics while the
    // edge itself is still created.
    GraphReaderContext g = read(new GraphmlReader(), new ByteArrayInputStream(("<graphml xmlns='http://graphml.graphdrawing.org/xmlns'>"
        + "<key id='eg' for='edge' yfiles.type='edgegraphics'/><graph id='G'><node id='a'/><node id='b'/>"
        + "<edge id='e' source='a' target='b'><data key='eg'><PolyLineEdge xmlns=''/></data></edge></graph></graphml>")
        .getBytes(StandardCharsets.UTF_8)));
    assertEquals(1, g.getEdgeCount());
  }

  @Test
  public void antBuildFileReadThroughTheAntStylesheet() throws IOException {
    File build = tmp.newFile("build.xml");
    // Three edges come from the depends lists: compile on init, and jar on compile and on init;
    // missing names no target and gives no edge.
    Files.write(build.toPath(), ("<project name='p' default='jar'><target name='init'/>"
        + "<target name='compile' depends='init'/><target name='jar' depends='compile, init, missing'/></project>")
        .getBytes(StandardCharsets.UTF_8));
    GraphReaderContext g = new GraphReaderContext();
    XslInputModule m = new XslInputModule();
    // ANT2GRAPHML is given as setXslFile's value; start applies it to the file named by
    // setFileName and fills g.
    m.setXslFile("ANT2GRAPHML");
    m.setFileName(build.getPath());
    m.start(g);
    assertEquals(3, g.getNodeCount());
    assertEquals(3, g.getEdgeCount());
    assertEquals("jar", g.getRealizer(g.getNode(2)).getLabelText());
    // The nodes follow the targets' order, init, compile, jar, and compile is placed at x 160.
    assertEquals(160, g.getX(g.getNode(1)), 0);
    // Jar's in-edges come in the order of its depends list: compile first, then init.
    LayoutEdge toJar = g.getNode(2).getFirstInEdge();
    assertEquals(g.getNode(1), toJar.getSource());
    assertEquals(g.getNode(0), toJar.getNextInEdge().getSource());
  }
}
