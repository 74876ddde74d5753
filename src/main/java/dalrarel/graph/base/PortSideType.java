package dalrarel.graph.base;

/**
 * The order in which the sides of a node are visited.
 */
public interface PortSideType {
}
