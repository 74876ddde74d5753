package beldetia.marvin.modelling.util;

/** Receives progress of a clean run. */
public interface ProgressMonitor {
}
