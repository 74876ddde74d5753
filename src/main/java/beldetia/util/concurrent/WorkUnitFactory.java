/*
 * Makes a new work unit when a processor has none free to reuse.
 */
package beldetia.util.concurrent;

public interface WorkUnitFactory {

    WorkUnit createWorkUnit() throws Exception;
}
