package dalrarel.lib.graphml.core.output;

/**
 * Writes one GraphML key: its declaration and its data for each item.
 */
public interface DataPrinter {
  /** Attributes of the key element (attr.name, attr.type, yfiles.type, ...). */
  void printKeyAttributes(DataContext ctx, DataSink res);

  /** Content of the key element. */
  void printKeyOutput(DataContext ctx, DataSink res);

  void printDataAttributes(DataContext ctx, DataSink res);

  /** Content of the data element of the current item. */
  void printDataOutput(DataContext ctx, DataSink res);
}
