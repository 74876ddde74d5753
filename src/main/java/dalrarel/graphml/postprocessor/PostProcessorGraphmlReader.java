/*
 * Reads postprocessors data into a list of graph modules and stores it on the graph under
 * PROCESSORS_KEY. Each Processor child inside a Postprocessors element is loaded by class name and
 * must be a GraphModule. It is created with its no-argument constructor and given its Option
 * values. A bad processor is reported to the error handler and left out. runAll later reads the
 * same key and starts each module in list order.
 */
package dalrarel.graphml.postprocessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.graphml.support.AbstractDataHandler;
import dalrarel.lib.module.GraphModule;
import dalrarel.lib.option.OptionHandler;
import dalrarel.xml.graphml.core.input.handler.XmlHandler;

/**
 * Reads the &lt;Postprocessors&gt; that {@link PostProcessorGraphmlWriter} writes: each
 * &lt;Processor class&gt; must name a {@link GraphModule}; it is made, given its options and kept
 * on the graph under PROCESSORS_KEY. {@link #runAll} runs them once the graph is read.
 */
public class PostProcessorGraphmlReader extends AbstractDataHandler {
  /**
   * Only keys whose yfiles.type is postprocessors are claimed; the scope is not checked.
   */
  public boolean acceptKey(NamedNodeMap keyAttributes, int scope) {
    Node t = keyAttributes.getNamedItem("yfiles.type");
    return t != null && "postprocessors".equals(t.getNodeValue());
  }

  protected void parseData(XmlHandler ctx, FlowNetwork graph, Object item, boolean isDefault, Node data) {
    // A key's default element adds no modules.
    if (isDefault) {
      return;
    }
    List modules = new ArrayList();
    for (Node p = data.getFirstChild(); p != null; p = p.getNextSibling()) {
      // Other children of the data element are skipped, and several Postprocessors elements add to
      // one list in document order.
      if (!"Postprocessors".equals(p.getLocalName())) {
        continue;
      }
      for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling()) {
        if ("Processor".equals(c.getLocalName())) {
          GraphModule m = createModule(ctx, (Element) c);
          if (m != null) {
            modules.add(m);
          }
        }
      }
    }
    // The list is stored with the graph itself as the item, which is what runAll asks for. A data
    // element with no valid processors still stores an empty list.
    DataMap map = new DataMap();
    map.set(graph, modules);
    graph.addDataProvider(PostProcessorGraphmlWriter.PROCESSORS_KEY, map);
  }

  private GraphModule createModule(XmlHandler ctx, Element processor) {
    String name = processor.getAttribute("class");
    try {
      // Loading without initializing defers static initializers until an instance is made, after
      // the type check.
      Class c = Class.forName(name, false, getClass().getClassLoader());
      if (!GraphModule.class.isAssignableFrom(c)) {
        ctx.getErrorHandler().error("PostProcessorGraphmlReader", name + " is not a graph module", null, ctx);
        return null;
      }
      GraphModule m = (GraphModule) c.getDeclaredConstructor().newInstance();
      OptionHandler options = m.getOptionHandler();
      for (Node o = processor.getFirstChild(); o != null; o = o.getNextSibling()) {
        if ("Option".equals(o.getLocalName())) {
          Element e = (Element) o;
          // If getItem returns null for an unknown option name, the NullPointerException is caught
          // below and the whole module is skipped.
          options.getItem(e.getAttribute("name")).setValueText(e.getAttribute("value"));
        }
      }
      return m;
    } catch (ReflectiveOperationException | RuntimeException e) {
      ctx.getErrorHandler().error("PostProcessorGraphmlReader", "post-processor " + name + " skipped", e, ctx);
      return null;
    }
  }

  protected void applyDefault(XmlHandler ctx, FlowNetwork graph, Object item) {
  }

  /** Runs the post-processors kept on the graph, in order; one that fails is reported and skipped. */
  public static void runAll(GraphReaderContext graph) {
    EdgeStyle p = graph.getDataProvider(PostProcessorGraphmlWriter.PROCESSORS_KEY);
    Object v = p == null ? null : p.get(graph);
    // A stored List is run as is, a single GraphModule becomes a one-element list, and null or
    // anything else runs nothing.
    List modules = v instanceof List ? (List) v : v instanceof GraphModule ? Collections.singletonList(v) : Collections.EMPTY_LIST;
    for (Iterator it = modules.iterator(); it.hasNext();) {
      GraphModule m = (GraphModule) it.next();
      try {
        m.start(graph);
      } catch (RuntimeException e) {
        // Only the message is printed, and the loop goes on to later modules; errors that are not
        // RuntimeExceptions still propagate.
        System.err.println("post-processor " + m.getModuleName() + " failed: " + e.getMessage());
      }
    }
  }
}
