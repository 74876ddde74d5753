package dalrarel.lib.graphml.core.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of a GraphML read: the stack of graphs, nodes and edges being read, lookups by type and
 * the error handler (by default, skipped parts are reported on standard error).
 */
public class ParseContext {
  private final List objectStack = new ArrayList();
  private final Map lookups = new HashMap();
  private ErrorHandler errorHandler = new ErrorHandler() {
    public void error(String where, String message, Throwable cause, ParseContext ctx) {
      System.err.println("GraphML: " + message + (cause != null ? " (" + cause.getMessage() + ")" : ""));
    }
  };

  public Object lookup(Class type) {
    return lookups.get(type);
  }

  public void setLookup(Class type, Object value) {
    if (value == null) {
      lookups.remove(type);
    } else {
      lookups.put(type, value);
    }
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  public void setErrorHandler(ErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  /** Graphs, nodes and edges being read, outermost first. */
  public List getObjectStack() {
    return objectStack;
  }

  public void push(Object o) {
    objectStack.add(o);
  }

  public void pop() {
    objectStack.remove(objectStack.size() - 1);
  }

  public Object getCurrentObject() {
    return objectStack.isEmpty() ? null : objectStack.get(objectStack.size() - 1);
  }

  public Object getParentObject() {
    return objectStack.size() < 2 ? null : objectStack.get(objectStack.size() - 2);
  }
}
