package dalrarel.lib.graphml.core.input;

/**
 * Told about parts of a document that are skipped (unknown element types, bad values).
 */
public interface ErrorHandler {
  void error(String where, String message, Throwable cause, ParseContext ctx);
}
