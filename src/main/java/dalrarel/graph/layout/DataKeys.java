package dalrarel.graph.layout;

/**
 * Keys under which a graph holds the port constraint data providers.
 */
public final class DataKeys {
  public static final Object SOURCE_PORT_CONSTRAINT_KEY = "dalrarel.graph.layout.DataKeys.SOURCE_PORT_CONSTRAINT_KEY";
  public static final Object TARGET_PORT_CONSTRAINT_KEY = "dalrarel.graph.layout.DataKeys.TARGET_PORT_CONSTRAINT_KEY";
  public static final Object SOURCE_GROUP_KEY = "dalrarel.graph.layout.DataKeys.SOURCE_GROUP_KEY";
  public static final Object TARGET_GROUP_KEY = "dalrarel.graph.layout.DataKeys.TARGET_GROUP_KEY";

  private DataKeys() {
  }
}
