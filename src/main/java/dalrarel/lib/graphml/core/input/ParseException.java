package dalrarel.lib.graphml.core.input;

/**
 * A GraphML document that can't be read: malformed XML or a broken graph structure.
 */
public class ParseException extends Exception {
  public ParseException(String message) {
    super(message);
  }

  public ParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
