package dalrarel.graphml.io;

/** &lt;PolyLineEdge&gt;: straight segments, optionally with smoothed bends. */
class FirstEdgeElementHandler extends PolyLineEdgeSerializer {
}
