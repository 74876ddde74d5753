/*
 * Steps through a PointList by index from 0, valid while the index is below the list size.
 */
package dalrarel.lib.geom;

/**
 * A cursor over a {@link PointList}.
 */
public class PointCursor {
  private final PointList list;
  private int index;

  PointCursor(PointList list) {
    this.list = list;
  }

  public boolean ok() {
    return index < list.size();
  }

  public void next() {
    index++;
  }

  public RectangleD point() {
    return list.get(index);
  }
}
