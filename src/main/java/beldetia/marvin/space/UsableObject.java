package beldetia.marvin.space;

/**
 * Marks the scene components that the user works with directly (picking, labels).
 */
public interface UsableObject {
}
