/*
 * Contract for reading and writing one kind of data element for a GraphContext. On input,
 * matchesElement checks a DOM node and createElement or readElement build or fill the context from
 * it with a ParseContext; on output, supports decides whether the context is handled, and
 * writeAttributes and writeElement emit it to a DataSink.
 */
package dalrarel.graphml.io;

import org.w3c.dom.Node;

import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.input.ParseException;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;
import dalrarel.graph.view.GraphContext;

/**
 * Abstraction to support (de)serialization for a given <em>data</em> type
 * of a GraphElement.
 */
public interface EdgeElementHandler {

  public String getElementName();

  public String getNamespaceUri();

  public String getTypeName();

  public Class getDataType();

  public void readElement(GraphContext elementCtx,
                          Node element,
                          ParseContext ctx);

  public void writeElement(GraphContext elementCtx,
                           DataSink res,
                           DataContext info);

  public void writeAttributes(GraphContext elementCtx,
                              DataSink res,
                              DataContext info);

  public boolean supports(GraphContext elementCtx,
                          DataContext info);

  public boolean matchesElement(Node element,
                                ParseContext ctx);

  /**
   * The only method here that declares ParseException.
   */
  public GraphContext createElement(Node element, ParseContext ctx)
      throws ParseException;

}
