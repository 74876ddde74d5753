package dalrarel.lib.graphml.core.output;

import java.util.Iterator;

/**
 * The nodes and edges of one (nested) graph as they are written; an edge's label and value are
 * its source and target, and a node with a child source gets a nested graph.
 */
public interface GraphSource {
  boolean isEnabled();

  Object getGraph();

  Iterator getNodeIterator();

  Iterator getEdgeIterator();

  int getNodeCount();

  int getEdgeCount();

  Object getLabel(Object edge);

  Object getValue(Object edge);

  Object getDetail(Object edge);

  Object getExtra(Object edge);

  boolean accepts(Object edge);

  Iterator getChildIterator(Object item);

  Iterator getEmptyIterator();

  Iterator getSubIterator(Object edge);

  int getLevel();

  GraphSource getChildProvider(Object node);
}
