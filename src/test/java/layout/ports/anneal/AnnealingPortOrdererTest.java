package layout.ports.anneal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import dalrarel.core.layout.PortCostInfo;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.NodeWrapper;
import dalrarel.graph.layout.EdgeLabelInfo;
import dalrarel.lib.layout.LayoutGraph;

public class AnnealingPortOrdererTest {
  @Test
  public void annealingRemovesTheCrossingOfTheCheapestPorts() {
    // a and b (left to right) above v; each edge's cheapest port at v lies on the far side,
    // so the cheapest choice crosses the two edges (cost 0 + 0 + one crossing of 10)
    LayoutGraph g = new LayoutGraph();
    GraphNode a = g.addNode(), b = g.addNode(), v = g.addNode();
    LayoutEdge av = g.createEdge(a, v), bv = g.createEdge(b, v);
    NodePortInfoMap infos = new NodePortInfoMap();
    infos.getEdgeInfo(av).setPrimaryPorts(Arrays.asList(new PortCostInfo(1, 0, 10, -15), new PortCostInfo(1, 1, -20, -15)));
    infos.getEdgeInfo(bv).setPrimaryPorts(Arrays.asList(new PortCostInfo(1, 0, -10, -15), new PortCostInfo(1, 2, 20, -15)));
    NodeWrapperList layers = new NodeWrapperList();
    NodeWrapper top = new NodeWrapper(a);
    top.add(b);
    layers.add(top);
    layers.add(new NodeWrapper(v));
    final Map sides = new HashMap();

    new AnnealingPortOrderer().optimize(g, layers, infos, new EdgeLabelSink() {
      public void place(LayoutEdge e, boolean source, EdgeLabelInfo side) {
        sides.put(e.toString() + source, side);
      }
    });

    // the cheapest uncrossed choice (cost 1): a's edge moves to the far left, b's keeps its port
    assertEquals(-20, g.getTargetPoint(av).getX(), 0);
    assertEquals(-10, g.getTargetPoint(bv).getX(), 0);
    assertEquals(-15, g.getTargetPoint(bv).getY(), 0);
    assertEquals(EdgeLabelInfo.create((byte) 1, true), sides.get(av.toString() + false));
    // the source ends had no candidates and get an unfixed port
    assertEquals(EdgeLabelInfo.create((byte) 2, false), sides.get(bv.toString() + true));
  }
}
