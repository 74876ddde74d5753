package layout.ports.anneal;

import java.util.Collection;

/**
 * Port data of a node or an edge: for an edge the candidate ports at its target (primary) and at
 * its source (secondary); for a node the number of its fixed port constraints.
 */
public class NodePortInfo {
  private Collection primaryPorts;
  private Collection secondaryPorts;
  private int constraintCount;

  public Collection getPrimaryPorts() {
    return primaryPorts;
  }

  public void setPrimaryPorts(Collection ports) {
    this.primaryPorts = ports;
  }

  public Collection getSecondaryPorts() {
    return secondaryPorts;
  }

  public void setSecondaryPorts(Collection ports) {
    this.secondaryPorts = ports;
  }

  public int getConstraintCount() {
    return constraintCount;
  }

  public void setConstraintCount(int count) {
    this.constraintCount = count;
  }
}
