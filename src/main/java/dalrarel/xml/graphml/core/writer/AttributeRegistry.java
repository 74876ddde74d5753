/*
 * Holds the printers for graph, node and edge keys in three lists; adding a printer twice keeps
 * both entries.
 */
package dalrarel.xml.graphml.core.writer;

import java.util.ArrayList;
import java.util.List;

import dalrarel.lib.graphml.core.output.DataPrinter;

/**
 * The keys written for graphs, nodes and edges, in the order they were added.
 */
public class AttributeRegistry {
  private final List graphProviders = new ArrayList();
  private final List nodeProviders = new ArrayList();
  private final List edgeProviders = new ArrayList();

  public void addGraphProvider(DataPrinter p) {
    graphProviders.add(p);
  }

  public void addNodeProvider(DataPrinter p) {
    nodeProviders.add(p);
  }

  public void addEdgeProvider(DataPrinter p) {
    edgeProviders.add(p);
  }

  /**
   * Each getter returns the list itself, so a change made through it changes the registry.
   */
  public List getGraphProviders() {
    return graphProviders;
  }

  public List getNodeProviders() {
    return nodeProviders;
  }

  public List getEdgeProviders() {
    return edgeProviders;
  }
}
