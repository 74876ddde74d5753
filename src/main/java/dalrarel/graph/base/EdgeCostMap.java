/*
 * Stores each edge's cost as a Double in the inherited map, and an edge never given a cost reads
 * as 0.0.
 */
package dalrarel.graph.base;

/**
 * One number per edge.
 */
public class EdgeCostMap extends DataMap {
  public void setCost(LayoutEdge e, double cost) {
    set(e, Double.valueOf(cost));
  }

  public double getCost(LayoutEdge e) {
    return getDouble(e);
  }
}
