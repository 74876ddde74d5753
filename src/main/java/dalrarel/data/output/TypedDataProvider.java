/*
 * Builds a FormattedDataHandler whose formatter reads one value per item through an EdgeStyle
 * accessor and renders it as text. The constructors differ only in the kind number handed on: 2
 * for an EdgeCostMap, 1 for a NodeCostMap, or any number given explicitly. At output time
 * formatValue takes the data context's current item and lets the content type pick which accessor
 * read to use.
 */
package dalrarel.data.output;

import dalrarel.lib.graphml.core.data.FormattedDataHandler;
import dalrarel.lib.graphml.core.data.ValueFormatter;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.graph.base.EdgeCostMap;
import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.NodeCostMap;

public class TypedDataProvider extends FormattedDataHandler {

  public TypedDataProvider(String name,
                           EdgeStyle accessor,
                           int keyKind,
                           int contentType) {
    super(new ContentFormatter(name,accessor,keyKind,contentType));
  }

  public TypedDataProvider(String name,
                           EdgeCostMap accessor,
                           int contentType) {
    this(name, accessor, 2, contentType);
  }

  public TypedDataProvider(String name,
                           NodeCostMap accessor,
                           int contentType) {
    this(name, accessor, 1, contentType);
  }

  static class ContentFormatter implements ValueFormatter {
    String name;
    EdgeStyle accessor;
    int valueKind;
    int contentType;

    public ContentFormatter(String name, EdgeStyle accessor, int valueKind, int contentType) {
      this.name = name;
      this.accessor = accessor;
      this.valueKind = valueKind;
      this.contentType = contentType;
    }

    public int getContentType() {
      return contentType;
    }

    public String getName() {
      return name;
    }

    public int getKind() {
      return valueKind;
    }

    /**
     * Content type 5 reads a plain object and keeps null as null, 1 and 2 read an int, 3 and 4 a
     * double, 6 a boolean; for example an int read of 7 gives "7" and a double read of 7 gives
     * "7.0".
     */
    public Object formatValue(DataContext ctx) {
      Object item = ctx.getCurrentItem();
      String txt = null;
      switch (contentType) {
        case 5:
          Object obj = accessor.get(item);
          txt = obj == null ? null : String.valueOf(obj);
          break;
        case 1:
          txt = String.valueOf(accessor.getInt(item));
          break;
        case 2:
          txt = String.valueOf(accessor.getInt(item));
          break;

        case 3:
          txt = String.valueOf(accessor.getDouble(item));
          break;
        case 4:
          txt = String.valueOf(accessor.getDouble(item));
          break;

        case 6:
          txt = String.valueOf(accessor.getBool(item));
          break;

        // Any other content type fails only here, when a value is first formatted, not when the
        // provider is built.
        default:
          throw new RuntimeException("Unknown content type: " + contentType);
      }
      return txt;
    }
  }

}
