package dalrarel.lib.layout;

import java.util.ArrayList;
import java.util.List;

import dalrarel.lib.geom.PointList;
import dalrarel.lib.geom.RectangleD;

/**
 * The path of an edge: its port points (relative to the centres of its ends) and its bends.
 */
public class EdgeLayout {
  private final List bends = new ArrayList();
  RectangleD sourcePoint = new RectangleD(0, 0);
  RectangleD targetPoint = new RectangleD(0, 0);

  public int bendCount() {
    return bends.size();
  }

  public RectangleD getBend(int i) {
    return (RectangleD) bends.get(i);
  }

  public void setBend(int i, double x, double y) {
    bends.set(i, new RectangleD(x, y));
  }

  public void addBend(double x, double y) {
    bends.add(new RectangleD(x, y));
  }

  PointList toPointList() {
    PointList pl = new PointList();
    for (int i = 0; i < bends.size(); i++) {
      pl.add(getBend(i));
    }
    return pl;
  }
}
