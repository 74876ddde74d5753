/*
 * Writes the port constraint and port group of one edge end as a PortConstraint element, first for
 * the source end and then for the target end. Each value is looked up in the network's data
 * provider for its key. An end with neither value writes nothing. Otherwise the element carries
 * the endpoint name, a side and strength when the constraint is an EdgeLabelInfo, and the group
 * when one is set.
 */
package dalrarel.graphml.io;

import dalrarel.data.output.AbstractDataPrinter;
import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.layout.DataKeys;
import dalrarel.graph.layout.EdgeLabelInfo;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

/**
 * Writes an edge's port constraints and port groups as &lt;PortConstraint endpoint side strong
 * group&gt;, the form {@link PortConstraintParser} reads.
 */
public class PortConstraintWriter extends AbstractDataPrinter {
  public void printKeyAttributes(DataContext ctx, DataSink res) {
    res.writeAttribute("yfiles.type", "portconstraints");
  }

  public void printDataOutput(DataContext ctx, FlowNetwork g, Object edge, DataSink res) {
    // Without a network there are no providers to look values up in, so nothing is written.
    if (g == null) {
      return;
    }
    write(res, "source", get(g, DataKeys.SOURCE_PORT_CONSTRAINT_KEY, edge), get(g, DataKeys.SOURCE_GROUP_KEY, edge));
    write(res, "target", get(g, DataKeys.TARGET_PORT_CONSTRAINT_KEY, edge), get(g, DataKeys.TARGET_GROUP_KEY, edge));
  }

  private static Object get(FlowNetwork g, Object key, Object edge) {
    EdgeStyle p = g.getDataProvider(key);
    // A key with no registered provider counts as an unset value rather than an error.
    return p == null ? null : p.get(edge);
  }

  private static void write(DataSink res, String end, Object constraint, Object group) {
    // If both values are null the end is skipped entirely, so no empty PortConstraint element is
    // written.
    if (constraint == null && group == null) {
      return;
    }
    res.writeStartElement("PortConstraint", AbstractEdgeSerializer.NS).writeAttribute("endpoint", end);
    if (constraint instanceof EdgeLabelInfo) {
      EdgeLabelInfo c = (EdgeLabelInfo) constraint;
      // Sides are single bit values; any other value, such as 0 or a combination like 3, writes no
      // side attribute, but strong is still written.
      switch (c.getSide()) {
        case 1: res.writeAttribute("side", "north"); break;
        case 2: res.writeAttribute("side", "south"); break;
        case 4: res.writeAttribute("side", "east"); break;
        case 8: res.writeAttribute("side", "west"); break;
        default: break;
      }
      res.writeAttribute("strong", String.valueOf(c.isStrong()));
    }
    // Any group object is written as its String.valueOf text, so an Integer 7 becomes group="7". A
    // group with no EdgeLabelInfo constraint gives an element with only endpoint and group.
    if (group != null) {
      res.writeAttribute("group", String.valueOf(group));
    }
    res.writeEndElement();
  }
}
