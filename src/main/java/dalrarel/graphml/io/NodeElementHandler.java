/*
 * Contract for reading and writing implementation-specific data of a NodeRealizer, the node
 * counterpart of the edge handler. matchesElement, createElement and readElement serve input from
 * a DOM node and ParseContext, while supports, writeAttributes and writeElement serve output to a
 * DataSink under a DataContext.
 */
package dalrarel.graphml.io;

import org.w3c.dom.Node;

import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.input.ParseException;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;
import dalrarel.graph.view.NodeRealizer;

/**
 * Interface to support (de)serialization of implementation-specific data.
 */
public interface NodeElementHandler {

  String getElementName();

  String getNamespaceUri();

  String getTypeName();

  Class getDataType();

  void readElement(NodeRealizer elementCtx,
                   Node element,
                   ParseContext ctx);

  void writeElement(NodeRealizer elementCtx,
                    DataSink res,
                    DataContext ctx);

  void writeAttributes(NodeRealizer elementCtx,
                       DataSink res,
                       DataContext ctx);

  boolean supports(NodeRealizer elementCtx,
                   DataContext ctx);

  boolean matchesElement(Node element,
                         ParseContext ctx);

  NodeRealizer createElement(Node element, ParseContext ctx)
      throws ParseException;

}
