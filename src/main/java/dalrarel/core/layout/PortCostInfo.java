package dalrarel.core.layout;

/**
 * A candidate port: the sides it may lie on (1 north, 2 south, 4 east, 8 west, or the relative
 * codes 16, 32, 64, 128 and 255), its cost and, optionally, an offset from the node centre.
 */
public class PortCostInfo {
  private final int sideFlags;
  private final double cost;
  private final boolean offset;
  private final double offsetX;
  private final double offsetY;

  public PortCostInfo(int sideFlags, double cost) {
    this(sideFlags, cost, false, 0, 0);
  }

  public PortCostInfo(int sideFlags, double cost, double offsetX, double offsetY) {
    this(sideFlags, cost, true, offsetX, offsetY);
  }

  private PortCostInfo(int sideFlags, double cost, boolean offset, double offsetX, double offsetY) {
    this.sideFlags = sideFlags;
    this.cost = cost;
    this.offset = offset;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  public static PortCostInfo createForSide(int side) {
    return new PortCostInfo(side, 0.0);
  }

  public int getSideFlags() {
    return sideFlags;
  }

  public double getCost() {
    return cost;
  }

  public boolean hasOffset() {
    return offset;
  }

  public double getOffsetX(byte style) {
    return offsetX;
  }

  public double getOffsetY(byte style) {
    return offsetY;
  }

  public int getSideCode(byte style) {
    return sideFlags;
  }

  /** Position along the side: the x offset. */
  public double getPrimaryKey() {
    return offsetX;
  }

  public double getSecondaryKey() {
    return offsetY;
  }
}
