package dalrarel.core.layout;

import dalrarel.graph.base.LayoutEdge;

/**
 * Per-node source of candidate ports, found in a graph under {@link #STYLE_KEY}.
 */
public class PortAssignmentInfo {
  public static final Object STYLE_KEY = "dalrarel.core.layout.PortAssignmentInfo.STYLE_KEY";

  private final PortCostProvider costProvider;

  public PortAssignmentInfo(PortCostProvider costProvider) {
    this.costProvider = costProvider;
  }

  public PortCostProvider getCostProvider() {
    return costProvider;
  }

  /** Hands out the port an edge end may use on the sides in mask. */
  public interface PortCostProvider {
    PortCostEntry getEntry(LayoutEdge e, boolean source, int mask);
  }

  /** A port together with the number of edges it can take. */
  public interface PortCostEntry {
    PortCostInfo getCostInfo();

    int getCapacity();
  }
}
