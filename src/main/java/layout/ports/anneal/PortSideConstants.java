/*
 * Defines side flag constants, where SIDE_BOTH combines the left and right bits into 3, plus
 * operations to add and remove nodes, add ports, clear, report size and kind, and set an owning
 * PortRef.
 */
package layout.ports.anneal;

import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.NodeWrapper;
import dalrarel.graph.base.PortRef;

public interface PortSideConstants {
    byte SIDE_NONE = 0;
    byte SIDE_LEFT = 1;
    byte SIDE_RIGHT = 2;
    byte SIDE_BOTH = SIDE_LEFT | SIDE_RIGHT;

    void addNode(GraphNode n);

    void addPort(LayoutEdge e);

    PortRef getPortList();

    void removeNode(GraphNode n);

    void clear();

    NodeWrapper getSide();

    void setOwner(PortRef owner);

    byte getKind();

    int size();
}
