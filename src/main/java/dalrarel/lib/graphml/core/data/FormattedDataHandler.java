/*
 * Declares a typed GraphML key from a ValueFormatter and writes the formatted value of each item
 * as text. The key's attr.type is chosen by the formatter's content type, and null or empty values
 * write no text.
 */
package dalrarel.lib.graphml.core.data;

import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataPrinter;
import dalrarel.lib.graphml.core.output.DataSink;

/**
 * A key declared with attr.name and attr.type, whose data is the formatter's text.
 */
public class FormattedDataHandler implements DataPrinter {
  private static final String[] TYPES = {"string", "int", "long", "float", "double", "string", "boolean"};
  private final ValueFormatter formatter;

  public FormattedDataHandler(ValueFormatter formatter) {
    this.formatter = formatter;
  }

  public void printKeyAttributes(DataContext ctx, DataSink res) {
    int t = formatter.getContentType();
    res.writeAttribute("attr.name", formatter.getName());
    // The content type indexes TYPES: 4 gives "double", 6 gives "boolean", and an out-of-range
    // value such as -1 or 9 falls back to "string".
    res.writeAttribute("attr.type", t >= 0 && t < TYPES.length ? TYPES[t] : "string");
  }

  public void printKeyOutput(DataContext ctx, DataSink res) {
  }

  public void printDataAttributes(DataContext ctx, DataSink res) {
  }

  public void printDataOutput(DataContext ctx, DataSink res) {
    Object v = formatter.formatValue(ctx);
    // Null or empty text writes nothing, leaving the data element empty.
    if (v != null && String.valueOf(v).length() > 0) {
      res.writeText(String.valueOf(v));
    }
  }
}
