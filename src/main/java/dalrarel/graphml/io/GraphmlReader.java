/*
 * Reads GraphML into a GraphReaderContext and writes it back out. Reading parses the input into a
 * namespace-aware DOM with DOCTYPE declarations disallowed. Reading.run then records every key,
 * walks the first graph element and its nested graphs to create graphs and nodes through a
 * factory, and creates the edges last, once every node id is known. Each data element is routed
 * through its declared key, either to one of the data handlers or to a key descriptor, and keys
 * with no data fall back to their defaults. Writing declares one key per registered printer and
 * then writes the graph recursively, with a nested graph for any node that has a child provider.
 * Any parse failure surfaces as an IOException whose cause is a ParseException.
 */
package dalrarel.graphml.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import dalrarel.data.output.GraphDataProvider;
import dalrarel.ext.graphml.keys.KeyDescriptor;
import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.io.GraphFormat;
import dalrarel.graph.layout.DataKeys;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.graph.view.hierarchy.FolderHelper;
import dalrarel.graphml.format.GraphmlFormat;
import dalrarel.graphml.postprocessor.PostProcessorGraphmlReader;
import dalrarel.graphml.postprocessor.PostProcessorGraphmlWriter;
import dalrarel.graphml.support.AbstractDataHandler;
import dalrarel.graphml.support.GraphElementFactory;
import dalrarel.io.graphml.reader.dom.handler.FolderHandler;
import dalrarel.lib.graphml.core.input.ParseException;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataPrinter;
import dalrarel.lib.graphml.core.output.DataSink;
import dalrarel.lib.graphml.core.output.GraphSource;
import dalrarel.xml.graphml.core.input.handler.XmlHandler;
import dalrarel.xml.graphml.core.output.ParserProcessor;
import dalrarel.xml.graphml.core.reader.dom.KeyRegistry;
import dalrarel.xml.graphml.core.writer.AttributeRegistry;

/**
 * Reads and writes GraphML. Nodes and edges come with their geometry (the keys of
 * {@link GraphmlFormat}), their realizers, port constraints, folders and groups (nested graphs)
 * and the graph's post-processors. A document that can't be read fails with an IOException
 * whose cause is the {@link ParseException}.
 */
public class GraphmlReader extends GraphFormat {
  public static final String GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns";

  /**
   * The index is the scope number: 0 all, 1 node, 2 edge, 3 graph. applyData is called with 1, 2
   * or 3, and keys of scope 0 apply to every item.
   */
  private static final String[] SCOPES = {"all", "node", "edge", "graph"};
  /**
   * These maps are added to each graph that is read if it lacks them, before any data is applied.
   */
  private static final Object[] PORT_KEYS = {DataKeys.SOURCE_PORT_CONSTRAINT_KEY, DataKeys.TARGET_PORT_CONSTRAINT_KEY,
                                             DataKeys.SOURCE_GROUP_KEY, DataKeys.TARGET_GROUP_KEY};

  private final KeyRegistry keyRegistry = new KeyRegistry();
  private final AttributeRegistry attributeRegistry = new AttributeRegistry();
  private final List dataHandlers = new ArrayList();

  public GraphmlReader() {
    GraphmlFormat.registerKeys(keyRegistry);
    GraphmlFormat.registerAttributes(attributeRegistry);
    // The order matters: readKey gives each key to the first handler in this list that accepts it.
    dataHandlers.add(new NodeRealizerParser());
    dataHandlers.add(new ReadEdgeRealizerHandler());
    dataHandlers.add(new PortConstraintParser());
    dataHandlers.add(new PostProcessorGraphmlReader());
    // The printers' order here, within each scope, decides the key ids that Writing hands out.
    attributeRegistry.addNodeProvider(new RealizerDataPrinter(true));
    attributeRegistry.addEdgeProvider(new RealizerDataPrinter(false));
    attributeRegistry.addEdgeProvider(new PortConstraintWriter());
    attributeRegistry.addGraphProvider(new PostProcessorGraphmlWriter());
  }

  public String getFormatName() {
    return "GraphML file";
  }

  public String getDefaultExtension() {
    return "graphml";
  }

  public boolean canRead() {
    return true;
  }

  public boolean canWrite() {
    return true;
  }

  static IOException parseError(ParseException e) {
    return new IOException("GraphML parse error: " + e.getMessage(), e);
  }

  public void read(GraphReaderContext graph, InputStream in) throws IOException {
    Document doc;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      // With this feature set, any document that contains a DOCTYPE fails as a fatal parse error
      // and is reported with its position.
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder b = f.newDocumentBuilder();
      // Fatal errors are rethrown so they reach the SAXParseException catch below, which adds line
      // and column to the message.
      b.setErrorHandler(new DefaultHandler() {
        public void fatalError(SAXParseException e) throws SAXException {
          throw e;
        }
      });
      doc = b.parse(in);
    } catch (SAXParseException e) {
      throw parseError(new ParseException("line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": "
          + e.getMessage(), e));
    } catch (SAXException | ParserConfigurationException e) {
      throw parseError(new ParseException(e.getMessage(), e));
    }
    read(graph, doc.getDocumentElement());
  }

  /** Reads the graph from a &lt;graphml&gt; element. */
  public void read(GraphReaderContext graph, Element root) throws IOException {
    try {
      // Each read uses a fresh Reading, so key, node and edge tables never carry over between
      // documents.
      new Reading(graph).run(root);
    } catch (ParseException e) {
      throw parseError(e);
    }
  }

  private static int scope(String name) {
    for (int i = 0; i < SCOPES.length; i++) {
      if (SCOPES[i].equals(name)) {
        return i;
      }
    }
    // A missing or unknown "for" value counts as "all", so such a key applies to every item.
    return 0;
  }

  /**
   * A declared key. It holds the handler that accepted it, or else the descriptor found by
   * attr.name, plus the text of its default child. A key with neither is still recorded so that
   * its data elements are not undeclared, but that data is skipped.
   */
  private static final class Key {
    int scope;
    AbstractDataHandler handler;
    KeyDescriptor descriptor;
    String defaultText;
  }

  /** One read: keys by id, nodes by id, and the edges, which are made once all nodes exist. */
  private final class Reading {
    final GraphReaderContext graph;
    final XmlHandler ctx = new XmlHandler();
    final Map keys = new LinkedHashMap();
    final Map nodes = new HashMap();
    final List edges = new ArrayList();
    final List folderHandlers = new ArrayList();
    GraphElementFactory factory;

    Reading(GraphReaderContext graph) {
      this.graph = graph;
    }

    void run(Element root) throws ParseException {
      if (!"graphml".equals(root.getLocalName())) {
        throw new ParseException("the root element is <" + root.getNodeName() + ">, not <graphml>");
      }
      Element graphElement = null;
      // Every key is recorded before the graph is read, wherever the keys sit among the root's
      // children. Only the first graph element is read.
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        if ("key".equals(n.getLocalName())) {
          readKey((Element) n);
        } else if ("graph".equals(n.getLocalName()) && graphElement == null) {
          graphElement = (Element) n;
        }
      }
      if (graphElement == null) {
        throw new ParseException("no <graph> element");
      }
      // The factory is created only after all keys are known, and the folder handler is added only
      // when the target graph already has a FolderHelper.
      factory = new FolderAwareDataProvider(graph);
      FolderHelper helper = FolderHelper.forGraph(graph);
      if (helper != null) {
        folderHandlers.add(new FolderTypeHandler(helper));
      }
      readGraph(graphElement);
      // Edges are created only after the whole tree is read, so an edge may name a node declared
      // later or in another nested graph; the nodes map spans every level.
      for (Iterator it = edges.iterator(); it.hasNext();) {
        readEdge((Element) it.next());
      }
    }

    void readKey(Element e) {
      Key k = new Key();
      k.scope = scope(e.getAttribute("for"));
      // The loop stops at the first handler that accepts the key.
      for (Iterator it = dataHandlers.iterator(); it.hasNext() && k.handler == null;) {
        AbstractDataHandler h = (AbstractDataHandler) it.next();
        if (h.acceptKey(e.getAttributes(), k.scope)) {
          k.handler = h;
        }
      }
      if (k.handler == null && e.hasAttribute("attr.name")) {
        k.descriptor = keyRegistry.find(e.getAttribute("attr.name"), k.scope);
      }
      // If there are several default children, the last one wins.
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if ("default".equals(n.getLocalName())) {
          k.defaultText = n.getTextContent();
        }
      }
      // A repeated key id replaces the earlier key.
      keys.put(e.getAttribute("id"), k);
    }

    void readGraph(Element e) throws ParseException {
      ctx.setCurrentElement(e);
      // edgedefault "undirected" gives 0; anything else, including a missing attribute, gives 1.
      FlowNetwork g = (FlowNetwork) factory.createGraph(ctx, e.getAttribute("id"),
          "undirected".equals(e.getAttribute("edgedefault")) ? 0 : 1);
      for (int i = 0; i < PORT_KEYS.length; i++) {
        if (g.getDataProvider(PORT_KEYS[i]) == null) {
          g.addDataProvider(PORT_KEYS[i], new DataMap());
        }
      }
      // The graph stays pushed on ctx while its data and children are read, and is popped at the
      // end.
      ctx.push(g);
      // Graph-scope data is applied before any node of the graph is created.
      applyData(e, g, g, 3);
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if ("node".equals(n.getLocalName())) {
          readNode((Element) n);
        } else if ("edge".equals(n.getLocalName())) {
          // Edges are only collected here; run creates them after every graph has been read.
          edges.add(n);
        }
      }
      ctx.pop();
    }

    void readNode(Element e) throws ParseException {
      String id = e.getAttribute("id");
      // getAttribute returns "" for a missing id, so a missing id and an empty id fail the same
      // way. Node ids must be unique across all nesting levels.
      if (id.length() == 0 || nodes.containsKey(id)) {
        throw new ParseException(id.length() == 0 ? "a <node> has no id" : "node id '" + id + "' is used twice");
      }
      ctx.setCurrentElement(e);
      GraphNode n = (GraphNode) factory.createNode(ctx, id);
      // The node is registered and pushed before its folder type, its data and its nested graphs
      // are handled, so all of them see it as the current item.
      nodes.put(id, n);
      ctx.push(n);
      // Folder handlers run before the node's data is applied and before its nested graph is read.
      for (Iterator it = folderHandlers.iterator(); it.hasNext();) {
        ((FolderHandler) it.next()).handleFolderType(ctx);
      }
      // Node data is applied against the graph the node was created in, which may be an inner
      // graph.
      applyData(e, n, n.getGraph(), 1);
      for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
        // Nested graphs are read recursively while this node is still pushed on ctx.
        if ("graph".equals(c.getLocalName())) {
          readGraph((Element) c);
        }
      }
      ctx.pop();
    }

    void readEdge(Element e) throws ParseException {
      String id = e.getAttribute("id");
      GraphNode s = (GraphNode) nodes.get(e.getAttribute("source"));
      GraphNode t = (GraphNode) nodes.get(e.getAttribute("target"));
      // The source is checked first, so if both ends are unknown only the source id is named.
      if (s == null || t == null) {
        throw new ParseException("edge '" + id + "' refers to an unknown node '"
            + (s == null ? e.getAttribute("source") : e.getAttribute("target")) + "'");
      }
      ctx.setCurrentElement(e);
      LayoutEdge edge;
      try {
        // An explicit directed attribute wins, and anything but "false" counts as directed, so
        // "no" gives true. Without it, the edge is undirected only when the enclosing graph has
        // edgedefault "undirected".
        boolean directed = e.hasAttribute("directed") ? !"false".equals(e.getAttribute("directed"))
            : !"undirected".equals(((Element) e.getParentNode()).getAttribute("edgedefault"));
        edge = (LayoutEdge) factory.createEdge(ctx, id, s, t, null, null, directed);
      } catch (IllegalArgumentException ex) {
        throw new ParseException(ex.getMessage(), ex);
      }
      ctx.push(edge);
      // Edge data is applied against the graph the edge was placed in.
      applyData(e, edge, edge.getGraph(), 2);
      ctx.pop();
    }

    /** Hands each data element to its key; keys of the scope without data get their default. */
    void applyData(Element e, Object item, FlowNetwork g, int scope) throws ParseException {
      // Records which keys had a data element on this item, so that only the other keys get
      // defaults.
      Set seen = new HashSet();
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!"data".equals(n.getLocalName())) {
          continue;
        }
        String keyId = ((Element) n).getAttribute("key");
        Key k = (Key) keys.get(keyId);
        if (k == null) {
          // A data element whose key id was never declared aborts the read.
          throw new ParseException("<data> refers to an undeclared key '" + keyId + "'");
        }
        seen.add(k);
        if (k.handler != null) {
          // A handler receives the data element itself, while a descriptor receives only its text.
          k.handler.handleData(ctx, g, item, n);
        } else if (k.descriptor != null) {
          apply(k, keyId, item, n.getTextContent());
        }
      }
      // Defaults are applied in declaration order, because keys is a LinkedHashMap. A handler's
      // handleDefault runs even when the key has no default child, but a descriptor is applied
      // only when a default text exists.
      for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {
        Map.Entry en = (Map.Entry) it.next();
        Key k = (Key) en.getValue();
        if ((k.scope == scope || k.scope == 0) && !seen.contains(k)) {
          if (k.handler != null) {
            k.handler.handleDefault(ctx, g, item);
          } else if (k.descriptor != null && k.defaultText != null) {
            apply(k, (String) en.getKey(), item, k.defaultText);
          }
        }
      }
    }

    void apply(Key k, String keyId, Object item, String text) throws ParseException {
      try {
        k.descriptor.apply(item, text);
      } catch (NumberFormatException ex) {
        // A descriptor that can't parse a number is reported with the key id and the trimmed text.
        throw new ParseException("key '" + keyId + "': '" + text.trim() + "' is not a number", ex);
      }
    }
  }

  public void write(GraphReaderContext graph, OutputStream out) throws IOException {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      // The sink builds a fresh DOM document, and run serialises it to out only at the end.
      // Configuration and transform failures become IOExceptions.
      new Writing(graph, new DataSink(f.newDocumentBuilder().newDocument(), GRAPHML_NS)).run(out);
    } catch (ParserConfigurationException | TransformerException e) {
      throw new IOException("GraphML write: " + e.getMessage(), e);
    }
  }

  /** One write: keys first, then the graph with nested graphs for groups and folders. */
  private final class Writing {
    final GraphReaderContext graph;
    final DataSink sink;
    final DataContext ctx = new DataContext();
    final Map keyIds = new HashMap();
    final Map nodeIds = new HashMap();
    final List processors = new ArrayList();
    int edgeCount;

    Writing(GraphReaderContext graph, DataSink sink) {
      this.graph = graph;
      this.sink = sink;
    }

    void run(OutputStream out) throws TransformerException {
      FolderHelper helper = FolderHelper.forGraph(graph);
      // Folder types are written only when the graph has a FolderHelper, which mirrors
      // FolderTypeHandler on reading.
      if (helper != null) {
        processors.add(new FolderTypeWriter(helper));
      }
      // The "y" prefix is bound once on the root element for every element the realizer handlers
      // write.
      sink.writeStartElement("graphml", GRAPHML_NS).writeNamespace("y", AbstractEdgeSerializer.NS);
      writeKeys(attributeRegistry.getGraphProviders(), "graph");
      writeKeys(attributeRegistry.getNodeProviders(), "node");
      writeKeys(attributeRegistry.getEdgeProviders(), "edge");
      // With a hierarchy, nested groups and folders come from HierarchyDataProvider; without one,
      // the graph is written flat.
      GraphSource source = helper != null ? new HierarchyDataProvider(graph) : new GraphDataProvider(graph);
      writeGraph(source, "G", true);
      sink.writeEndElement();
      // The document is serialised only after the root element has been closed.
      sink.flush(out);
    }

    void writeKeys(List printers, String scope) {
      for (Iterator it = printers.iterator(); it.hasNext();) {
        DataPrinter p = (DataPrinter) it.next();
        // Ids count across all scopes in the order the scopes are written: two graph printers and
        // one node printer give d0 and d1 for the graph keys and d2 for the node key. writeData
        // finds the id through the printer object.
        String id = "d" + keyIds.size();
        keyIds.put(p, id);
        sink.writeStartElement("key", GRAPHML_NS).writeAttribute("id", id).writeAttribute("for", scope);
        p.printKeyAttributes(ctx, sink);
        p.printKeyOutput(ctx, sink);
        sink.writeEndElement();
      }
    }

    String nodeId(Object n) {
      String id = (String) nodeIds.get(n);
      if (id == null) {
        // Ids n0, n1 and so on are assigned on first request and reused after that, so an edge's
        // source and target match the ids written on their nodes.
        id = "n" + nodeIds.size();
        nodeIds.put(n, id);
      }
      return id;
    }

    void writeData(List printers) {
      for (Iterator it = printers.iterator(); it.hasNext();) {
        DataPrinter p = (DataPrinter) it.next();
        sink.writeStartElement("data", GRAPHML_NS).writeAttribute("key", (String) keyIds.get(p));
        p.printDataAttributes(ctx, sink);
        p.printDataOutput(ctx, sink);
        sink.writeEndElementOrDrop();
      }
    }

    void writeGraph(GraphSource source, String id, boolean top) {
      // Every graph is written with edgedefault "directed", which reading turns into directed
      // edges unless an edge says otherwise.
      sink.writeStartElement("graph", GRAPHML_NS).writeAttribute("id", id).writeAttribute("edgedefault", "directed");
      ctx.push(source.getGraph());
      // Graph data is written only for the top graph, not for graphs nested in nodes.
      if (top) {
        writeData(attributeRegistry.getGraphProviders());
      }
      for (Iterator it = source.getNodeIterator(); it.hasNext();) {
        Object n = it.next();
        sink.writeStartElement("node", GRAPHML_NS).writeAttribute("id", nodeId(n));
        // The node stays pushed on ctx while processors, printers and its nested graph are
        // written, and is popped before the node element closes.
        ctx.push(n);
        for (Iterator p = processors.iterator(); p.hasNext();) {
          ((ParserProcessor) p.next()).writeFolderType(ctx, sink);
        }
        writeData(attributeRegistry.getNodeProviders());
        GraphSource child = source.getChildProvider(n);
        if (child != null) {
          // A nested graph's id is its node's id followed by ":", so node n3 holds graph "n3:".
          writeGraph(child, nodeId(n) + ":", false);
        }
        ctx.pop();
        sink.writeEndElement();
      }
      for (Iterator it = source.getEdgeIterator(); it.hasNext();) {
        Object e = it.next();
        // Edges the source does not accept are skipped in this graph.
        if (!source.accepts(e)) {
          continue;
        }
        // edgeCount belongs to the whole write, so edge ids e0, e1 and so on are unique across
        // nested graphs. getLabel and getValue give the source and target nodes.
        sink.writeStartElement("edge", GRAPHML_NS).writeAttribute("id", "e" + edgeCount++)
            .writeAttribute("source", nodeId(source.getLabel(e))).writeAttribute("target", nodeId(source.getValue(e)));
        ctx.push(e);
        writeData(attributeRegistry.getEdgeProviders());
        ctx.pop();
        sink.writeEndElement();
      }
      ctx.pop();
      sink.writeEndElement();
    }
  }
}
