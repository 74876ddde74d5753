package layout.ports.anneal;

import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.PortSideType;
import dalrarel.lib.geom.RectangleD;

/**
 * Provides the coordinates of the node currently processed.
 */
interface NodeCoordinateSink {
    /**
     * Bounds of the node currently processed; each setter has a matching getter further down.
     */
    public void setMinX(double minX);

    public void setMinY(double minY);

    public void setMaxX(double maxX);

    public void setMaxY(double maxY);

    public void setWidth(double width);

    public void setHeight(double height);

    public void setX(double argVal);

    public void setY(double argVal);

    /**
     * Retrieves the number of processed elements in the currently investigated part of a node.
     */
    public int getCount();

    /**
     * Installs a model of an edge connected to a node which is currently processed.
     * @param e the edge to be installed
     */
    public void addEdge(LayoutEdge e);

    /**
     * Uninstalls a model of an edge connected to a node which is currently processed.
     * @param e the edge to be uninstalled
     */
    public void removeEdge(LayoutEdge e);

    /**
     * Retrieves the {@link PortSideType} which defines in which order to investigate
     * the node's sides.
     */
    public PortSideType getNodeList();

    public double getMinX();

    public double getMinY();

    public double getMaxY();

    public double getWidth();

    public double getHeight();

    public double getMaxX();

    /**
     * Both factories return a RectangleD, the same type the port orderer passes as a source or
     * target port box.
     */
    public RectangleD createPoint(double pointX, double pointY);

    public RectangleD createRectangle(double argX, double argY);

    public double distanceTo(double pointX, double pointY);

    public double offsetBy(double fixedValue, double offsetCoordinate);
}
