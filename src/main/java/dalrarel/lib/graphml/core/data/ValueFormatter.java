package dalrarel.lib.graphml.core.data;

import dalrarel.lib.graphml.core.output.DataContext;

/**
 * A typed value written for each node (kind 1) or edge (kind 2); content types 1/2 int, 3/4
 * double, 5 string, 6 boolean.
 */
public interface ValueFormatter {
  int getContentType();

  String getName();

  int getKind();

  Object formatValue(DataContext ctx);
}
