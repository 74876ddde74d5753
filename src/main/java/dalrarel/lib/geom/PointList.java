/*
 * Holds points in insertion order; get and cursor read them by index.
 */
package dalrarel.lib.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of points.
 */
public class PointList {
  final List points = new ArrayList();

  public void add(RectangleD p) {
    points.add(p);
  }

  public int size() {
    return points.size();
  }

  public RectangleD get(int i) {
    return (RectangleD) points.get(i);
  }

  /**
   * Each cursor starts at index 0 and reads this list live, so points added later are also
   * visited.
   */
  public PointCursor cursor() {
    return new PointCursor(this);
  }
}
