package dalrarel.graph.layout;

/**
 * A port constraint: the side bits (1 north, 2 south, 4 east, 8 west) and whether the exact port
 * point is fixed (strong).
 */
public final class EdgeLabelInfo {
  private final byte side;
  private final boolean strong;

  private EdgeLabelInfo(byte side, boolean strong) {
    this.side = side;
    this.strong = strong;
  }

  public static EdgeLabelInfo create(byte side, boolean strong) {
    return new EdgeLabelInfo(side, strong);
  }

  public byte getSide() {
    return side;
  }

  public boolean isStrong() {
    return strong;
  }

  public boolean equals(Object o) {
    return o instanceof EdgeLabelInfo && ((EdgeLabelInfo) o).side == side && ((EdgeLabelInfo) o).strong == strong;
  }

  public int hashCode() {
    return side * 2 + (strong ? 1 : 0);
  }

  public String toString() {
    return "side " + side + (strong ? " strong" : " weak");
  }
}
